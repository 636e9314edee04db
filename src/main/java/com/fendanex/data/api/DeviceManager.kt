/*
 * Keeps a per-device id, token and subscription URI for the signed-in account in an encrypted
 * preference store, with volatile in-memory copies, and calls the device endpoints to register,
 * list and revoke devices. Registration runs under one mutex, whether a caller starts it or it is
 * forced once per process before engine start. On success it stores the token and URI, then
 * decides whether derived config caches and the subscription verdict must be dropped. Clearing or
 * resetting removes stored values and purges the same downstream caches. The id, token and URI
 * getters check memory first, then the store, which is null if it could not be built.
 */
package com.fendanex.data.api

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import com.fendanex.core.engine.AIProtocolEngine
import com.fendanex.core.engine.ConfigDiskCache
import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.DeviceLimitReachedBody
import com.fendanex.data.model.DeviceListItem
import com.fendanex.data.model.DeviceListResponse
import com.fendanex.data.model.DeviceRegisterRequest
import com.fendanex.data.model.DeviceRevokeResponse
import com.fendanex.data.model.ErrorDetailBody
import com.fendanex.data.preferences.EnginePersistence

import com.google.gson.Gson

import java.util.UUID

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-device sub URL lifecycle + registration/list/revoke client.
 */
object DeviceManager {

    /**
     * Keys inside the encrypted store. Renaming one leaves values already saved under the old name
     * unread.
     */
    private const val KEY_DEVICE_ID = "stels_device_id"
    private const val KEY_DEVICE_TOKEN = "stels_device_token"
    private const val KEY_SUBSCRIPTION_URI = "stels_device_subscription_uri"
    private const val PREFS_NAME = "fendanex_secure_device"
    private const val TAG = "DeviceManager"

    /**
     * Used only to parse the error bodies of 429 and 403 responses.
     */
    private val gson = Gson()
    /**
     * Shared by registerDevice and ensureFreshPerDeviceMaterial, so two registrations never write
     * the token and URI at the same time.
     */
    private val registerMutex = Mutex()

    /**
     * Built lazily by prefs. It stays null if both attempts to create the store failed.
     */
    @Volatile
    private var encryptedPrefs: SharedPreferences? = null

    @Volatile
    private var cachedDeviceId: String? = null

    @Volatile
    private var cachedDeviceToken: String? = null

    @Volatile
    private var cachedSubscriptionUri: String? = null
    /**
     * Set only after a successful registration in this process. ensureFreshPerDeviceMaterial reads
     * it so that an already registered device re-registers once per process.
     */
    @Volatile private var registeredThisProcess: Boolean = false
    @Volatile private var prefsInitAttempted = false

    /**
     * Success's idempotent flag comes from the server's isIdempotent field. Unauthorized covers
     * both a missing access token and HTTP 401. LimitReached needs a parsed 429 body.
     */
    sealed class RegisterResult {
        data class Success(val subscriptionUri: String, val idempotent: Boolean) : RegisterResult()
        data class LimitReached(val limit: Int, val devices: List<DeviceListItem>) : RegisterResult()
        object Unauthorized : RegisterResult()
        object Error : RegisterResult()
    }

    /**
     * Refused carries the server's non-blank detail text from a 403. Every other failure is
     * Failed.
     */
    sealed class RevokeResult {
        data class Success(val response: DeviceRevokeResponse) : RevokeResult()
        data class Refused(val detail: String) : RevokeResult()
        object Failed : RevokeResult()
    }

    /**
     * Set when registration hits the device limit and cleared by the next successful registration.
     * It has no in-memory copy, so it reads false whenever the store is unavailable.
     */
    private const val KEY_SLOT_DENIED = "stels_slot_denied"
    fun isSlotDenied(context: Context): Boolean =
        prefs(context)?.getBoolean(KEY_SLOT_DENIED, false) ?: false

    /**
     * Keeps the device id, so the next registration sends the same id. isRegistered turns false
     * right away because the cached token is dropped.
     */
    fun clearRegistration(context: Context) {
        cachedDeviceToken = null
        cachedSubscriptionUri = null

        prefs(context)?.edit()
            ?.remove(KEY_DEVICE_TOKEN)
            ?.remove(KEY_SUBSCRIPTION_URI)
            ?.apply()
        purgeDerivedCredentialCaches(context)
    }

