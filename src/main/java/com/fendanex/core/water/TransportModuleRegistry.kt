package com.fendanex.core.water

import android.content.Context
import android.util.Log

/**
 * Process-wide transport module registry.
 *
 * Composes:
 *   - [TransportModuleStore]    — cached modules
 *   - server-supplied [ServerMeta] from manifests
 *   - [QuarantineState]         — quarantine backoff tracker
 *   - [bestModule] selector     — priority + availability + quarantine
 */
class TransportModuleRegistry private constructor(
    private val context: Context,
    private val store: TransportModuleStore,
    private val quarantine: QuarantineState,
) {
    /**
     * Server-supplied overrides per id. Populated by [updateFromManifest].
     * Entries the server marks `enabled=false` are never picked by
     * [bestModule], even if the cache still holds them.
     */
    @Volatile private var serverMeta: Map<String, ServerMeta> = emptyMap()

    data class ServerMeta(
        val priority: Int,
        val enabled: Boolean,
        val latestVersion: Int,
    )

    fun store(): TransportModuleStore = store

    fun quarantine(): QuarantineState = quarantine

    /**
     * Returns the next module the runner should try to load.
     * Filters: present in cache, server lists them `enabled` (or the
     * server has yet to be polled — fall back to "any cached"), not
     * quarantined. Sorts by priority desc → version desc.
     */
    fun bestModule(): TransportModuleStore.CachedModule? {
        val candidates = store.listAll()
            .filter { isEligible(it) }
            .sortedWith(
                compareByDescending<TransportModuleStore.CachedModule> {
                    serverMeta[it.id]?.priority ?: 0
                }.thenByDescending { it.version },
            )
        return candidates.firstOrNull()
    }

    private fun isEligible(m: TransportModuleStore.CachedModule): Boolean {
        val sm = serverMeta[m.id]
        if (sm != null && !sm.enabled) return false
        if (quarantine.isQuarantined(m.id)) return false
        return true
    }

    /** Records a successful load and lifts any quarantine on [id]. */
    fun reportSuccess(id: String, version: Int) {
        store.markSuccess(id, version)
        quarantine.clear(id)
    }

    /** Quarantines [id], or extends the quarantine if already active. */
    fun reportFailure(id: String) {
        if (quarantine.isQuarantined(id)) {
            quarantine.extend(id)
        } else {
            quarantine.quarantine(id)
        }
    }

    /**
     * Applies a freshly fetched manifest: replaces the in-memory
     * server-side metadata and hands the server's quarantine override
     * to [QuarantineState]. Manifests whose public key does not match
     * the bundled trust anchor are ignored.
     */
    fun updateFromManifest(manifest: TransportModuleManifest) {
        if (!WaterTrustAnchor.matchesManifest(context, manifest.publicKeyB64)) {
            Log.e(TAG, "ignoring manifest — pubkey mismatch with bundled trust anchor")
            return
        }
        quarantine.setServerOverride(manifest.quarantineOverrideSec)
        val meta = manifest.modules.associate { entry ->
            entry.id to ServerMeta(
                priority = entry.priority,
                enabled = entry.enabled,
                latestVersion = entry.version,
            )
        }
        serverMeta = meta
        Log.i(TAG, "manifest applied: ${meta.size} modules")
    }

    companion object {
        private const val TAG = "TransportModuleRegistry"

        // Visible across threads; published only inside the double-check.
        @Volatile private var instance: TransportModuleRegistry? = null

        fun get(context: Context): TransportModuleRegistry {
            val app = context.applicationContext
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                val store = TransportModuleStore.create(app)
                val quarantine = QuarantineState(app)
                return TransportModuleRegistry(app, store, quarantine).also {
                    instance = it
                }
            }
        }
    }
}
