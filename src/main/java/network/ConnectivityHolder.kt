package network

import android.content.Context
import android.net.ConnectivityManager

/** Process-wide context for the engine's network lookups; set by the engine service. */
object ConnectivityHolder {
    @Volatile var context: Context? = null

    fun connectivityManager(): ConnectivityManager =
        checkNotNull(context) { "ConnectivityHolder.context not set" }
            .getSystemService(ConnectivityManager::class.java)
}
