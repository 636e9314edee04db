package com.fendanex.core.water

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-process native config overrides, one per engine namespace ("xray", "ralsavo"). The poller
 * publishes a verified config here; the config builders deep-merge it over their base config.
 */
object NativeConfigOverrideRegistry {

    data class Override(val id: String, val version: Int, val configJson: JsonObject)

    private val overrides = ConcurrentHashMap<String, Override>()

    fun find(namespace: String): Override? = overrides[namespace]

    /** Parses [configText] as a JSON object; returns false (and keeps the old one) when it isn't. */
    fun publish(id: String, namespace: String, configText: String, version: Int): Boolean {
        val json = try {
            JsonParser.parseString(configText).asJsonObject
        } catch (e: Exception) {
            Log.w("NativeConfigOverride", "$id v$version is not a JSON object: ${e.message}")
            return false
        }
        overrides[namespace] = Override(id, version, json)
        return true
    }

    fun clear(namespace: String) {
        overrides.remove(namespace)
    }
}
