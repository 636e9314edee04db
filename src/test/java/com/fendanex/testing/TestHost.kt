package com.fendanex.testing

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fendanex.data.api.ApiClient
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import stubs.host.FakeAndroidKeyStore

/** Starts the backend stand-in on 127.0.0.1, points the API client at it and stands in the key store. */
object TestHost {
    fun backend(): StubBackend = backend {}

    /** As [backend], with the seed edited first (e.g. a test's own ranking). */
    fun backend(editSeed: (JsonObject) -> Unit): StubBackend {
        workManager(RuntimeEnvironment.getApplication())
        FakeAndroidKeyStore.install()
        val backend = StubBackend(StubBackend.loadSeed().also(editSeed), 0)
        ApiClient.baseUrl = backend.baseUrl()
        return backend
    }

    /** Idles the main looper until [cond] holds, at most [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (cond()) return true
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return cond()
    }

    /** No call of the API client is under way: a response on its way lands before the test goes on. */
    fun apiIdle(): Boolean {
        val client = ApiClient::class.java.getDeclaredField("okHttp\$delegate").apply { isAccessible = true }
        return ((client.get(ApiClient) as Lazy<*>).value as OkHttpClient).dispatcher.runningCallsCount() == 0
    }

    /**
     * WorkManager for this test's application. Its statics outlive the application Robolectric makes
     * per test, so one bound to an earlier test's application is dropped and made again on demand.
     */
    fun workManager(ctx: Context): WorkManager {
        val wm = WorkManager.getInstance(ctx) as WorkManagerImpl
        if (wm.applicationContext === ctx.applicationContext) return wm
        resetWorkManager()
        return WorkManager.getInstance(ctx)
    }

    /** Forgets the process-wide WorkManager, so this test's application starts its own on demand. */
    fun resetWorkManager() {
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Enqueues [worker] once through WorkManager and waits for it to finish; returns its final state. */
    fun runWork(ctx: Context, worker: Class<out ListenableWorker>): WorkInfo.State? {
        val request = OneTimeWorkRequest.Builder(worker).build()
        val wm = workManager(ctx)
        wm.enqueue(request)
        waitFor(10_000) { wm.getWorkInfoById(request.id).get()?.state?.isFinished == true }
        return wm.getWorkInfoById(request.id).get()?.state
    }
}
