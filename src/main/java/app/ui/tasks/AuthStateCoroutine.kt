package app.ui.tasks

import android.util.Log
import com.fendanex.core.subscription.SubscriptionCheckWorker
import com.fendanex.data.api.AuthManager
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.flow.collectLatest

suspend fun authStateCoroutine(activity: MainActivity) {
            AuthManager.authState.collectLatest { state ->
                    when (state) {
                        is AuthManager.AuthState.Valid -> {
                            // Only the token expiry is logged.
                            Log.i("MainActivity", "auth state -> Valid (expires=${state.accessExpiresAtMs})")
                            // Clears the token-expired banner.
                            activity.updateBanner()
                            // Subscription polling runs while a user is logged in.
                            SubscriptionCheckWorker.schedule(activity)
                        }
                        else -> {
                            // Any other state: the banner offers the way back to the welcome
                            // screen (AuthState.Expired) or stays as it is while refreshing.
                            Log.i("MainActivity", "auth state -> $state")
                            activity.updateBanner()
                        }
                    }
            }
        }
