/*
 * Checks under Robolectric that a forced update offered by the local backend opens the update
 * dialog on the settings screen, and that a downloaded APK failing the SHA-256 check is refused.
 * setUp edits the backend's seed before starting it and points ApiClient at it. serveDownload
 * swaps in a download client that answers inside the JVM. waitFor polls each condition while
 * draining the main looper, so work posted by the activity can run.
 */
package app.update

import android.view.View
import android.widget.TextView
import com.fendanex.R
import com.fendanex.data.api.ApiClient
import com.fendanex.ui.SettingsActivity
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.backend.StubBackend
import stubs.host.FakeAndroidKeyStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {

    /**
     * Created fresh in each setUp and closed in tearDown, so no test sees another's server.
     */
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        // Paired with uninstall in tearDown, which runs after the backend has been closed.
        FakeAndroidKeyStore.install()
        // The stand-in, seeded with a forced update newer than this build and a pinned APK hash.
        val seed = StubBackend::class.java.getResourceAsStream("/stubs/backend/seed.json")!!
            .reader().use { JsonParser.parseReader(it).asJsonObject }
        seed.getAsJsonObject("client_version").apply {
            // This version code also names the cached file, which is why the last assertions look
            // for acme-10000016.apk.
            addProperty("latest_version_code", 10000016)
            addProperty("latest_version_name", "1.0.0-rc.16")
            // With force_update set, the dialog shows the update_force_title string that the test
            // waits for.
            addProperty("force_update", true)
            addProperty("download_url", "https://dl.acme.example/fendanex.apk")
            addProperty("apk_sha256", "00".repeat(32))
        }
        backend = StubBackend(seed, 0)
        // Every ApiClient call in the test now goes to this backend, including the version check
        // the activity makes.
        ApiClient.baseUrl = backend.baseUrl()
    }

    @After
    fun tearDown() {
        backend.close()
        FakeAndroidKeyStore.uninstall()
    }

    /** The download client answers every request with [apk] itself: no traffic leaves the JVM. */
    private fun serveDownload(apk: ByteArray) {
        // The interceptor never calls chain.proceed, so each request gets a 200 response whose
        // body is exactly the given bytes, whatever the URL.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(apk.toResponseBody()).build()
        }.build()
        // A Kotlin lazy property keeps its delegate in a static field named after the property.
        // Writing the delegate's cached _value makes later reads of downloadClient return this
        // client, and the real one is never built.
        val lazy = Strings::class.java.getDeclaredField("downloadClient\$delegate").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, client)
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Gives a 5 s budget in real time. The condition is checked once before the loop, so a
        // condition that already holds costs no sleep.
        val end = System.currentTimeMillis() + 5000
        var met = cond()
        while (!met && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
            met = cond()
        }
        // The description names the condition that never held in the failure message.
        assertTrue(what, met)
    }

    @Test
    fun `newer version shows the update dialog and a SHA-256 mismatch refuses the install`() {
        // These bytes are served in place of the published APK, so their SHA-256 cannot pass the
        // check against the pinned apk_sha256.
        serveDownload("not the published apk".toByteArray())
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val title = a.getString(R.string.update_force_title)
        waitFor("update dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text_title)?.text == title }

        // The positive button starts the download of download_url, which the interceptor answers.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.update_download_failed) }
        // No activity was started, so no installer was launched for the refused file.
        assertNull(shadowOf(a).nextStartedActivity)
        // Neither the final file nor its .tmp partial may be left in the cache after the hash
        // check fails.
        assertFalse(File(a.cacheDir, "updates/acme-10000016.apk").exists())
        assertFalse(File(a.cacheDir, "updates/acme-10000016.apk.tmp").exists())
    }
}
