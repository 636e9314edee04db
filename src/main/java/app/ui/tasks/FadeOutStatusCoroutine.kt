/*
 * Hides MainActivity's splash overlay after a delay with a short fade, unless the calling scope is
 * cancelled first.
 */
package app.ui.tasks

import android.view.View
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Fades the status overlay out after [delayMs] unless the scope was cancelled. */
suspend fun CoroutineScope.fadeOutStatusCoroutine(delayMs: Long, activity: MainActivity) { delay(delayMs)
                // The cancellation check covers a scope cancelled between the delay and this line.
                if (!isActive) return
                activity.binding.splashOverlay.animate().alpha(0f).setDuration(200)
                    .withEndAction(Runnable {
                        // Once the fade ends, GONE removes the invisible overlay from layout.
                        activity.binding.splashOverlay.visibility = View.GONE
                    })
                    .start() }
