package com.fendanex.core.engine

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import com.fendanex.core.bootstrap.ConfigFetcher
import com.fendanex.core.server.NodeSniDirectory
import com.fendanex.core.server.ServerSelector
import com.fendanex.core.server.countryCodeOf
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.model.ServerConfig
import com.fendanex.ui.ExcludedCountriesSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import textutil.describe
import textutil.sanitize

object AIProtocolEngine {

    private const val TAG = "AIProtocolEngine"

    // Configs for the selected server. Shared across threads, hence @Volatile.
    @Volatile var cachedConfigs: List<ServerConfig>? = null
        private set

    // Full config list before the selected-server filter. currentIndex points into
    // cachedConfigs and is reset to 0 on every refresh.
    @Volatile var cachedConfigsAll: List<ServerConfig>? = null
        private set
    @Volatile private var currentIndex: Int = 0

    /**
     * Applies a freshly downloaded subscription: maps IPs to servers, refreshes the
     * in-memory caches for the selected server and saves the list to [ConfigDiskCache].
     * An empty list keeps the current cache.
     */
    fun applyFreshSubscription(context: Context, configs: List<ServerConfig>) {
        if (configs.isEmpty()) {
            Log.w(TAG, "applyFreshSubscription: empty list — keeping current cache")
            return
        }
        // If two configs share an address, the later one's serverId wins.
        val ipToServerId = configs.associateBy({ it.address }, { it.serverId })
        ServerSelector.mapIPsToServers(ipToServerId)

        val debugForced = withoutExcludedCountries(context, applyDebugForceProtocol(context, configs))
        NodeSniDirectory.remember(context, configs)
        cachedConfigsAll = debugForced
        val selected = ServerSelector.getSelected(context)
        val effective = filterConfigsForSelectedServer(debugForced, selected.ip, selected.protocols)
        cachedConfigs = effective
        currentIndex = 0
        // Saves the unfiltered list, so the server/protocol filter is applied again whenever the
        // list is loaded from disk.
        ConfigDiskCache.save(context, configs)

        Log.i(TAG, "applyFreshSubscription: ${configs.size} configs → " +
                "effective=${effective.size} (server=${selected.id.sanitize()})")
    }

    /**
     * Narrows [configs] to the selected server IP and, if given, to the selected
     * protocols. Falls back to the server-only list, then to all configs.
     */
    internal fun filterConfigsForSelectedServer(
        configs: List<ServerConfig>,
        selectedIp: String,
        selectedProtocols: List<String>,
    ): List<ServerConfig> {
        // An empty IP means no server is selected, so every config is eligible.
        if (selectedIp.isEmpty()) return configs
        val byServer = configs.filter { it.address == selectedIp }
        // The "vless-" prefix is stripped before matching. For example, "vless-ws" matches a
        // protocol containing "ws" (case-insensitive) or a transport equal to "ws".
        val byProto = if (selectedProtocols.isNotEmpty()) {
            byServer.filter { config ->
                selectedProtocols.any { p ->
                    config.protocol.contains(p.replace("vless-", ""), ignoreCase = true) ||
                        config.transport == p.removePrefix("vless-")
                }
            }
        } else {
            byServer
        }
        // The result is empty only when configs is empty. Callers rely on this when they index
        // [0].
        return when {
            byProto.isNotEmpty() -> byProto
            byServer.isNotEmpty() -> byServer
            else -> configs
        }
    }

    /**
     * Hook for forcing a protocol; currently returns [configs] unchanged.
     */
    private fun applyDebugForceProtocol(
        context: Context,
        configs: List<ServerConfig>,
    ): List<ServerConfig> = configs

    /** Leaves out the configs of the countries excluded in the sheet, unless that would leave none. */
    private fun withoutExcludedCountries(context: Context, configs: List<ServerConfig>): List<ServerConfig> {
        val excluded = ExcludedCountriesSheet.getExcluded(context)
        val servers = ServerSelector.getServers()
        return configs.filter { cfg ->
            (countryCodeOf(cfg) ?: servers.find { it.id.equals(cfg.serverId, true) }?.countryCode) !in excluded
        }.ifEmpty { configs }
    }

    private fun getNetworkInfo(context: Context): Pair<String, String> {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // networkOperator is MCC+MNC, e.g. "25001". With no TelephonyManager the value is
        // "unknown", which matches no prefix below.
        val mccMnc = tm?.networkOperator ?: "unknown"
        val operator = mapOperatorCode(mccMnc)
        val region = mapMccToRegion(mccMnc)
        return Pair(operator, region)
    }

    /**
     * Order matters: the five-digit codes must come before the bare "250" catch-all, or they would
     * never match.
     */
    private fun mapOperatorCode(code: String): String = when {
        code.startsWith("25001") -> "mts"
        code.startsWith("25002") -> "megafon"
        code.startsWith("25005") || code.startsWith("25099") -> "beeline"
        code.startsWith("25020") -> "tele2"
        code.startsWith("250") -> "other_ru"
        else -> "unknown"
    }

