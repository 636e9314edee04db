package com.fendanex.data.api

import android.content.Context
import android.util.Log

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Route

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Backend client: one Retrofit over one OkHttp client, for [FendaNexApi] and
 * [AuthLifecycleApi]. Every path in those interfaces is absolute, so only the
 * scheme, host and port of [baseUrl] matter.
 *
 * Tokens live in [AuthManager]; callers build their own "Bearer" header. A 401
 * on a request that carried one is answered once with a token refresh, and
 * the request is re-sent with the new access token.
 */
object ApiClient {

    private const val TAG = "ApiClient"

    /** Production API host (the host the module-download pins name). */
    const val DEFAULT_BASE_URL = "https://api.vendor-one.example/"

    /** System property read when the client is first built, e.g. http://127.0.0.1:8080/. */
    const val BASE_URL_PROPERTY = "fendanex.api.baseUrl"

    private const val MAX_ATTEMPTS = 3
    private const val RETRY_BASE_DELAY_MS = 500L

    // A token expiring within this window is refreshed at process start.
    private const val REFRESH_AHEAD_MS = 5 * 60 * 1000L

    /**
     * Base URL of every request. Settable at run time; the next use of [api]
     * builds a Retrofit for the new value.
     */
    @JvmStatic
    @Volatile
    var baseUrl: String = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL

    @Volatile private var appContext: Context? = null

    private val refreshMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private class Clients(val baseUrl: String, val api: FendaNexApi, val lifecycle: AuthLifecycleApi)

    @Volatile private var clients: Clients? = null

    private val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .authenticator(TokenAuthenticator)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun clients(): Clients {
        val url = baseUrl
        clients?.takeIf { it.baseUrl == url }?.let { return it }
        synchronized(this) {
            clients?.takeIf { it.baseUrl == url }?.let { return it }
            val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .client(okHttp)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return Clients(
                url,
                retrofit.create(FendaNexApi::class.java),
                retrofit.create(AuthLifecycleApi::class.java),
            ).also { clients = it }
        }
    }

    val api: FendaNexApi
        get() = clients().api

    private val lifecycle: AuthLifecycleApi
        get() = clients().lifecycle

    /**
     * Runs [block], retrying I/O failures and HTTP 5xx up to [MAX_ATTEMPTS]
     * times with a doubling delay. The last failure is rethrown.
     */
    suspend fun <T> retryCall(block: suspend () -> T): T {
        var wait = RETRY_BASE_DELAY_MS
        repeat(MAX_ATTEMPTS - 1) { attempt ->
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!isTransient(e)) throw e
                Log.w(TAG, "attempt ${attempt + 1} failed: ${e.javaClass.simpleName} — retrying in ${wait}ms")
            }
            delay(wait)
            wait *= 2
        }
        return block()
    }

    private fun isTransient(e: Exception): Boolean =
        e is IOException || (e is HttpException && e.code() >= 500)

    /**
     * Called at process start: remembers the application context and, when the
     * stored access token expires soon and a refresh token exists, refreshes
     * the pair in the background.
     */
    fun refresh(context: Context) {
        val app = context.applicationContext
        appContext = app
        scope.launch {
            try {
                if (AuthManager.getRefreshToken(app) == null) return@launch
                val expiresAt = AuthManager.getAccessExpiresAtMs(app)
                // 0 means the expiry is unknown: the 401 path refreshes such a token.
                if (expiresAt == 0L || expiresAt - System.currentTimeMillis() > REFRESH_AHEAD_MS) return@launch
                refreshAccessToken(app, AuthManager.getAccessToken(app))
            } catch (e: Exception) {
                Log.w(TAG, "startup refresh failed: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Exchanges the stored refresh token for a new pair and returns the new
     * access token, or null. If the stored access token already differs from
     * [staleAccess], another caller refreshed it and that token is returned.
     * A 401/403 means the refresh token is dead: the session is cleared.
     */
    private suspend fun refreshAccessToken(context: Context, staleAccess: String?): String? =
        refreshMutex.withLock {
            val current = AuthManager.getAccessToken(context)
            if (current != null && current != staleAccess) return@withLock current
            val refreshToken = AuthManager.getRefreshToken(context) ?: return@withLock null
            AuthManager.markRefreshing()
            try {
                val r = lifecycle.authRefresh(mapOf("refresh_token" to refreshToken))
                val body = r.body()
                val token = body?.accessToken ?: body?.legacyToken
                if (r.isSuccessful && body != null && token != null) {
                    AuthManager.setTokenPair(
                        context, token,
                        AuthManager.parseIsoToEpochMs(body.accessExpiresAt ?: body.legacyExpiresAt),
                        body.refreshToken ?: refreshToken,
                        AuthManager.parseIsoToEpochMs(body.refreshExpiresAt),
                    )
                    Log.i(TAG, "token refreshed")
                    return@withLock token
                }
                if (r.code() == 401 || r.code() == 403) {
                    Log.w(TAG, "refresh rejected (${r.code()}) — session cleared")
                    AuthManager.clearToken(context)
                    return@withLock null
                }
                Log.w(TAG, "refresh failed http=${r.code()}")
                AuthManager.markValidWithCurrentExpiry()
                null
            } catch (e: Exception) {
                Log.w(TAG, "refresh failed: ${e.javaClass.simpleName}")
                AuthManager.markValidWithCurrentExpiry()
                if (e is CancellationException) throw e
                null
            }
        }

    /**
     * Revokes the refresh token on the server (best effort) and wipes the
     * stored session, whatever the server said.
     */
    suspend fun logoutAndRevoke(context: Context) {
        val app = context.applicationContext
        try {
            val refreshToken = AuthManager.getRefreshToken(app)
            if (refreshToken != null) {
                val r = lifecycle.authRevoke(mapOf("refresh_token" to refreshToken))
                r.body()?.close()
                Log.i(TAG, "revoke http=${r.code()}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "revoke failed: ${e.javaClass.simpleName}")
            if (e is CancellationException) throw e
        } finally {
            AuthManager.clearToken(app)
        }
    }

    /** Answers a 401 on a bearer request once, with a refreshed access token. */
    private object TokenAuthenticator : Authenticator {
        override fun authenticate(route: Route?, response: okhttp3.Response): Request? {
            val sent = response.request.header("Authorization") ?: return null
            if (response.priorResponse != null) return null
            val ctx = appContext ?: return null
            val fresh = runBlocking { refreshAccessToken(ctx, sent.removePrefix("Bearer ")) } ?: return null
            return response.request.newBuilder().header("Authorization", "Bearer $fresh").build()
        }
    }
}