    /**
     * Also removes the device id, so ensureDeviceId then generates a new UUID. Neither reset
     * touches the slot-denied flag.
     */
    fun fullReset(context: Context) {
        cachedDeviceId = null
        cachedDeviceToken = null
        cachedSubscriptionUri = null

        prefs(context)?.edit()
            ?.remove(KEY_DEVICE_ID)
            ?.remove(KEY_DEVICE_TOKEN)
            ?.remove(KEY_SUBSCRIPTION_URI)
            ?.apply()
        purgeDerivedCredentialCaches(context)
    }

    /**
     * The also block binds only to the generated UUID, so the store is written only when no id was
     * stored. Without a store, the id lives only in memory and a new one appears in the next
     * process.
     */
    fun ensureDeviceId(context: Context): String {
        cachedDeviceId?.let { return it }
        val deviceId = prefs(context)?.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString()
            .also { generated ->
                prefs(context)?.edit()?.putString(KEY_DEVICE_ID, generated)?.apply()
            }
        cachedDeviceId = deviceId
        return deviceId
    }

    fun getDeviceToken(context: Context): String? {
        // A missing token caches null, which this let skips, so each call reads the store again
        // until a token exists.
        cachedDeviceToken?.let { return it }
        val token = prefs(context)?.getString(KEY_DEVICE_TOKEN, null)
        cachedDeviceToken = token
        return token
    }

    fun getSubscriptionUri(context: Context): String? {
        cachedSubscriptionUri?.let { return it }
        val uri = prefs(context)?.getString(KEY_SUBSCRIPTION_URI, null)
        cachedSubscriptionUri = uri
        return uri
    }

    fun isRegistered(context: Context): Boolean = getDeviceToken(context) != null

    /**
     * Serialized registration: on success, persists the per-device token +
     * subscription URI.
     */
    suspend fun registerDevice(context: Context, deviceName: String): RegisterResult {
        return registerMutex.withLock { registerDeviceLocked(context, deviceName) }
    }

    /**
     * The condition is checked before and again inside the lock, so a caller that waited behind
     * another registration returns without registering twice. Only a device that is registered but
     * not yet registered in this process re-registers. The result is ignored. On failure
     * registeredThisProcess stays false, so the next call tries again.
     */
    suspend fun ensureFreshPerDeviceMaterial(context: Context) {
        if (!shouldForceFreshRegisterBeforeStart(isRegistered(context), registeredThisProcess)) return
        registerMutex.withLock {
            if (!shouldForceFreshRegisterBeforeStart(isRegistered(context), registeredThisProcess)) return
            // The model name is the device label, with "Android" when it is null or blank.
            val label = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android"
            Log.i(TAG, "sub-URL twin: forcing fresh per-device register before engine start")
            registerDeviceLocked(context, label)
        }
    }

    /** Caller must hold [registerMutex]. */
    private suspend fun registerDeviceLocked(context: Context, deviceName: String): RegisterResult {
        // With no access token, no request is sent.
        val token = AuthManager.getAccessToken(context)
            ?: return RegisterResult.Unauthorized
        val deviceId = ensureDeviceId(context)
        return try {
            val response = ApiClient.api.registerDevice(
                auth = "Bearer $token",
                body = DeviceRegisterRequest(
                    deviceId = deviceId,
                    deviceName = deviceName.take(128),
                    deviceType = "android",
                ),
            )
            when {
                response.isSuccessful -> {
                    // A 2xx response with no body counts as Error and stores nothing.
                    val body = response.body()
                        ?: return RegisterResult.Error
                    storeRegistration(
                        context,
                        body.deviceToken,
                        body.subscriptionUri,
                        body.isIdempotent,
                    )
                    registeredThisProcess = true
                    DeviceStatusStore.markActive(context)
                    Log.i(TAG, "device_registered idempotent=${body.isIdempotent}")
                    // The limit flag is cleared only here, after a successful registration.
                    setSlotDenied(context, false)
                    RegisterResult.Success(
                        subscriptionUri = body.subscriptionUri,
                        idempotent = body.isIdempotent,
                    )
                }
                // A 429 becomes LimitReached only when its body parses with a detail. Otherwise it
                // is Error and the flag stays unchanged.
                response.code() == 429 -> {
                    val result =
                        parseLimitReached(response.errorBody()?.string())
                    if (result is RegisterResult.LimitReached) {
                        setSlotDenied(context, true)
                    }
                    result
                }
                // A 401 leaves any stored token and URI in place.
                response.code() == 401 -> RegisterResult.Unauthorized
                else -> {
                    Log.w(TAG, "register failed http=${response.code()}")
                    RegisterResult.Error
                }
            }
        } catch (e: Exception) {
            // Any exception from the call, the body read or storing is reported as Error. Only the
            // exception class name is logged.
            Log.e(TAG, "register failed: ${e.javaClass.simpleName}")
            RegisterResult.Error
        }
    }

