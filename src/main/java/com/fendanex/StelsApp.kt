package com.fendanex

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.fendanex.core.diagnostics.NativeCrashHook
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.impulse.PackageInstallReceiver
import com.fendanex.core.pq.PqEnvHelper
import com.fendanex.core.telemetry.ConsentManager
import com.fendanex.core.telemetry.CrashReporter
import com.fendanex.core.telemetry.NodeProbeWorker
import com.fendanex.core.telemetry.SensorCollector
import com.fendanex.core.water.TransportModulePoller
import com.fendanex.core.water.WaterTrustAnchor
import com.fendanex.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.garvelix.CaptivePortalGuard
import app.garvelix.NetworkHandoverGuard
import app.garvelix.WifiAutoConnector
import platform.AppLifecycleObserver
import platform.ReceiverCompat
import kotlinx.coroutines.SupervisorJob
import java.io.File

class StelsApp : Application(), androidx.work.Configuration.Provider {

    /** WorkManager starts on demand with its default configuration. */
    override fun getWorkManagerConfiguration(): androidx.work.Configuration =
        androidx.work.Configuration.Builder().build()


    /**
     * Process-wide coroutine scope, created once per Application instance.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()

        // Identity line for logcat: build id, sha, version and the current process id.
        Log.w(
            "StelsApp",
            "BUILD-IDENTITY id=8008f343+release " +
                "sha=8008f343 version=1.0.0-rc.15 " +
                "debug=false process=${android.os.Process.myPid()}"
        )

        // Set up the PQ environment before the rest of start-up runs.
        PqEnvHelper.activate()

        // Start telemetry collection only for users who have opted in.
        val consentPrefs = getSharedPreferences("fendanex_consent", MODE_PRIVATE)
        // Telemetry and crash consent are both read from the same fendanex_consent prefs.
        if (ConsentManager.isTelemetryEnabled(consentPrefs)) {
            SensorCollector.init(this)
        }

        // Crash reporting has its own consent, independent of telemetry.
        val crashReportingEnabled = ConsentManager.isCrashReportingEnabled(consentPrefs)
        if (crashReportingEnabled) {
            CrashReporter.init(this)
        }

        // Install the native crash hook; stored tombstones are only uploaded with crash-reporting consent.
        NativeCrashHook.install(this)
        if (crashReportingEnabled) {
            NativeCrashHook.scanAndUpload(this)
        }

        ApiClient.refresh(this)

        WaterTrustAnchor.publicKeyBytes(this)

        // Check that this build's signing key matches the pinned trust anchors.
        WaterTrustAnchor.assertSigningBinding(this)

        // Application.getProcessName needs API 28; older releases read the first NUL-terminated
        // token of /proc/self/cmdline.
        val currentProcess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // A read failure yields null, which never equals packageName, so the main-process-only
            // steps below are skipped.
            try { File("/proc/self/cmdline").readText().substringBefore('\u0000') } catch (_: Exception) { null }
        }
        // Secondary processes stop here, so the engine, pollers, network callbacks and receiver
        // exist only in the main process.
        if (currentProcess != packageName) return

        ProtocolCoordinator.adoptRunningEngine(this)
        TransportModulePoller.schedule(this)

        // Multi-Hop removed — clear the legacy opt-in key defensively for users who had it set.
        getSharedPreferences("fendanex_consent", MODE_PRIVATE)
            .edit().remove("multihop_enabled").apply()

        NodeProbeWorker.start(this)

        // Captive-portal guard on the default network, registered once per process.
        if (!CaptivePortalGuard.registered) {
            // Double-checked under the object's lock; the flag is only set after registration
            // succeeds, so a failed attempt leaves it false.
            synchronized(CaptivePortalGuard.INSTANCE) {
                if (!CaptivePortalGuard.registered) {
                    // Set before registering, because the default-network callback can fire as
                    // soon as it is registered.
                    CaptivePortalGuard.appContext = applicationContext
                    // A failed cast or missing service yields null, and the guard is then skipped
                    // with a warning.
                    val connectivity = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    if (connectivity == null) {
                        Log.w("CaptivePortalGuard", "ConnectivityManager unavailable \u2014 captive portal handling disabled")
                    } else {
                        try {
                            connectivity.registerDefaultNetworkCallback(CaptivePortalGuard.callback)
                            CaptivePortalGuard.registered = true
                            Log.i("CaptivePortalGuard", "captive-portal guard registered on default network")
                        } catch (t: Throwable) {
                            Log.w("CaptivePortalGuard", "registerDefaultNetworkCallback failed: ${t.message}")
                        }
                    }
                }
            }
        }

        // Network handover guard on the default network, registered once per process.
        if (!NetworkHandoverGuard.registered) {
            // Same once-per-process pattern; a missing ConnectivityManager skips this guard
            // silently.
            synchronized(NetworkHandoverGuard.INSTANCE) {
                if (!NetworkHandoverGuard.registered) {
                    val connectivity = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    if (connectivity != null) {
                        try {
                            connectivity.registerDefaultNetworkCallback(NetworkHandoverGuard.callback)
                            NetworkHandoverGuard.registered = true
                            Log.i("NetworkHandoverGuard", "network handover guard registered")
                        } catch (t: Throwable) {
                            Log.w("NetworkHandoverGuard", "registerDefaultNetworkCallback failed: ${t.message}")
                        }
                    }
                }
            }
        }

        // Wi-Fi auto-connect guard on Wi-Fi networks, registered once per process.
        if (!WifiAutoConnector.registered) {
            synchronized(WifiAutoConnector.INSTANCE) {
                if (!WifiAutoConnector.registered) {
                    WifiAutoConnector.appContext = applicationContext
                    val connectivity = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    if (connectivity != null) {
                        // The request matches only Wi-Fi transports, so cellular and other
                        // networks never reach this callback.
                        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
                        try {
                            connectivity.registerNetworkCallback(request, WifiAutoConnector.callback)
                            WifiAutoConnector.registered = true
                            Log.i("WifiAutoConnect", "Wi-Fi auto-connect guard registered")
                        } catch (t: Throwable) {
                            Log.w("WifiAutoConnect", "registerNetworkCallback failed: ${t.message}")
                        }
                    }
                }
            }
        }

        // Listen for newly installed packages.
        val pkgFilter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
        // API 33 and newer go through ReceiverCompat; older releases use the plain
        // registerReceiver overload, with the lint warning suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerReceiver(this, PackageInstallReceiver(), pkgFilter)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(PackageInstallReceiver(), pkgFilter)
        }

        // Observe the process lifecycle.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver(this))
    }
}
