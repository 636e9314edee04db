package com.fendanex.core.server

import android.content.Context
import android.util.Log
import com.fendanex.R
import com.fendanex.data.api.ApiClient
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object ServerSelector {
    private const val TAG = "ServerSelector"

    /** Local broadcast sent once the server lists were refreshed. */
    const val ACTION_LIST_UPDATED = "com.fendanex.server.ACTION_LIST_UPDATED"

    private val selectedCountryFlow = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /** Country codes as the user picks them through [setSelectedCountry]. */
    val selectedCountryChanges: SharedFlow<String> = selectedCountryFlow
    private const val PREFS = "fendanex_server"
    private const val KEY_SELECTED_COUNTRY = "selected_country_code"
    private const val KEY_SELECTED_LEGACY = "selected_server_id"
    private const val KEY_NODES_CACHE = "nodes_cache_json"
    private const val KEY_NODES_TS = "nodes_cache_ts"
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private const val CACHE_TTL_MS = 5 * 60 * 1000L // 5 minutes

    // Fallback servers used if backend is unreachable
    internal val FALLBACK_SERVERS = listOf(
        GeoServer("vpn-waw-1", "203.0.113.10", "Польша", "PL", "Warsaw", "🇵🇱", true, listOf("vless-xhttp", "hysteria2")),
        GeoServer("vpn-hel-1", "203.0.113.11", "Финляндия", "FI", "Helsinki", "🇫🇮", true, listOf("vless-xhttp", "hysteria2")),
    )

    // Live server list — starts with fallbacks, updated from backend
    private var servers = FALLBACK_SERVERS.toMutableList()

    /** Набор id нод, помеченных как residential-degraded. */
    internal fun degradedResidentialIds(nodes: List<GeoServer>) =
        nodes.filter { it.isResidentialDegraded }.map { it.id }.toSet()

    /** Ноды, отмеченные как residential-degraded. */
    fun degradedResidentialNodeIds(): Set<String> = degradedResidentialIds(servers)

    // MARK: - Backend integration

    /** Parse nodes JSON into server list and store it. */
    private fun parseAndUpdate(json: String) {
        try {
            val parsed = parseNodes(json)
            // An empty node list keeps the previous servers. The list starts non-empty and is only
            // replaced by a non-empty one, so servers.first() below never throws.
            if (parsed.isNotEmpty()) {
                servers = parsed.toMutableList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse nodes: ${e.message}")
        }
    }

    /** Fetch live node list from backend, cache in SharedPreferences. */
    suspend fun refreshFromBackend(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cachedTs = prefs.getLong(KEY_NODES_TS, 0L)

        // A missing timestamp reads as 0, so the first run always fetches. A fresh timestamp with
        // no cached body also falls through to the network.
        if (System.currentTimeMillis() - cachedTs < CACHE_TTL_MS) {
            val cached = prefs.getString(KEY_NODES_CACHE, null)
            if (cached != null) {
                parseAndUpdate(cached)
                return
            }
        }

        try {
            val response = ApiClient.retryCall { ApiClient.api.getNodes() }
            if (response.raw().isSuccessful) {
                val body = response.body()?.string() ?: return
                // The body is cached before it is parsed, so a body that fails to parse stays
                // cached for the TTL and is reparsed on every call in that window, leaving the
                // current list unchanged.
                prefs.edit()
                    .putString(KEY_NODES_CACHE, body)
                    .putLong(KEY_NODES_TS, System.currentTimeMillis())
                    .apply()
                parseAndUpdate(body)
                Log.i(TAG, "Refreshed ${servers.size} servers from backend")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch nodes: ${e.message}")
        }
    }

    /**
     * Pick a server for a given country code:
     * 1. Random server with matching countryCode, available, and isPrimary
     * 2. Random server with matching countryCode, available
     * 3. First server with matching countryCode regardless of availability
     * Returns null if no server has the country code.
     */
    private fun pickServerForCountry(countryCode: String): GeoServer? {
        val inCountry = servers.filter { it.countryCode == countryCode }
        if (inCountry.isEmpty()) return null
        // 1. available + primary
        val primary = inCountry.filter { it.available && it.isPrimary }
        // The pick is random on every call, so repeated getSelected calls for one country can
        // return different primary servers.
        if (primary.isNotEmpty()) return primary.random()
        // 2. any available
        val anyAvailable = inCountry.filter { it.available }
        if (anyAvailable.isNotEmpty()) return anyAvailable.random()
        // 3. any in country (для non-null return)
        return inCountry.first()
    }

    // MARK: - Content mapping

    /** Fill in server IPs from the API config response.
     *  map = {ip: node_id}. */
    fun mapIPsToServers(configIPs: Map<String, String>) {
        // Fill in IPs for servers matched by id (node_id == server.id, ignoring case)
        for ((ip, id) in configIPs) {
            val server = servers.find { it.id.equals(id, ignoreCase = true) }
            // Parsed nodes always start with an empty IP, so only the first IP mapped to a node id
            // is kept.
            if (server != null && server.ip.isEmpty()) {
                val index = servers.indexOf(server)
                servers[index] = server.copy(ip = ip)
            }
        }
        // ensure all servers have IPs (fallback static list)
        servers.forEachIndexed { i, server ->
            if (server.ip.isEmpty()) {
                // Fallback IPs match by exact id, not ignoring case as above. Servers with no
                // fallback entry keep an empty IP.
                servers[i] = server.copy(ip = FALLBACK_SERVERS.find { it.id == server.id }?.ip ?: return@forEachIndexed)
            }
        }
    }

    // MARK: - Selection persistence

    /**
     * Read saved country code. Migrates legacy server-id selection once:
     * looks up old server id in current server list, persists country code,
     * removes old key.
     */
    private fun readSelectedCountry(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val country = prefs.getString(KEY_SELECTED_COUNTRY, null)
        if (country != null) return country
        // Migration: legacy server-id selection → resolve to country code
        val legacyId = prefs.getString(KEY_SELECTED_LEGACY, null) ?: return null
        // Migration only happens while the legacy id is still in the current list. Otherwise the
        // legacy key is kept, so a later call after a refresh can still resolve it.
        val resolved = servers.find { it.id == legacyId }?.countryCode
        if (resolved != null) {
            prefs.edit()
                .putString(KEY_SELECTED_COUNTRY, resolved)
                .remove(KEY_SELECTED_LEGACY)
                .apply()
            Log.i(TAG, "Migrated selection: $legacyId → countryCode=$resolved")
        }
        return resolved
    }

    fun getSelected(context: Context): GeoServer {
        val country = readSelectedCountry(context)
        if (country != null) {
            val picked = pickServerForCountry(country)
            if (picked != null) return picked
        }
        // With no saved country, or a country no longer listed, this picks the first available
        // server, or else the first server.
        return servers.find { it.available } ?: servers.first()
    }

    fun getSelectedCountry(context: Context): String? = readSelectedCountry(context)

    /**
     * Removing the legacy key stops readSelectedCountry from migrating over an explicit choice.
     */
    fun setSelectedCountry(context: Context, countryCode: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SELECTED_COUNTRY, countryCode)
            .remove(KEY_SELECTED_LEGACY)
            .apply()
        Log.i(TAG, "Selected country: $countryCode")
        selectedCountryFlow.tryEmit(countryCode)
    }

    fun clearSelectedCountry(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_SELECTED_COUNTRY)
            .remove(KEY_SELECTED_LEGACY)
            .apply()
        Log.i(TAG, "Cleared country selection — Авто mode")
    }

    /**
     * One representative server per country for UI rendering,
     * preferring available servers, then primary ones.
     */
    fun getCountriesForUi(): List<GeoServer> =
        servers.groupBy { it.countryCode }.values.map { group ->
            group.sortedWith(
                compareByDescending<GeoServer> { it.available }
                    .thenByDescending { it.isPrimary }
            ).first()
        }

    /** Localized country name for chip/UI label by ISO 3166-1 alpha-2 code.
     *  Falls back to countryCode itself if no resource is defined. */
    fun getLocalizedCountry(context: Context, countryCode: String): String {
        // Codes are matched case-insensitively, but the fallback label returns the code as given.
        val resId = when (countryCode.uppercase()) {
            "PL" -> R.string.country_pl
            "FI" -> R.string.country_fi
            "NL" -> R.string.country_nl
            "DE" -> R.string.country_de
            else -> 0
        }
        return if (resId != 0) context.getString(resId) else countryCode
    }

    /**
     * This returns a copy, so callers cannot change the live list.
     */
    fun getServers(): List<GeoServer> = servers.toList()

    /** Parse the backend nodes response into servers without IPs.
     *  Format: {nodes: [{id, country, country_name, city, flag, available, protocols, ...}]} */
    internal fun parseNodes(json: String): List<GeoServer> {
        // Gson fills Kotlin non-null fields with null when keys are missing, so a body without
        // "nodes" throws at map below. parseAndUpdate catches that and keeps the current list.
        val resp = Gson().fromJson(json, NodesResponse::class.java)
        return resp.nodes.map { n ->
            GeoServer(
                id = n.id,
                ip = "",
                country = n.countryName,
                countryCode = n.country,
                city = n.city,
                flag = n.flag,
                available = n.available,
                protocols = n.protocols,
                realityPort = n.realityPort,
                residentialStatus = n.residentialStatus,
            )
        }
    }

    internal data class NodesResponse(
        val nodes: List<NodeEntry>,
    )

    internal data class NodeEntry(
        val id: String,
        val country: String,
        @SerializedName("country_name") val countryName: String,
        val city: String,
        val flag: String,
        val available: Boolean,
        val protocols: List<String>,
        @SerializedName("latency_ms") val latencyMs: Int = 0,
        @SerializedName("reality_port") val realityPort: Int? = null,
        @SerializedName("residential_status") val residentialStatus: String? = null,
    )
}