    /**
     * Unlike ensureDeviceId, this never generates or writes an id. It returns null when none is
     * stored.
     */
    fun peekDeviceId(context: Context): String? {
        cachedDeviceId?.let { return it }
        prefs(context)?.getString(KEY_DEVICE_ID, null)?.let {
            cachedDeviceId = it
            return it
        }
        return null
    }

    /**
     * Clears only the config caches. The device and subscription status stores stay, unlike in
     * purgeDerivedCredentialCaches.
     */
    private fun invalidateDerivedConfigCaches(context: Context) {
        ConfigDiskCache.clear(context)
        AIProtocolEngine.clearInMemoryCaches()
        EnginePersistence.get(context).clear()
    }

    /** Caller must hold [registerMutex]. */
    private fun storeRegistration(
        context: Context,
        token: String,
        subscriptionUri: String,
        isIdempotent: Boolean,
    ) {
        // Both previous values are read before the caches are overwritten. Read afterwards, the
        // getters would return the new token and URI.
        val previousSubscriptionUri = getSubscriptionUri(context)
        val wasUnregistered = getDeviceToken(context) == null
        cachedDeviceToken = token
        cachedSubscriptionUri = subscriptionUri
        prefs(context)?.edit()
            ?.putString(KEY_DEVICE_TOKEN, token)
            ?.putString(KEY_SUBSCRIPTION_URI, subscriptionUri)
            ?.apply()

        // Example: an idempotent register with a previous URI keeps the caches. An idempotent
        // register with no previous URI, or any non-idempotent one, clears them.
        val shouldInvalidate =
            shouldInvalidateDerivedCaches(isIdempotent, previousSubscriptionUri == null)
        if (shouldInvalidate) {
            Log.i(TAG, "fresh registration / first per-device sub — invalidating derived config caches")
            invalidateDerivedConfigCaches(context)
        }

        // The verdict is dropped when no token was stored before or the server made a fresh
        // registration. An idempotent re-register of a registered device keeps it.
        if (shouldRefetchSubscriptionVerdict(isIdempotent, wasUnregistered)) {
            Log.i(TAG, "first/fresh registration — dropping any pre-registration subscription verdict")
            SubscriptionStatusStore.clear(context)
        }
    }

    /**
     * Returns null with no access token, on a non-2xx response or on an exception, so callers
     * cannot tell these apart. It sends this device's id and generates one if none is stored.
     */
    suspend fun listDevices(context: Context): DeviceListResponse? {
        val token = AuthManager.getAccessToken(context) ?: return null
        return try {
            val response = ApiClient.api.listDevices(
                auth = "Bearer $token",
                deviceId = ensureDeviceId(context),
            )
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            Log.e(TAG, "list devices failed: ${e.javaClass.simpleName}")
            null
        }
    }

    suspend fun revokeDevice(context: Context, deviceId: String): RevokeResult {
        val token = AuthManager.getAccessToken(context) ?: return RevokeResult.Failed
        return try {
            val response = ApiClient.api.revokeDevice(
                auth = "Bearer $token",
                deviceId = deviceId,
            )
            when {
                // A 2xx response with an empty body is reported as Failed.
                response.isSuccessful ->
                    response.body()?.let { RevokeResult.Success(it) } ?: RevokeResult.Failed
                // A 403 becomes Refused only when the body has a non-blank detail. Otherwise it is
                // Failed.
                response.code() == 403 ->
                    parseErrorDetail(response.errorBody()?.string())?.let { RevokeResult.Refused(it) }
                        ?: RevokeResult.Failed
                else -> RevokeResult.Failed
            }
        } catch (e: Exception) {
            Log.e(TAG, "revoke failed: ${e.javaClass.simpleName}")
            RevokeResult.Failed
        }
    }

