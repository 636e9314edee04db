package network

import android.net.TrafficStats
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Tags the sockets of every call made through the client with [tag] (TrafficStats thread tag),
 * so their traffic can be told apart; the thread's previous tag is restored afterwards.
 */
class TaggingInterceptor(private val tag: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val previous = TrafficStats.getThreadStatsTag()
        TrafficStats.setThreadStatsTag(tag)
        try {
            return chain.proceed(chain.request())
        } finally {
            TrafficStats.setThreadStatsTag(previous)
        }
    }
}
