package app.ui.tasks

import android.util.Log
import com.fendanex.data.api.AuthManager
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.flow.collectLatest

suspend fun authStateCoroutine(activity: MainActivity) {
            AuthManager.authState.collectLatest { state ->
                    when (state) {
                        is AuthState.Authenticated -> {
                            // Only the user id is logged.
                            Log.i("MainActivity", "auth state -> Authenticated (user=${state.user.id})")
                            activity.clearAuthRequired()
                            // Start subscription polling once a user is logged in.
                            VpnApp.startSubscriptionPolling()
                            // Re-fetch services for the logged-in user.
                            activity.loadServices()
                        }
                        else -> {
                            // Every state other than Authenticated counts as logged out: polling
                            // stops, local data is wiped and the welcome screen opens.
                            Log.i("MainActivity", "auth state -> $state (logging out)")
                            VpnApp.stopSubscriptionPolling()
                            // Wipe local data unconditionally on logout.
                            VpnRepository.wipeAllLocalData(activity)
                            // Called after the wipe, so the welcome screen never sees the old
                            // account's data.
                            redirectToWelcome(activity)
                        }
                    }
            }
        }
