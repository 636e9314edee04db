/*
 * Parses a three-line subscription, expects the malformed middle line to be dropped, and builds
 * engine JSON from each remaining config. Each JSON is then checked through its outbound tagged
 * proxy.
 */
package app.ralsavo

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareLinkConfigTest {

    /**
     * trimIndent removes the shared indentation so that each line is a link. The second line's id
     * is not a UUID, so the parser should skip it, leaving two configs in order.
     */
    private val subscription = """
        vless://6f1c2a3b-4d5e-4f60-8a9b-0c1d2e3f4a5b@vl.example.org:8443?security=tls&type=ws&sni=cdn.example.org&path=%2Fws#Frankfurt
        vless://not-a-uuid@bad.example.org:443?security=tls
        hy2://s3cret@hy.example.org:9443?sni=hy.example.org&insecure=1&obfs-password=obfuscation#Helsinki
    """.trimIndent()

    /**
     * Returns the first outbound whose tag is proxy; first throws if there is none.
     */
    private fun proxy(json: String): JsonObject = JsonParser.parseString(json).asJsonObject
        .getAsJsonArray("outbounds").map { it.asJsonObject }.first { it.get("tag").asString == "proxy" }

    @Test
    fun `share links become engine JSON and a malformed line is skipped`() {
        val configs = UriParser.parseSubscription(subscription)
        assertEquals(listOf("vless-ws-cdn", "hysteria2"), configs.map { it.protocol })

        // Config 0 is the VLESS link, built by XrayConfigBuilder; its host and port appear in the
        // first vnext entry.
        val vless = proxy(XrayConfigBuilder.buildConfigJson(configs[0]))
        val server = vless.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject
        assertEquals("vl.example.org", server.get("address").asString)
        assertEquals(8443, server.get("port").asInt)
        val stream = vless.getAsJsonObject("streamSettings")
        assertEquals("tls", stream.get("security").asString)
        assertEquals("ws", stream.get("network").asString)
        // The %2F in the link's path parameter decodes to a slash.
        assertEquals("/ws", stream.getAsJsonObject("wsSettings").get("path").asString)

        // Config 1 is built by RalsaVoConfigBuilder; the link's obfs-password parameter should
        // appear as obfs.password.
        val hy2 = proxy(RalsaVoConfigBuilder.build(configs[1], 1400))
        assertEquals("hysteria2", hy2.get("type").asString)
        assertEquals("hy.example.org", hy2.get("server").asString)
        assertEquals(9443, hy2.get("server_port").asInt)
        assertEquals("s3cret", hy2.get("password").asString)
        assertEquals("obfuscation", hy2.getAsJsonObject("obfs").get("password").asString)
    }
}
