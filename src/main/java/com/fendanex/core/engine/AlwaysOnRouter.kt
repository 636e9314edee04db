package com.fendanex.core.engine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.fendanex.core.engine.impl.RalsaVoVpnService
import com.fendanex.core.engine.impl.XrayVpnService
import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.api.DeviceStatusStore
import com.fendanex.data.model.ServerConfig
import com.fendanex.data.preferences.IPersistenceQuery
import com.fendanex.data.preferences.PersistenceQueryService
import com.google.gson.Gson
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Decides which engine service owns an OS Always-on VPN bring-up, based on the
 * persisted active [ServerConfig] read over the `IPersistenceQuery` binder.
 */
object AlwaysOnRouter {
 private const val TAG = "AlwaysOnRouter"

 /** Bounded wait for the `PersistenceQueryService` fetch in [route]. */
 private const val BIND_TIMEOUT_MS = 5_000L

 private val gson = Gson()

 /** Bypass/impulse settings forwarded to the engine on bring-up. */
 data class BypassSnapshot(
 val mode: String?,
 val bypassApps: List<String>,
 val vpnOnlyApps: List<String>,
 val impulseEnabled: Boolean = false
 )

 sealed class Route {
 /** The persisted config belongs to the caller's own engine. */
 data class Own(val config: ServerConfig, val bypass: BypassSnapshot? = null) : Route()

 /** Nothing may be brought up. */
 object Empty : Route()

 /** The persisted config belongs to another engine service. */
 data class Handoff(
 val targetClass: Class<out BaseEngineVpnService>,
 val config: ServerConfig,
 val bypass: BypassSnapshot? = null
 ) : Route()
 }

 /** Raw JSON answers from `PersistenceQueryService`; each may be null independently. */
 data class SnapshotFetch(val configJson: String?, val bypassJson: String?)

 /**
     * Classify which engine owns the persisted bring-up target, derived solely
     * from [ServerConfig.protocol]: the caller's own class yields [Route.Own],
     * any other yields [Route.Handoff], and a null config yields [Route.Empty].
     */
 internal fun decide(
 parsed: ServerConfig?,
 callerClass: Class<out BaseEngineVpnService>,
 bypass: BypassSnapshot? = null
 ): Route {
 if (parsed == null) return Route.Empty
 val target = serviceClassFor(parsed.protocol)
 /**
  * Ownership is exact class equality, so the caller runs the config itself only when the protocol
  * maps to its own class.
  */
 return if (target == callerClass) Route.Own(parsed, bypass)
 else Route.Handoff(target, parsed, bypass)
 }

 /**
     * Bring-up gates already proven terminal from cached state, checked in
     * precedence order: device revoke, then subscription, then slot.
     */
 enum class BringUpGate { REVOKED, SUBSCRIPTION_BLOCKED, SLOT_DENIED }

 /**
  * Precedence is fixed by branch order: revoked plus blocked yields REVOKED, and blocked plus
  * slot-denied yields SUBSCRIPTION_BLOCKED.
  */
 internal fun firstBlockingGate(
 deviceRevoked: Boolean,
 subscriptionBlocked: Boolean,
 slotDenied: Boolean
 ): BringUpGate? = when {
 deviceRevoked -> BringUpGate.REVOKED
 subscriptionBlocked -> BringUpGate.SUBSCRIPTION_BLOCKED
 slotDenied -> BringUpGate.SLOT_DENIED
 else -> null
 }

 /**
     * Stamp the bypass/impulse snapshot onto a CONNECT intent. The mode extra is
     * omitted when the snapshot has no mode.
     */
 fun attachBypassExtras(intent: Intent, bypass: BypassSnapshot?) {
 bypass ?: return
 // A null mode leaves the extra absent rather than storing a null string.
 bypass.mode?.let { intent.putExtra("com.fendanex.engine.BYPASS_MODE", it) }
 // The lists are copied because the extra API takes an ArrayList, not any List.
 intent.putStringArrayListExtra(
 "com.fendanex.engine.BYPASS_APPS_LIST", ArrayList(bypass.bypassApps)
 )
 intent.putStringArrayListExtra(
 "com.fendanex.engine.VPN_ONLY_APPS", ArrayList(bypass.vpnOnlyApps)
 )
 intent.putExtra("com.fendanex.engine.IMPULSE_ENABLED", bypass.impulseEnabled)
 }

