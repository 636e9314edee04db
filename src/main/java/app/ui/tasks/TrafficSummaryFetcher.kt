/*
 * Requests the current month's traffic summary with the token as a bearer credential, and returns
 * the body or null.
 */
package app.ui.tasks

import android.util.Log
import com.fendanex.data.api.ApiClient
import com.fendanex.data.model.TrafficSummaryResponse

/** Fetch traffic summary; null means "cannot ask", never a zero. */
class TrafficSummaryFetcher(private val authToken: String) {
    suspend fun fetch(): TrafficSummaryResponse? {
        return try {
            val response = ApiClient.api.getTrafficSummary("Bearer $authToken", "current_month")
            if (response.isSuccessful) {
                // A successful response can still give null here if it has no body.
                response.body()
            } else {
                Log.w("SettingsActivity", "traffic row: HTTP ${response.code()} " +
                        "— cannot ask, not a zero")
                null
            }
        } catch (e: Throwable) {
            return null.also {
                Log.w("SettingsActivity", "traffic row: request threw (" +
                    e.javaClass.simpleName +
                    ") — cannot ask, not a zero",
                )
            }
        }
    }
}
