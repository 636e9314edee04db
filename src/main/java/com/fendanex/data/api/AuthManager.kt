package com.fendanex.data.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages authentication via initData and account-id login, and stores the
 * resulting access/refresh token pair.
 */
object AuthManager {

    private const val TAG = "AuthManager"
    private const val PREFS_NAME = "fendanex_secure_auth"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    // Legacy key — still written and read as a fallback.
    private const val KEY_TOKEN = "jwt_token"

    // Epoch-ms expiry timestamps stored alongside the tokens.
    private const val KEY_ACCESS_EXPIRES_AT_MS = "access_expires_at_ms"
    private const val KEY_REFRESH_EXPIRES_AT_MS = "refresh_expires_at_ms"

    // A transient open failure must not cost a stored session, so ESP is
    // wiped only after this many consecutive failed launches — see shouldWipeStore.
    private const val WIPE_AFTER_CONSECUTIVE_FAILURES = 3

    // Persisted open-fail streak. Kept outside PREFS_NAME so it survives
    // a wipe of the store it measures.
    private const val HEALTH_PREFS_NAME = "fendanex_auth_health"
    private const val KEY_ESP_FAIL_STREAK = "esp_fail_streak"

    // Lazy: ESP is only opened on first use.
    @Volatile private var encryptedPrefs: SharedPreferences? = null
    @Volatile private var prefsInitAttempted: Boolean = false

    // In-memory token cache — populated on first access and updated on writes.
    // Invalidation: every clearToken/setTokenPair call clears/updates the cache.
    @Volatile private var cachedAccess: String? = null
    @Volatile private var cachedRefresh: String? = null
    @Volatile private var cachedAccessExpiresAtMs: Long = 0L
    @Volatile private var cachedRefreshExpiresAtMs: Long = 0L

    /**
     * Auth state the app observes, derived from token storage.
     */
    sealed class AuthState {
        /** No decision yet — first read before the stored tokens are consulted. */
        object Unknown : AuthState()
        /** A refresh/restore is running. */
        object Refreshing : AuthState()
        /** An access token is present; carries its expiry. */
        data class Valid(val accessExpiresAtMs: Long) : AuthState()
        /** The tokens were cleared. */
        object Expired : AuthState()
    }

    private val _authState = MutableStateFlow<AuthState>(AuthState.Unknown)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    // True when ESP was unusable this session — tokens then live in memory
    // only and are gone on the next cold boot.
    private val _persistenceDegraded = MutableStateFlow(false)
    val persistenceDegraded: StateFlow<Boolean> = _persistenceDegraded.asStateFlow()

    /** Increments and returns the persisted count of consecutive failed ESP opens. */
    private fun bumpEspFailStreak(app: Context): Int = try {
        val sp = healthPrefs(app)
        val next = sp.getInt(KEY_ESP_FAIL_STREAK, 0) + 1
        // commit(), not apply(): the streak must hit disk before the
        // process can die — a lost increment is a wipe that never comes.
        sp.edit().putInt(KEY_ESP_FAIL_STREAK, next).commit()
        next
    } catch (e: Exception) {
        Log.w(TAG, "esp fail-streak unwritable: ${e.javaClass.simpleName}")
        // Returning 1 keeps an unwritable streak below the threshold, so this path never triggers
        // a wipe.
        1 // cannot track — treat as a first failure
    }

    private fun healthPrefs(app: Context): SharedPreferences =
        app.getSharedPreferences(HEALTH_PREFS_NAME, Context.MODE_PRIVATE)

