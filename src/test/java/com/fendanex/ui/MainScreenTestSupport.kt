package com.fendanex.ui

import android.content.Context
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Shared steps of the main-screen tests: log-in and waiting. */
object MainScreenTestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Logs in through AuthManager with a code the stand-in has seeded. */
    fun logIn(code: String = "1234567812345678") {
        // DeviceManager's in-memory token outlives the test's application: dropped, so that
        // isRegistered waits for this test's own registration.
        DeviceManager.fullReset(context)
        val result = runBlocking { AuthManager.loginWithAccountId(context, code) }
        assertTrue("login failed: $result", result is AuthManager.CodeLoginResult.Success)
    }

    /** Idles the main looper until [condition] holds, for at most [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        if (!TestHost.waitFor(timeoutMs, condition)) throw AssertionError("condition not met in ${timeoutMs} ms")
        ShadowLooper.idleMainLooper()
    }
}
