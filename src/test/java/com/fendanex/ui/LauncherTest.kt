/*
 * Checks how MainActivity routes at launch depending on the stored auth token, running under
 * Robolectric against a stub backend from TestHost. Every test begins and ends with the token
 * cleared, so no stored token carries from one test to the next.
 */
package com.fendanex.ui

import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.fendanex.data.api.AuthManager
import com.fendanex.testing.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private lateinit var backend: StubBackend
    /**
     * A getter rather than a stored value, because each test runs under a fresh Robolectric
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        backend = TestHost.backend()
        AuthManager.clearToken(app)
    }

    @After fun tearDown() {
        AuthManager.clearToken(app)
        backend.close()
    }

    /**
     * Builds a three-part token from base64url parts with no padding or line breaks, a payload
     * naming the subject and expiring 3600 s after now, and a fixed third part.
     */
    private fun jwt(subject: String): String {
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val exp = System.currentTimeMillis() / 1000 + 3600
        return part("""{"alg":"HS256"}""") + "." + part("""{"sub":"$subject","exp":$exp}""") + ".c2ln"
    }

    private fun deepLink(access: String, refresh: String) = Intent(Intent.ACTION_VIEW,
        Uri.parse("https://vpnapp.example/auth?access=$access&refresh=$refresh"))

    /** A2: with no token the launcher routes to the welcome screen. */
    @Test fun `no token routes the launcher to the welcome screen`() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no token, the launcher starts the welcome screen and finishes itself.
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    /** A3: a deep link's token pair is stored and the main screen stays; a second one is refused while the session lives. */
    @Test fun `an auth deep link stores its token pair once`() {
        val first = jwt("first")
        val main = Robolectric.buildActivity(MainActivity::class.java, deepLink(first, jwt("r1"))).setup().get()
        assertEquals(first, AuthManager.getAccessToken(app))
        // The first pair was taken from the launch intent, and the activity stays open.
        assertTrue(!main.isFinishing)

        // A second pair handed to the running activity leaves the first access token in place.
        main.handleAuthDeepLink(deepLink(jwt("second"), jwt("r2")))
        assertEquals(first, AuthManager.getAccessToken(app))
    }
}
