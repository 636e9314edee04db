/*
 * Suspends for timeMillis milliseconds, then calls updateBanner on the activity.
 */
package app.ui.tasks

import com.fendanex.ui.MainActivity
import kotlinx.coroutines.delay

internal suspend fun MainActivity.delayedMainTask(timeMillis: Long) {
    delay(timeMillis = timeMillis)
    updateBanner()
}
