/*
 * Exposes persisted engine data to bound clients through an AIDL binder. fetchPersistedConfig
 * re-serializes whatever the EnginePersistence singleton reads. fetchBypassSnapshot assembles a
 * BypassSnapshotPayload from BypassAppsStorage, emptying whichever app list the current mode does
 * not use. One companion Gson serializes both replies.
 */
package com.fendanex.data.preferences

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.google.gson.Gson

/**
 * PersistenceQueryService — IPC mirror of engine-data persistence (last-config + bypass snapshot).
 *
 * Both query methods return JSON, or null on any failure.
 */
class PersistenceQueryService : Service() {

    /**
     * Created once per service instance, and onBind returns this same binder to every client.
     */
    private val binder = object : IPersistenceQuery.Stub() {
        override fun fetchPersistedConfig(): String? {
            // This catch also covers anything thrown by get itself, not just by the read, which
            // already catches internally.
            val config = try {
                EnginePersistence.get(this@PersistenceQueryService).readLastConfig()
            } catch (t: Throwable) {
                android.util.Log.w("PersistenceQueryService", "readLastConfig threw: ${t.message}")
                null
            }
            // No stored config gives null rather than the JSON text null, so clients can tell
            // absence from a value.
            return config?.let { gson.toJson(it) }
        }

        override fun fetchBypassSnapshot(): String? {
            val appContext = this@PersistenceQueryService.applicationContext
            return try {
                val modeType = com.fendanex.core.impulse.BypassAppsStorage.getModeType(appContext)
                val impulseEnabled = com.fendanex.core.impulse.BypassAppsStorage.isImpulseEnabled(appContext)

                // Передаём только modeType-relevant поле.
                // В STEALTH без impulseEnabled bypassApps=[].
                // В ECONOMY передаётся vpnOnlyApps.
                val bypassApps: List<String> = if (modeType == com.fendanex.core.impulse.BypassAppsStorage.ModeType.STEALTH && impulseEnabled) {
                    com.fendanex.core.impulse.BypassAppsStorage.getBypassApps(appContext).toList()
                } else {
                    emptyList()
                }
                // This list depends on the mode alone; impulseEnabled plays no part here.
                val vpnOnlyApps: List<String> = if (modeType == com.fendanex.core.impulse.BypassAppsStorage.ModeType.ECONOMY) {
                    com.fendanex.core.impulse.BypassAppsStorage.getVpnOnlyApps(appContext).toList()
                } else {
                    emptyList()
                }
                val payload = BypassSnapshotPayload(
                    mode = modeType.name,
                    bypassApps = bypassApps,
                    vpnOnlyApps = vpnOnlyApps,
                    impulseEnabled = impulseEnabled,
                )
                gson.toJson(payload)
            } catch (t: Throwable) {
                android.util.Log.w("PersistenceQueryService", "fetchBypassSnapshot threw: ${t.message}")
                null
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        /**
         * Gson instances are thread-safe, so this shared one can serve binder calls arriving on
         * different threads.
         */
        private val gson = Gson()
    }
}