    /**
     * True only for a non-idempotent registration while the connection state is CONNECTED or
     * CONNECTING. For example, (false, CONNECTED) gives true and (true, CONNECTED) gives false.
     */
    internal fun shouldRebuildOnFreshRegister(
        idempotent: Boolean,
        state: ConnectionState,
    ): Boolean = !idempotent &&
        (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING)

    /**
     * Only (true, false) returns false, meaning an idempotent register when a sub URI already
     * existed.
     */
    internal fun shouldInvalidateDerivedCaches(
        isIdempotent: Boolean,
        hadNoSub: Boolean,
    ): Boolean = !isIdempotent || hadNoSub

    /**
     * Example: (true, false) gives true. An unregistered device, or one already registered this
     * process, gives false.
     */
    internal fun shouldForceFreshRegisterBeforeStart(
        isRegistered: Boolean,
        freshThisProcess: Boolean,
    ): Boolean = isRegistered && !freshThisProcess

   
    /**
     * True unless the registration is idempotent and a token was already stored.
     */
    internal fun shouldRefetchSubscriptionVerdict(isIdempotent: Boolean, wasUnregistered: Boolean): Boolean =
        wasUnregistered || !isIdempotent

    /**
     * Clears the same three config caches as invalidateDerivedConfigCaches, plus both status
     * stores.
     */
    private fun purgeDerivedCredentialCaches(context: Context) {
        ConfigDiskCache.clear(context)
        AIProtocolEngine.clearInMemoryCaches()
        EnginePersistence.get(context).clear()
        DeviceStatusStore.clear(context)
        SubscriptionStatusStore.clear(context)
    }

    private fun setSlotDenied(context: Context, denied: Boolean) {
        // Does nothing when the store is unavailable.
        prefs(context)?.edit()?.putBoolean(KEY_SLOT_DENIED, denied)?.apply()
    }

    private fun prefs(context: Context): SharedPreferences? {
        // prefsInitAttempted is set before the store is built, so a failed init is never retried
        // in this process. Later calls get null, and every read and write then falls back to the
        // in-memory caches only. A call while the store is being built waits for it on the lock.
        encryptedPrefs?.let { return it }
        // The volatile field is read without the lock on the fast path. Only the first builder
        // takes the slow path below.
        return synchronized(this) {
            if (prefsInitAttempted) return encryptedPrefs
            prefsInitAttempted = true
            val masterKey = MasterKey.Builder(context.applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            encryptedPrefs = try {
                EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                Log.w(TAG, "ESP failed, wiping and retrying: ${e.message}")
                // Deleting the file drops any stored id, token, URI and slot flag. After a
                // recovered failure the device looks unregistered and gets a new id.
                context.applicationContext.deleteSharedPreferences(PREFS_NAME)
                try {
                    EncryptedSharedPreferences.create(
                        context.applicationContext,
                        PREFS_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    )
                } catch (e2: Exception) {
                    Log.e(TAG, "ESP retry failed — device storage in-memory only")
                    null
                }
            }
            encryptedPrefs
        }
    }

    /**
     * Null input makes fromJson return null, which falls through to Error, as does a body with no
     * detail.
     */
    private fun parseLimitReached(errorJson: String?): RegisterResult {
        return try {
            val parsed = gson.fromJson(errorJson, DeviceLimitReachedBody::class.java)
            parsed?.detail?.let {
                RegisterResult.LimitReached(limit = it.limit, devices = it.registeredDevices)
            } ?: RegisterResult.Error
        } catch (e: Exception) {
            Log.w(TAG, "429 parse failed: ${e.javaClass.simpleName}")
            RegisterResult.Error
        }
    }

    internal fun parseErrorDetail(errorJson: String?): String? {
        // Blank input, or a parsed detail that is blank, gives null.
        if (errorJson.isNullOrBlank()) return null
        return try {
            gson.fromJson(errorJson, ErrorDetailBody::class.java)?.detail?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /** Does nothing in this build. */
    fun debugSetSlotDenied(context: Context, denied: Boolean) {
    }
}