    private fun openStore(app: Context): SharedPreferences {
        val spec = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(app, PREFS_NAME, spec, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    /**
     * Returns the ESP store, opening it on first use; null when it is
     * unavailable this launch. A launch's first open failure bumps the fail streak and
     * only marks persistence as degraded, until [shouldWipeStore] allows
     * deleting and recreating the store. A successful open resets the streak.
     */
    private fun prefs(context: Context): SharedPreferences? {
        encryptedPrefs?.let { return it }

        // The first check runs without the lock to keep the common path cheap; the second, inside
        // the lock, stops two threads that both saw null from opening the store twice.
        synchronized(this) {
            encryptedPrefs?.let { return it }

            val app = context.applicationContext
            try {
                val store = openStore(app)
                encryptedPrefs = store
                prefsInitAttempted = true
                // Resetting after a good open means earlier failures never add up toward a later
                // wipe.
                resetEspFailStreak(app)
                return store
            } catch (cause: Exception) {
                // The streak persists across launches. With a threshold of 3, the first and second
                // failed launches only go degraded, and the third deletes and recreates the store.
                // The streak counts launches: a later failed open in the same launch leaves it as is.
                val streak = if (prefsInitAttempted) 0 else bumpEspFailStreak(app)
                prefsInitAttempted = true
                Log.w(TAG, "ESP open failed (streak=$streak): ${cause.javaClass.simpleName}: ${cause.message}")
                if (!shouldWipeStore(streak)) {
                    // Tokens set from now on live only in the cache and are lost on process death.
                    _persistenceDegraded.value = true
                    return null
                }
                Log.e(TAG, "ESP unopenable across launches — wiping the store; a stored session is lost")
                try {
                    // Deleting the store discards any stored tokens; the store is then opened once
                    // more, with no further retries.
                    app.deleteSharedPreferences(PREFS_NAME)
                    val store = openStore(app)
                    encryptedPrefs = store
                    prefsInitAttempted = true
                    resetEspFailStreak(app)
                    return store
                } catch (retry: Exception) {
                    Log.e(TAG, "ESP unavailable even after wipe: ${retry.javaClass.simpleName}")
                    // The streak is not reset here, so the next launch counts 4, which is still at
                    // least 3, and wipes again.
                    _persistenceDegraded.value = true
                    return null
                }
            }
        }
    }

    private fun resetEspFailStreak(app: Context) {
        try {
            val sp = healthPrefs(app)
            if (sp.getInt(KEY_ESP_FAIL_STREAK, 0) != 0) {
                // The write happens only when the streak is nonzero, so healthy launches skip a
                // disk write.
                sp.edit().putInt(KEY_ESP_FAIL_STREAK, 0).apply()
            }
        } catch (_: Exception) {
            // best-effort
        }
    }

    suspend fun authenticate(context: Context, initData: String): String? {
        return try {
            val response = ApiClient.retryCall {
                ApiClient.api.authenticate(mapOf("init_data" to initData))
            }

            @Suppress("UNCHECKED_CAST")
            val map = response as Map<String, Any>
            // The key "token" is accepted when "access_token" is absent.
            val accessToken = (map["access_token"] as? String) ?: (map["token"] as? String)
            val refreshToken = map["refresh_token"] as? String
            // Accept "access_expires_at", falling back to "expires_at".
            val accessExpiresAt = (map["access_expires_at"] as? String)
                ?: (map["expires_at"] as? String)
            val refreshExpiresAt = map["refresh_expires_at"] as? String

            // Without an access token nothing is stored and any existing session is left
            // untouched.
            if (accessToken != null) {
                val accessMs = parseIsoToEpochMs(accessExpiresAt)
                val refreshMs = parseIsoToEpochMs(refreshExpiresAt)
                setTokenPair(context, accessToken, accessMs, refreshToken, refreshMs)
            }
            accessToken
        } catch (e: Exception) {
            Log.e(TAG, "Authentication failed", e)
            null
        }
    }

    /** Clear both access and refresh tokens (e.g. on explicit logout). */
    fun clearToken(context: Context) {
        // The cache is cleared first, so the tokens are gone from memory even when the store
        // cannot be opened, and the state becomes Expired either way.
        cachedAccess = null
        cachedRefresh = null
        cachedAccessExpiresAtMs = 0L
        cachedRefreshExpiresAtMs = 0L
        prefs(context)?.edit()
            ?.remove(KEY_ACCESS_TOKEN)
            ?.remove(KEY_TOKEN) // also clear legacy key
            ?.remove(KEY_REFRESH_TOKEN)
            ?.remove(KEY_ACCESS_EXPIRES_AT_MS)
            ?.remove(KEY_REFRESH_EXPIRES_AT_MS)
            ?.apply()
        _authState.value = AuthState.Expired
    }

    /**
     * Result of fetching the account-id. [Unauthorized] maps a 401,
     * [Legacy] a 404 (no account-id assigned), [Error] any other failure.
     */
    sealed class AccountIdResult {
        data class Ok(val code: String, val telegramUsername: String? = null) : AccountIdResult()
        object Unauthorized : AccountIdResult()
        object Legacy : AccountIdResult()
        object Error : AccountIdResult()
    }

    /** Fetches the account-id of the current session. */
    suspend fun fetchAccountId(context: Context): AccountIdResult {
        // With no token, no request is made.
        val token = getAccessToken(context) ?: return AccountIdResult.Unauthorized
        return try {
            val r = ApiClient.api.getAccountId("Bearer $token")
            when {
                r.isSuccessful -> {
                    val body = r.body()
                    val code = body?.accountId
                    // A 2xx with a missing or blank account-id is reported as Error, never as Ok.
                    if (code.isNullOrBlank()) AccountIdResult.Error
                    else AccountIdResult.Ok(code, body?.telegramUsername?.takeIf { it.isNotBlank() })
                }
                r.code() == 401 -> AccountIdResult.Unauthorized
                r.code() == 404 -> AccountIdResult.Legacy
                else -> AccountIdResult.Error
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetch account-id failed: ${e.javaClass.simpleName}")
            AccountIdResult.Error
        }
    }

    /** Access token expiry as epoch-millis. 0 means unknown / legacy token. */
    fun getAccessExpiresAtMs(context: Context): Long {
        if (cachedAccessExpiresAtMs != 0L) return cachedAccessExpiresAtMs
        val stored = prefs(context)?.getLong(KEY_ACCESS_EXPIRES_AT_MS, 0L) ?: 0L
        // A zero is re-read on the next call, so later writes are picked up.
        cachedAccessExpiresAtMs = stored
        return cachedAccessExpiresAtMs
    }

    /** Returns the stored access token, or null if none. */
    fun getAccessToken(context: Context): String? {
        cachedAccess?.let { return it }

        val storedPrefs = prefs(context)
        // Prefer new key; fall back to legacy key.
        val raw = storedPrefs?.getString(KEY_ACCESS_TOKEN, null)
            ?: storedPrefs?.getString(KEY_TOKEN, null)
        // A null is cached as null, and the ?.let above only short-circuits on non-null, so a
        // missing token is looked up in the store again on every call.
        cachedAccess = raw
        // Also populate the expiry cache when we read the access token for the
        // first time so getAccessExpiresAtMs() doesn't need a second disk read.
        if (cachedAccess != null && cachedAccessExpiresAtMs == 0L) {
            cachedAccessExpiresAtMs = storedPrefs?.getLong(KEY_ACCESS_EXPIRES_AT_MS, 0L) ?: 0L
        }
        // A stored token found while the state is still undecided makes it Valid.
        if (cachedAccess != null && _authState.value is AuthState.Unknown) {
            _authState.value = AuthState.Valid(cachedAccessExpiresAtMs)
        }
        return cachedAccess
    }

    /** Returns the stored refresh token, or null if none. */
    fun getRefreshToken(context: Context): String? {
        cachedRefresh?.let { return it }

        val raw = prefs(context)?.getString(KEY_REFRESH_TOKEN, null)
        cachedRefresh = raw
        return cachedRefresh
    }

    /** Same as [getAccessToken]. */
    fun getToken(context: Context): String? = getAccessToken(context)

    /**
     * True when ESP can be opened. When false, AuthManager is running
     * entirely in-memory — any token written via [setTokenPair] or
     * [setToken] is lost on the next process death.
     */
    fun isStorageAvailable(context: Context): Boolean = prefs(context) != null

    /** True when a stored access token exists. */
    fun hasToken(context: Context): Boolean = getAccessToken(context) != null

    /**
     * Exchanges an account-id access code for a session. A 401 maps to
     * [CodeLoginResult.InvalidCode], a 429 to [CodeLoginResult.RateLimited],
     * anything else that fails to [CodeLoginResult.NetworkError].
     */
    suspend fun loginWithAccountId(context: Context, accessCode: String): CodeLoginResult {
        return try {
            val r = ApiClient.api.accountIdLogin(mapOf("access_code" to accessCode))
            if (r.isSuccessful) {
                // A success with no body, or with neither token field, counts as NetworkError
                // rather than Success.
                val body = r.body() ?: return CodeLoginResult.NetworkError
                // Prefer the access token; fall back to the legacy token fields.
                val token = body.accessToken ?: body.legacyToken
                    ?: return CodeLoginResult.NetworkError
                setTokenPair(
                    context, token,
                    parseIsoToEpochMs(body.accessExpiresAt ?: body.legacyExpiresAt),
                    body.refreshToken, parseIsoToEpochMs(body.refreshExpiresAt)
                )
                CodeLoginResult.Success
            } else when (r.code()) {
                401 -> CodeLoginResult.InvalidCode
                429 -> CodeLoginResult.RateLimited
                else -> CodeLoginResult.NetworkError
            }
        } catch (e: Exception) {
            Log.e(TAG, "account-id login failed: ${e.javaClass.simpleName}")
            CodeLoginResult.NetworkError
        }
    }

    /** Outcome of an account-id login attempt (see [loginWithAccountId]). */
    sealed class CodeLoginResult {
        object Success : CodeLoginResult()
        object InvalidCode : CodeLoginResult()
        object RateLimited : CodeLoginResult()
        object NetworkError : CodeLoginResult()
    }

    /**
     * Moves the auth state to Refreshing unless it already is.
     * Never touches the stored access/refresh tokens.
     */
    fun markRefreshing() {
        if (_authState.value !is AuthState.Refreshing) _authState.value = AuthState.Refreshing
    }

    /** Transition to Valid using whatever expiry is currently in cache. */
    fun markValidWithCurrentExpiry() {
        // This is 0 if the expiry was never read or is unknown.
        _authState.value = AuthState.Valid(cachedAccessExpiresAtMs)
    }

    /** No-op. */
    fun debugMarkExpired() {
    }

    /**
     * Store both access and optional refresh token in ESP.
     *
     * @param context        application or activity context
     * @param accessToken    access token (required)
     * @param accessExpiresAtMs epoch-millis of access-token expiry (0 = unknown)
     * @param refreshToken   refresh token, or null if the server didn't issue one
     * @param refreshExpiresAtMs epoch-millis of refresh-token expiry (0 = unknown)
     */
    fun setTokenPair(
        context: Context,
        accessToken: String,
        accessExpiresAtMs: Long,
        refreshToken: String?,
        refreshExpiresAtMs: Long,
    ) {
        // The cache is written before touching the store, so the pair is usable this run even when
        // the store is unavailable.
        cachedAccess = accessToken
        cachedAccessExpiresAtMs = accessExpiresAtMs
        cachedRefresh = refreshToken
        cachedRefreshExpiresAtMs = refreshExpiresAtMs

        val storedPrefs = prefs(context)
        if (storedPrefs == null) {
            // Degrade to in-memory only. The pair still works
            // for the current run; it is lost on process death.
            _persistenceDegraded.value = true
            Log.w(TAG, "auth_persistence_degraded: ESP unavailable; pair volatile (lost on restart)")
        } else {
            val edit = storedPrefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                // Also write legacy key so any code still reading KEY_TOKEN works.
                .putString(KEY_TOKEN, accessToken)
                .putLong(KEY_ACCESS_EXPIRES_AT_MS, accessExpiresAtMs)
            // A null refresh token removes the stored one, so a refresh token from an earlier
            // session never outlives its access token.
            if (refreshToken != null) {
                edit.putString(KEY_REFRESH_TOKEN, refreshToken)
                    .putLong(KEY_REFRESH_EXPIRES_AT_MS, refreshExpiresAtMs)
            } else {
                edit.remove(KEY_REFRESH_TOKEN).remove(KEY_REFRESH_EXPIRES_AT_MS)
            }
            edit.apply()
        }
        // Valid is set even when persistence is degraded.
        _authState.value = AuthState.Valid(accessExpiresAtMs)
        // An unknown expiry logs -1; an expiry 60000 ms from now logs 60000.
        Log.i(TAG, "JWT token stored — accessExpiresInMs=${if (accessExpiresAtMs > 0) accessExpiresAtMs - System.currentTimeMillis() else -1L} hasRefresh=${refreshToken != null}")
    }

    /** Convenience overload for callers that only have an access token (no expiry info). */
    fun setToken(context: Context, token: String) {
        setTokenPair(context, token, 0L, null, 0L)
    }

    /**
     * Whether the welcome screen should be shown: only when the ESP store
     * is reachable and holds no token.
     */
    internal fun shouldRouteToWelcome(storageAvailable: Boolean, hasStoredToken: Boolean): Boolean {
        // When the store is unavailable, a missing token cannot be told apart from an unreadable
        // store, so the welcome screen is not routed to.
        return storageAvailable && !hasStoredToken
    }

    /**
     * Whether a run of [consecutiveFailedLaunches] straight ESP open
     * failures is long enough to justify destroying the store.
     * See WIPE_AFTER_CONSECUTIVE_FAILURES.
     */
    internal fun shouldWipeStore(consecutiveFailedLaunches: Int): Boolean =
        consecutiveFailedLaunches >= WIPE_AFTER_CONSECUTIVE_FAILURES

    /**
     * Unlink Telegram from the current account. Requires an active access
     * token. Returns true on success.
     */
    suspend fun unlinkTelegram(context: Context): Boolean {
        val token = getAccessToken(context) ?: return false
        return try {
            val resp = ApiClient.api.telegramLinkRemove("Bearer $token")
            // Any non-2xx status yields false; the stored tokens are not changed here.
            resp.isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "telegram-link remove failed: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Request a Telegram deep-link for linking a Telegram account to the
     * current account.
     *
     * Requires an active access token. Returns null on failure.
     */
    suspend fun initiateTelegramLink(context: Context): String? {
        val token = getAccessToken(context) ?: return null
        return try {
            val resp = ApiClient.api.telegramLinkInitiate("Bearer $token")
            // A blank deep link is treated the same as a failure.
            if (resp.isSuccessful) resp.body()?.deepLink?.takeIf { it.isNotBlank() } else null
        } catch (e: Exception) {
            Log.e(TAG, "telegram-link initiate failed: ${e.javaClass.simpleName}")
            null
        }
    }

    /** Parse an ISO-8601 timestamp into epoch-millis. Returns 0 on failure, null or blank. */
    internal fun parseIsoToEpochMs(iso: String?): Long {
        // Zero matches the "unknown expiry" meaning in setTokenPair, so unparseable input is
        // stored as unknown rather than rejected.
        if (iso.isNullOrBlank()) return 0L
        return try {
            Instant.parse(iso).toEpochMilli()
        } catch (_: Throwable) {
            0L
        }
    }
}
