// The start: runs the program in its host (Robolectric) as Android would — StelsApp created from the
// manifest, MainActivity launched and routed — with the backend stand-in on 127.0.0.1, every address
// setting pointed at it and the device's AndroidKeyStore stood in; prints what the routed screen shows.
// Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package stubs.host

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dns.DnsConfig
import com.fendanex.core.bootstrap.DnsBootstrapChannel
import com.fendanex.core.bootstrap.GistBootstrapChannel
import com.fendanex.core.bootstrap.ServerlessBootstrapChannel
import com.fendanex.ui.MainActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class Start {
    companion object {
        private lateinit var backend: StubBackend

        @JvmStatic
        @BeforeClass
        fun host() {
            FakeAndroidKeyStore.install()
            backend = StubBackend.start(0)
            // Read by ApiClient when StelsApp first touches it.
            System.setProperty("fendanex.api.baseUrl", backend.baseUrl())
        }
    }

    @Test
    fun run() {
        val local = backend.baseUrl()
        DnsBootstrapChannel.DOH_CLOUDFLARE = local + "dns-query"
        DnsBootstrapChannel.DOH_GOOGLE = local + "dns-query"
        GistBootstrapChannel.URL = local + "bootstrap.json"
        ServerlessBootstrapChannel.URL = local + "bundle"
        DnsConfig.dohHosts = listOf(local + "dns-query")
        DnsConfig.bootstrapHosts = listOf("127.0.0.1")

        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { routed ->
            val cls = Class.forName(routed.component!!.className).asSubclass(Activity::class.java)
            screen = Robolectric.buildActivity(cls, routed).setup().get()
            ShadowLooper.idleMainLooper()
        }
        println("screen: ${screen.javaClass.simpleName}")
        printTexts(screen.window.decorView)
        backend.close()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
