package com.fendanex.core.engine

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import com.fendanex.data.model.ConnectionState
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper
import java.io.FileOutputStream
import java.net.InetSocketAddress

/** The OS side of VpnService.Builder.establish(): a pipe stands for the TUN; the test holds the device end. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject lateinit var real: VpnService.Builder
    // The host JVM lacks InetAddress.parseNumericAddress, which these call: the OS takes the values as given.
    @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder = real
    @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder = real
    @Implementation fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (deny) return null
        val p = ParcelFileDescriptor.createPipe()
        device = p[1]
        val fd = p[0].fd
        // The host JVM's FileDescriptor has no owner id, which a real detachFd() reads.
        return object : ParcelFileDescriptor(p[0]) {
            override fun getFd() = fd
            override fun detachFd() = fd
        }
    }

    companion object {
        @Volatile var device: ParcelFileDescriptor? = null
        @Volatile var deny = false
        /** Packets the device sends into the TUN. */
        fun send(bytes: Int) = FileOutputStream(device!!.fileDescriptor).write(ByteArray(bytes))
    }
}

/** The host's part: services started and bound as the system would, a local generate_204 server. */
object EngineHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val served = mutableListOf<ServiceController<*>>()

    fun <T : BaseEngineVpnService> serve(cls: Class<T>): ServiceController<T> {
        // The host has loaded libbox.so (the Java stand-in needs no native part).
        if (cls.simpleName == "RalsaVoVpnService") cls.getDeclaredField("nativeLoaded").apply { isAccessible = true }.setBoolean(null, true)
        val sc = Robolectric.buildService(cls).create().also { served += it }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, cls), sc.get().onBind(Intent(app, cls)))
        return sc
    }

    /** Delivers the start intents the program sent to [sc]'s service class. */
    fun deliver(sc: ServiceController<out BaseEngineVpnService>) {
        var id = 1
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return
            if (i.component?.className == sc.get().javaClass.name && i.action != null) sc.withIntent(i).startCommand(0, id++)
        }
    }

    fun waitFor(ms: Long = 15_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }

    fun waitState(s: ConnectionState, ms: Long = 15_000) = waitFor(ms) { VpnSharedState.connectionState.value == s }

    /** 127.0.0.1 server answering 204 on every path; [alive] false makes it answer 503. */
    class Probe : AutoCloseable {
        @Volatile var alive = true
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(if (alive) 204 else 503, -1); ex.close() }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/generate_204"
        override fun close() = server.stop(0)
    }

    /** Fresh coordinator state for the next test (the object outlives a test in the sandbox). */
    fun reset() {
        // Engines served to an earlier test end with it, as they would with its process.
        served.forEach { it.destroy() }
        served.clear()
        // Loops a previous test armed (traffic poll, health, soft retry, watchdog) end with it.
        for (name in listOf("trafficJob", "healthJob", "softRetryJob", "watchdogJob", "pendingBindJob")) {
            (ProtocolCoordinator::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ProtocolCoordinator) as? kotlinx.coroutines.Job)?.cancel()
        }
        ProtocolCoordinator.appContext = null
        ProtocolCoordinator.releaseDisconnectGate()
        ProtocolCoordinator.activeChain = null
        VpnSharedState.chainProgress.value = null
        ProtocolCoordinator.activeServiceClass = null
        ProtocolCoordinator::class.java.getDeclaredField("boundConnection").apply { isAccessible = true }.set(ProtocolCoordinator, null)
        ProtocolCoordinator.applyState(ConnectionState.DISCONNECTED, true)
        EngineIpc.attach(null)
        VpnSharedState.lastErrorReason.value = null
        com.fendanex.data.api.DeviceStatusStore.clear(app)
        com.fendanex.data.api.DeviceManager.debugSetSlotDenied(app, false)
        ShadowTunBuilder.deny = false
    }
}