 /** Start the target engine service with a CONNECT intent carrying the
 * config, the bypass extras and the native override extras. */
 fun handoff(
 ctx: Context,
 target: Class<out BaseEngineVpnService>,
 config: ServerConfig,
 bypass: BypassSnapshot? = null
 ) {
 val intent = Intent(ctx, target).apply {
 action = "com.fendanex.engine.CONNECT"
 putExtra("com.fendanex.engine.CONFIG_JSON", gson.toJson(config))
 attachBypassExtras(this, bypass)
            // Carry the selected native override to the target engine.
            BaseEngineVpnService.attachNativeOverrideExtras(this, target)
 }
 // From Android O a background start must be a foreground-service start, and the target must then
 // promote itself to the foreground promptly.
 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
 ctx.startForegroundService(intent)
 } else {
 ctx.startService(intent)
 }
 }

 /** Bind `PersistenceQueryService` and read the persisted config and bypass
 * snapshot. Resolves with both fields `null` when the bind fails or the
 * service disconnects. The `resolved` flag turns any later callback into a
 * no-op, and cancellation unbinds without resuming.
 */
 private suspend fun fetchSnapshot(ctx: Context): SnapshotFetch =
 suspendCancellableCoroutine { cont ->
 var resolved = false
 val conn = object : ServiceConnection {
 override fun onServiceConnected(name: ComponentName, service: IBinder) {
 val query = IPersistenceQuery.Stub.asInterface(service)
 val json = try {
 query?.fetchPersistedConfig()
 } catch (e: Throwable) {
                        Log.e(TAG, "fetchPersistedConfig binder threw: ${e.message}")
 null
 }
                    // A throwing call degrades to null, so route() refuses with Empty.
 val bypass = try {
 query?.fetchBypassSnapshot()
 } catch (e: Throwable) {
                        Log.e(TAG, "fetchBypassSnapshot binder threw: ${e.message}")
 null
 }
 if (!resolved) {
 resolved = true
 // Unbind as soon as both answers are read, so the fetch never keeps the persistence service
 // bound.
 try { ctx.unbindService(this) } catch (_: Throwable) {}
 // After a timeout the continuation is already cancelled, so a late answer is dropped instead of
 // resuming twice.
 if (cont.isActive) cont.resume(SnapshotFetch(json, bypass))
 }
 }
 // A disconnect before any answer resolves with both fields null, which route() turns into Empty.
 override fun onServiceDisconnected(name: ComponentName) {
 if (!resolved) {
 resolved = true
 try { ctx.unbindService(this) } catch (_: Throwable) {}
 if (cont.isActive) cont.resume(SnapshotFetch(null, null))
 }
 }
 }
 // Invoke before issuing the async bind so a caller cancellation cannot miss
 // reclaiming a binding Android accepted a microsecond later.
 cont.invokeOnCancellation {
 // Marking resolved here makes a connection that lands after cancellation neither resume nor
 // unbind a second time.
 if (!resolved) {
 resolved = true
 try { ctx.unbindService(conn) } catch (_: Throwable) {}
 }
 }
 // A throwing bind is treated like a refused bind.
 val bound = try {
 ctx.bindService(
 Intent(ctx, PersistenceQueryService::class.java),
 conn,
 Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
 )
 } catch (e: Throwable) {
                Log.e(TAG, "bindService threw: ${e.message}")
 false
 }
 if (!bound) {
 Log.w(TAG, "bindService returned false — PersistenceQueryService missing?")
 if (!resolved) {
 resolved = true
 // The connection is released even though the bind was refused, matching the other exit paths.
 try { ctx.unbindService(conn) } catch (_: Throwable) {}
 if (cont.isActive) cont.resume(SnapshotFetch(null, null))
 }
 }
 }

 /**
     * Route an Always-on bring-up: refuse on any cached terminal gate, then
     * fetch the persisted config and bypass snapshot within [BIND_TIMEOUT_MS]
     * and refuse when either is missing or unparsable.
     */
 suspend fun route(
 ctx: Context,
 callerClass: Class<out BaseEngineVpnService>
 ): Route {
 val gate: BringUpGate? = firstBlockingGate(
 deviceRevoked = DeviceStatusStore.cachedStatus(ctx) ==
 DeviceStatusStore.Status.REVOKED,
 subscriptionBlocked = SubscriptionStatusStore.bringUpVerdict(ctx) ==
 SubscriptionStatusStore.GateVerdict.BLOCKED,
 slotDenied = DeviceManager.isSlotDenied(ctx)
 )
 when (gate) {
 BringUpGate.REVOKED -> {
 Log.w(TAG, "route: device-status REVOKED (cached) — refusing Always-on establish")
 return Route.Empty
 }
 BringUpGate.SUBSCRIPTION_BLOCKED -> {
 Log.w(TAG, "route: subscription cached-terminal (expired/no_subscription) — refusing Always-on establish")
 return Route.Empty
 }
 BringUpGate.SLOT_DENIED -> {
 Log.w(TAG, "route: slot-denied (5-cap eviction) — refusing Always-on establish")
 return Route.Empty
 }
 null -> { /* no cached terminal — fetch and act below */ }
 }
 // On timeout the fetch is cancelled, which unbinds through invokeOnCancellation, and snap becomes
 // null.
 val snap = withTimeoutOrNull(BIND_TIMEOUT_MS) { fetchSnapshot(ctx) }
 val json = snap?.configJson
 // The bypass document is parsed before the config check but only enforced after the config
 // parses.
 val bypass = snap?.bypassJson?.let { parseBypassSnapshot(it) }
 // An absent config and a bind timeout both route to Empty.
 if (json.isNullOrBlank()) {
 Log.i(TAG, "route: persisted config absent or bind timeout — Empty")
 return Route.Empty
 }
 val parsed = try {
 gson.fromJson(json, ServerConfig::class.java)
 } catch (e: Throwable) {
            Log.w(TAG, "route: persisted JSON unparsable (${e.message}) — Empty")
 return Route.Empty
 }
 // A valid config without a readable bypass snapshot is still refused, so no bring-up proceeds
 // without those settings.
 if (bypass == null) {
 Log.w(TAG, "route: bypass snapshot unavailable (AIDL null) — refusing Always-On establish без gate")
 return Route.Empty
 }
 val r = decide(parsed, callerClass, bypass)
 when (r) {
 // Reached when the stored JSON is the literal null, which parses to a null config.
 Route.Empty -> Log.i(TAG, "route: persisted config null — Empty")
 is Route.Own -> Log.i(TAG, "route: own-engine match (protocol=${parsed.protocol}, bypassApps=${r.bypass?.bypassApps?.size ?: -1})")
 is Route.Handoff -> Log.i(
 TAG,
                    "route: handoff to ${r.targetClass.simpleName} (protocol=${parsed.protocol}, bypassApps=${r.bypass?.bypassApps?.size ?: -1})"
 )
 }
 return r
 }

 /**
  * Matching is exact and case-sensitive, so any unrecognised protocol string falls through to
  * xray.
  */
 internal fun serviceClassFor(protocol: String): Class<out BaseEngineVpnService> = when (protocol) {
 // Protocols served by sing-box; everything else runs on xray.
 "ssh-tunnel", "anytls", "hysteria2" -> RalsaVoVpnService::class.java
 else -> XrayVpnService::class.java
}

 /**
 * Parse the persisted bypass document into a [BypassSnapshot]. A blank
 * `mode` becomes null; unparsable input yields null.
 */
 internal fun parseBypassSnapshot(json: String): BypassSnapshot? = try {
 val prefs = gson.fromJson(json, BypassSnapshot::class.java)
 // Rebuilding normalises the mode, so a mode of "  " becomes null and attachBypassExtras omits it;
 // the JSON literal null yields null here.
 prefs?.let {
 BypassSnapshot(
 mode = it.mode?.takeIf { mode -> mode.isNotBlank() },
 bypassApps = it.bypassApps,
 vpnOnlyApps = it.vpnOnlyApps,
 impulseEnabled = it.impulseEnabled
 )
 }
 } catch (e: Throwable) {
    Log.w(TAG, "parseBypassSnapshot: unparsable (${e.message}) — null")
 null
 }
}
