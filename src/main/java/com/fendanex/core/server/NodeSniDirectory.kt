package com.fendanex.core.server

import logging.ErrorLogger
import android.content.Context
import android.util.Log
import com.fendanex.data.model.ServerConfig

/**
 * On-device справочник nodeId → SNI, хранится в SharedPreferences.
 *
 * Ключ — "bare id" ноды (vpn-<tag>-<n>), см. [bareNodeId].
 */
object NodeSniDirectory {

    private const val TAG = "NodeSniDirectory"
    private const val PREFS = "fendanex_node_sni"
    /**
     * Allows digits and uppercase in the tag, unlike the country regex. Ids without a match are
     * kept whole as keys.
     */
    private val NODE_ID = Regex("""\bvpn-[a-zA-Z0-9]+-\d+\b""")

    fun bareNodeId(serverId: String): String =
        NODE_ID.find(serverId)?.value ?: serverId

    /**
     * Запоминает пары node→sni из переданных конфигов. Пишет только
     * непустые sni.
     */
    fun remember(context: Context, configs: List<ServerConfig>) {
        if (configs.isEmpty()) return
        // Сначала VLESS-профили, чтобы на одной ноде выигрывал их sni;
        // внутри протокола действует first-wins (putIfAbsent).
        val preferred = configs.sortedBy { if (it.protocol.startsWith("vless", ignoreCase = true)) 0 else 1 }
        val snapshot = LinkedHashMap<String, String>()
        for (config in preferred) {
            val sni = config.sni?.trim()
            if (sni.isNullOrEmpty()) continue
            snapshot.putIfAbsent(bareNodeId(config.serverId), sni)
        }
        // With no usable sni nothing is written, and existing entries stay.
        if (snapshot.isEmpty()) return
        // Пишем только эти пары (upsert); остальные записи не трогаем.
        runCatching {
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            snapshot.forEach { (nodeId, sni) -> editor.putString(nodeId, sni) }
            // apply() writes to disk asynchronously, so disk write errors are not reported to
            // onFailure.
            editor.apply()
            Log.i(TAG, "запомнено имён: ${snapshot.size} (${snapshot.keys.joinToString()})")
        }.onFailure {
            ErrorLogger.log("не удалось сохранить: ", it.message, TAG)
        }
    }

    /**
     * SNI ноды; null — нет непустой записи для этого nodeId или чтение
     * не удалось.
     */
    fun sniFor(context: Context, nodeId: String): String? {
        // The key is normalized the same way as in remember, so a full serverId finds the same
        // entry.
        return runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(bareNodeId(nodeId), null)
                ?.takeIf { it.isNotBlank() }
        }.onFailure {
            ErrorLogger.log("не удалось прочитать: ", it.message, TAG)
        }.getOrNull()
    }
}