    private fun mapMccToRegion(code: String): String = when {
        code.startsWith("250") -> "russia"
        else -> "unknown"
    }

    /**
     * Falls back to the in-memory cache, then to the disk cache. Returns null when
     * neither has a config.
     */
    private fun fallbackConfig(context: Context): ServerConfig? {
        // getOrNull covers both a null or empty cache and an index past the end.
        cachedConfigs?.getOrNull(currentIndex)?.let { config ->
            Log.i(TAG, "Using in-memory cached config[$currentIndex]")
            return config
        }
        val diskConfigs = ConfigDiskCache.load(context)
        if (!diskConfigs.isNullOrEmpty()) {
            val debugForced = withoutExcludedCountries(context, applyDebugForceProtocol(context, diskConfigs))
            if (debugForced.isNotEmpty()) {
                cachedConfigsAll = debugForced
                val selected = ServerSelector.getSelected(context)
                val effective = filterConfigsForSelectedServer(debugForced, selected.ip, selected.protocols)
                // ifEmpty guarantees a non-empty list, so [0] below has an element.
                cachedConfigs = effective.ifEmpty { debugForced }
                currentIndex = 0
                val age = ConfigDiskCache.ageString(context)
                val config = cachedConfigs!![0]
                Log.i(TAG, "Using disk-cached config: ${config.describe()} ($age)")
                return config
            }
        }
        Log.e(TAG, "All sources exhausted — no configs available")
        return null
    }

    /**
     * Get the best config:
     *  1. Refresh per-device material.
     *  2. Detect operator / region and network type (carrier only on mobile).
     *  3. Fetch configs for that region / network.
     *  4. On an empty result or failure → in-memory / disk cache fallback.
     */
    suspend fun getBestConfig(context: Context): ServerConfig? = withContext(Dispatchers.IO) {
        try {
            // Refresh per-device material before asking for configs.
            DeviceManager.ensureFreshPerDeviceMaterial(context)

            val (operator, region) = getNetworkInfo(context)
            // Any other type becomes null and is sent as no network hint.
            val connKind = com.fendanex.core.telemetry.detectNetworkType(context)
                .takeIf { it in KNOWN_TRANSPORTS }
            // Carrier is looked up only on mobile. On wifi or ethernet it would not describe the
            // active path.
            val carrierMccMnc = if (connKind == "mobile")
                com.fendanex.core.telemetry.detectCarrier(context) else null
            Log.i(TAG, "Network: operator=$operator, region=$region, " +
                    "network=$connKind, carrier=$carrierMccMnc")

            val configs = ConfigFetcher(context).fetchConfig(
                region = region,
                network = connKind,
                carrier = carrierMccMnc,
            )
            if (configs.isEmpty()) {
                Log.w(TAG, "No configs available from two-step fetch")
                // Clearing the in-memory cache first makes fallbackConfig skip straight to the
                // disk copy instead of reusing the previous result.
                cachedConfigs = null
                cachedConfigsAll = null
                return@withContext fallbackConfig(context)
            }

            // Remember ip→server_id.
            val mapping = configs.associateBy({ it.address }, { it.serverId })
            ServerSelector.mapIPsToServers(mapping)

            // Apply user's server / protocol selection
            val debugForced = withoutExcludedCountries(context, applyDebugForceProtocol(context, configs))
            cachedConfigsAll = debugForced
            val selected = ServerSelector.getSelected(context)
            val effective = filterConfigsForSelectedServer(
                debugForced,
                selected.ip,
                selected.protocols
            )
            cachedConfigs = effective
            currentIndex = 0

            // Save to disk for offline fallback
            ConfigDiskCache.save(context, configs)

            val summaries = effective.map {
                val serverIdForLog = it.serverId.ifBlank { it.address }
                "${serverIdForLog.sanitize()}/${it.transport}"
            }
            Log.i(TAG, "Configs (server=${selected.id.sanitize()}): $summaries")
            // Safe to index: configs is non-empty, and the filter never returns an empty list for
            // non-empty input.
            Log.i(TAG, "Best config: ${effective[0].describe()} transport=${effective[0].transport}")
            return@withContext effective[0]

        } catch (e: Exception) {
            Log.w(TAG, "Config fetch failed: ${e.message}")
            // Same as the empty-result path: the fallback must read from disk, not the stale
            // memory cache.
            cachedConfigs = null
            cachedConfigsAll = null
            return@withContext fallbackConfig(context)
        }
    }


    fun clearInMemoryCaches() {
        cachedConfigs = null
        cachedConfigsAll = null
        // Reset together with the lists so a later fill does not start at an old index.
        currentIndex = 0
    }
}
