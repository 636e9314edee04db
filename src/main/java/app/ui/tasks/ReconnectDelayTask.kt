/*
 * Waits a fixed 500 milliseconds, then calls startVpn on the activity.
 */
package app.ui.tasks

import com.fendanex.ui.MainActivity
import kotlinx.coroutines.delay

internal suspend fun MainActivity.reconnectDelayTask() {
    delay(timeMillis = 500L)
    startVpn()
}
