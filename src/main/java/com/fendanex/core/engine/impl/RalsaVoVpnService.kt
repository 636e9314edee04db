package com.fendanex.core.engine.impl

import network.ConnectivityHolder
import network.NetworkListener
import network.NetworkMonitor
import network.StopRequest
import app.ralsavo.RalsaVoConfigBuilder
import storage.StoragePaths
import warm.PatchedWarmTunController
import warm.NoopWarmTunController
import app.tunnel.TunnelManager
import app.tunnel.WarmEngine
import warm.WarmTunController
import com.fendanex.core.engine.BaseEngineVpnService
import com.fendanex.core.engine.ConfigDiskCache
import com.fendanex.core.telemetry.detectNetworkType
import com.fendanex.core.telemetry.tunMtuForNetwork
import com.fendanex.data.model.ServerConfig
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import android.app.Service
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Bookkeeping time budget in milliseconds. */
private const val WARM_BOOKKEEPING_BUDGET_MS = 500L

/**
 * Sing-box VPN engine hosted in the :ralsavo process.
 *
 * libbox' `openTun` returns the fd staged by [startEngine], and
 * [protect] is the `VpnService.protect(Int)` inherited from the parent.
 */
class RalsaVoVpnService : BaseEngineVpnService() {

    companion object {
        private const val NATIVE_LIBNAME = "box"
        @Volatile private var libboxInitialized = false
        @Volatile private var nativeLoaded = false

        init {
            try {
                System.loadLibrary(NATIVE_LIBNAME)
                nativeLoaded = true
                android.util.Log.i("RalsaVoVpnService", "loaded libbox.so in :ralsavo process")
            } catch (t: UnsatisfiedLinkError) {
                android.util.Log.e("RalsaVoVpnService", "System.loadLibrary(\"box\") failed: ${t.message}", t)
            }
        }
    }

    private val tag: String = "RalsaVoVpnService"
    override fun getTag(): String = tag

    @Volatile
    private var commandServer: CommandServer? = null

    /**
     * CommandClient subscribed to the status stream for live upload/download
     * totals. Library pushes each status snapshot via [writeStatus] below;
     * we pin the latest pair to atomics for zero-alloc polled reads from
     * [queryEngineStats]. Null while the sing-box server is not
     * running (subscription is torn down in [stopEngine]).
     */
    @Volatile
    private var commandClient: CommandClient? = null

    /** CommandClient subscribed to the group stream for urltest readback. */
    @Volatile
    private var groupCommandClient: CommandClient? = null

    private val latestUplinkTotal = AtomicLong(0L)
    private val latestDownlinkTotal = AtomicLong(0L)

    @Volatile
    private var running = false

    /**
     * Live urltest round-trip delay (ms) of the group member being probed, as
     * last written by the sing-box core for [probeMemberTag]. Written from the
     * CommandClient callback thread, read from [probeTunnelHealth]. 0 means
     * "no measurement yet".
     */
    private val latestUrlTestDelayMs = AtomicInteger(0)

    /**
     * Timestamp of the last urltest round-trip completion; [probeTunnelHealth]
     * waits for it to advance past the value seen before the urltest call.
     */
    private val latestUrlTestTimeMs = AtomicLong(0L)

    /** Outbound group the probe signal is read from (the urltest aggregator). */
    private val probeGroupTag = "auto"

    /** The concrete member tag to read back. */
    private val probeMemberTag = "proxy"

    /** Max wait for a urltest round-trip to complete. */
    private val probeWaitMs = 8_000L
    private val probePollMs = 200L

    private val commandHandler = object : CommandServerHandler {
        // libbox is told that system proxy support is unavailable and disabled.
        override fun getSystemProxyStatus(): SystemProxyStatus =
            SystemProxyStatus().apply { available = false; enabled = false }

        override fun serviceReload() {
            Log.i(tag, "commandHandler: serviceReload")
        }

        override fun serviceStop() {
            Log.w(tag, "commandHandler: serviceStop (libbox-initiated)")
            // Only running is cleared here. commandServer stays set, so engineIsRunning turns
            // false, and a later stopEngine still closes the server, the clients and the fd.
            running = false
            reportEngineFault("libbox serviceStop")
        }

        override fun triggerNativeCrash() {}
        override fun setSystemProxyEnabled(isEnabled: Boolean) {}
        override fun writeDebugMessage(message: String) {
            Log.d(tag, "libbox: $message")
        }

        override fun connectSSHAgent(): Int {
            // ssh-agent forwarding is not wired up. Returning -1 signals "no agent".
            return -1
        }
    }

    private val platformInterface = object : PlatformInterface {
        override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

        override fun autoDetectInterfaceControl(fd: Int) {
            try {
                // protect() keeps this socket's traffic out of the VPN tunnel. A false result is
                // only logged, and the socket is still used.
                if (!protect(fd)) {
                    Log.w(tag, "protect(fd=$fd) returned false")
                }
            } catch (t: Exception) {
                Log.w(tag, "protect(fd=$fd) threw: ${t.message}")
            }
        }

        // Returns the pre-staged tun fd without calling VpnService.Builder;
        // the same fd is returned on every call.
        override fun openTun(options: TunOptions): Int {
            // TunOptions is only logged here. The MTU actually in use comes from the JSON built
            // with tunMtuForNetwork.
            val fd = stagedTunFd.get()
            if (fd == -1) {
                Log.e(tag, "openTun: no fd staged — refusing")
                throw IllegalStateException("no tun fd staged")
            }
            Log.i(tag, "openTun: fd=$fd mtu=${options.mtu} autoRoute=${options.autoRoute}")
            return fd
        }

        override fun useProcFS(): Boolean {
            // /proc/net is only used before Android 10.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        }

        override fun findConnectionOwner(
            ipProtocol: Int,
            sourceAddress: String,
            sourcePort: Int,
            destinationAddress: String,
            destinationPort: Int,
        ): ConnectionOwner {
            throw UnsupportedOperationException("findConnectionOwner not implemented")
        }

        override fun getInterfaces(): NetworkInterfaceIterator {
            val connectivity = ConnectivityHolder.connectivityManager().allNetworks
            val networkInterfaces = NetworkInterface.getNetworkInterfaces().toList()
            val array = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
            // A network is reported only if it has both link properties and capabilities, and its
            // interface name matches a java.net.NetworkInterface. All others are skipped.
            for (network in connectivity) {
                val linkProperties = ConnectivityHolder.connectivityManager().getLinkProperties(network) ?: continue
                val networkCapabilities = ConnectivityHolder.connectivityManager().getNetworkCapabilities(network) ?: continue
                val iface = io.nekohasekai.libbox.NetworkInterface()
                iface.name = linkProperties.interfaceName
                val networkInterface = networkInterfaces.find { it.name == iface.name }
                if (networkInterface != null) {
                    iface.dnsServer = StringArray(linkProperties.dnsServers.mapNotNull { it.hostAddress }.iterator())
                    // libbox interface type: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
                    iface.type = when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                        else -> 3
                    }
                    iface.index = networkInterface.index
                    // If the MTU lookup fails, the interface is still added, with mtu left at its
                    // default.
                    runCatching { iface.mtu = networkInterface.mtu }
                        .onFailure { Log.e(tag, "failed to get mtu for interface ${iface.name}", it) }
                    iface.addresses = StringArray(networkInterface.interfaceAddresses.map { it.toPrefix() }.iterator())
                    var flags = 0
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        // Up and running are derived from the INTERNET capability, not from kernel
                        // interface flags.
                        flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                    }
                    if (networkInterface.isLoopback) {
                        flags = flags or OsConstants.IFF_LOOPBACK
                    }
                    if (networkInterface.isPointToPoint) {
                        flags = flags or OsConstants.IFF_POINTOPOINT
                    }
                    if (networkInterface.supportsMulticast()) {
                        flags = flags or OsConstants.IFF_MULTICAST
                    }
                    iface.flags = flags
                    // An interface is metered unless it has NOT_METERED. A network with no
                    // metering information therefore counts as metered.
                    iface.metered = !networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
                    )
                    array.add(iface)
                }
            }
            return InterfaceArray(array.iterator())
        }

        override fun underNetworkExtension(): Boolean = false

        override fun includeAllNetworks(): Boolean = false

        override fun clearDNSCache() {
            // No in-process DNS cache to flush.
        }

        override fun localDNSTransport(): LocalDNSTransport =
            NetworkMonitor.localDnsTransport

        override fun readWIFIState(): WIFIState? = null

        override fun lookupSFTPServer(): String = ""

        override fun lookupUser(username: String): PlatformUser {
            throw UnsupportedOperationException("lookupUser not supported")
        }

        override fun openShellSession(
            user: PlatformUser,
            command: String,
            environ: StringIterator,
            term: String,
            rows: Int,
            cols: Int,
        ): ShellSession {
            throw UnsupportedOperationException("platform shell not supported")
        }

        override fun readSystemSSHHostKey(): String = ""

        override fun sendNotification(notification: Notification) {
            Log.i(
                tag,
                "libbox notification: type=${notification.typeName} title=${notification.title} body=${notification.body}",
            )
        }

        override fun checkPlatformShell() {}

        override fun usePlatformShell(): Boolean = false

        override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            NetworkMonitor.listener = listener
            val network = NetworkMonitor.network
            if (network != null) {
                // Up to 10 attempts, 100 ms apart while the interface is not resolvable yet.
                repeat(10) {
                    val linkProperties = ConnectivityHolder.connectivityManager().getLinkProperties(network)
                    if (linkProperties == null) {
                        Thread.sleep(100)
                    } else {
                        val interfaceIndex = try {
                            NetworkInterface.getByName(linkProperties.interfaceName).index
                        } catch (e: Exception) {
                            Thread.sleep(100)
                            return@repeat
                        }
                        listener.updateDefaultInterface(linkProperties.interfaceName, interfaceIndex, false, false)
                    }
                }
                return
            }
            // With no default network, libbox receives an empty name and index -1.
            listener.updateDefaultInterface("", -1, false, false)
        }

        override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            NetworkMonitor.listener = null
        }

        override fun systemCertificates(): StringIterator = EmptyStringIterator

        // Tailscale is not used, so these return "no data" placeholders.
        override fun tailscaleHostname(): String = ""

        override fun registerMyInterface(name: String) {
            // Tailscale listener hook; unused. See tailscaleHostname.
        }

        override fun startNeighborMonitor(listener: NeighborUpdateListener) {}

        override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}
    }

    private val groupClientHandler = object : CommandClientHandler {
        override fun connected() {
            Log.i(tag, "CommandClient group stream connected")
        }

        override fun disconnected(message: String?) {
            Log.i(tag, "CommandClient group stream disconnected: $message")
        }

        override fun writeGroups(groups: OutboundGroupIterator) {
            // Match the `auto` group and pin the target member's live
            // delay/time into the atomics.
            while (groups.hasNext()) {
                val group = groups.next()
                // Every group is scanned. If several entries match, the last one seen wins.
                if (group.tag == probeGroupTag) {
                    val items = group.items
                    while (items.hasNext()) {
                        val item = items.next()
                        if (item.tag == probeMemberTag) {
                            val delay = item.urlTestDelay
                            val time = item.urlTestTime
                            Log.i(tag, "writeGroups DIAG: $probeGroupTag/$probeMemberTag delay=$delay time=$time")
                            // The delay is stored before the time, and probeTunnelHealth reads the
                            // time before the delay, so once it sees a newer time the delay it
                            // reads is at least as new as that time.
                            latestUrlTestDelayMs.set(delay)
                            latestUrlTestTimeMs.set(time)
                        }
                    }
                }
            }
        }

        override fun writeOutbounds(message: OutboundGroupItemIterator) {
            // Per-outbound probe results; match by item tag.
            while (message.hasNext()) {
                val item = message.next()
                // Results can also arrive through this per-outbound stream, and they update the
                // same atomics as writeGroups.
                if (item.tag == probeMemberTag) {
                    val delay = item.urlTestDelay
                    val time = item.urlTestTime
                    Log.i(tag, "writeOutbounds DIAG: ${item.tag} delay=$delay time=$time")
                    latestUrlTestDelayMs.set(delay)
                    latestUrlTestTimeMs.set(time)
                }
            }
        }

        override fun initializeClashMode(modes: StringIterator, currentMode: String) {}

        override fun updateClashMode(newMode: String) {}

        override fun clearLogs() {}

        override fun writeLogs(messages: LogIterator) {}

        override fun setDefaultLogLevel(level: Int) {}

        override fun writeConnectionEvents(events: ConnectionEvents) {}

        override fun writeStatus(message: StatusMessage) {}
    }

    private val statsClientHandler = object : CommandClientHandler {
        override fun connected() {
            Log.i(tag, "CommandClient stats stream connected")
        }

        override fun disconnected(message: String?) {
            Log.i(tag, "CommandClient stats stream disconnected: $message")
        }

        override fun writeStatus(message: StatusMessage) {
            // The two totals are written separately, so a reader may see uplink and downlink from
            // different status snapshots.
            latestUplinkTotal.set(message.uplinkTotal)
            latestDownlinkTotal.set(message.downlinkTotal)
        }

        override fun writeLogs(messages: LogIterator) {}

        override fun writeConnectionEvents(events: ConnectionEvents) {}

        override fun setDefaultLogLevel(level: Int) {}

        override fun clearLogs() {}

        override fun writeOutbounds(message: OutboundGroupItemIterator) {}

        override fun initializeClashMode(modes: StringIterator, currentMode: String) {}

        override fun updateClashMode(newMode: String) {}

        override fun writeGroups(groups: OutboundGroupIterator) {}
    }

    private fun InterfaceAddress.toPrefix(): String =
        if (address is Inet6Address) {
            // Rebuilding the address from its raw bytes drops any scope id, so "fe80::1%wlan0"
            // with prefix 64 becomes "fe80::1/64".
            InetAddress.getByAddress(address.address).hostAddress + "/" + networkPrefixLength
        } else {
            address.hostAddress + "/" + networkPrefixLength
        }

    class InterfaceArray(private val iterator: Iterator<io.nekohasekai.libbox.NetworkInterface>) :
        NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    class StringArray(private val iterator: Iterator<String>) : StringIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun len(): Int = 0
        override fun next(): String = iterator.next()
    }

    /**
     * One-time libbox setup for this process. Requires the native library to
     * have been loaded by the companion initializer.
     */
    @Synchronized
    private fun ensureLibboxInitialized() {
        // libboxInitialized lives in the companion, so setup runs once per process, not once per
        // service instance.
        if (libboxInitialized) return
        // Throws IllegalStateException, which reaches the caller of startEngine because this call
        // sits outside any try.
        if (!nativeLoaded) error("libbox.so not loaded — :ralsavo engine unavailable")
        val basePath = filesDir.absolutePath
        val tempPath = cacheDir.absolutePath
        // Dedicated working directory for libbox.
        val workingPath = StoragePaths.libboxDir(filesDir).apply { mkdirs() }.absolutePath
        val setup = SetupOptions().apply {
            setBasePath(basePath)
            setTempPath(tempPath)
            setWorkingPath(workingPath)
            debug = true
            fixAndroidStack = true
            logMaxLines = 1000
            crashReportSource = "stels-ralsavo"
        }
        Libbox.setup(setup)
        try {
            Libbox.prepareCrashSignalHandlers()
        } catch (t: Throwable) {
            Log.w(tag, "prepareCrashSignalHandlers failed: ${t.message}")
        }
        // The flag is set only after Libbox.setup returns. If setup throws, the next start tries
        // the setup again.
        libboxInitialized = true
        Log.i(tag, "Libbox.setup ok (basePath=$basePath, version=${Libbox.version()})")
    }

    /**
     * The fd that libbox' `openTun` hands out while [startEngine] is
     * starting the service; -1 (sentinel) when nothing is staged.
     */
    private val stagedTunFd: AtomicInteger = AtomicInteger(-1)

    /**
     * Tracks the TUN fd :ralsavo currently owns (detached from the pfd passed
     * to [startEngine]). Released by [releaseOwnedTunFd]; must be closed
     * exactly once per successful set() to avoid fd leaks.
     */
    private val ownedTunFd = AtomicInteger(-1)

    /**
     * Close the currently-owned TUN fd if any.
     */
    private fun releaseOwnedTunFd() {
        // getAndSet(-1) lets only one caller get the fd. Repeated or concurrent releases see -1
        // and do nothing, so the fd is closed at most once.
        val fd = ownedTunFd.getAndSet(-1)
        if (fd >= 0) {
            try {
                // adoptFd wraps the raw int in a ParcelFileDescriptor so that close() closes the
                // underlying descriptor.
                ParcelFileDescriptor.adoptFd(fd).close()
                Log.i(tag, "tun fd=$fd closed")
            } catch (t: Throwable) {
                Log.w(tag, "tun fd=$fd close threw: ${t.message}")
            }
        }
    }

    override suspend fun startEngine(config: ServerConfig, tunPfd: ParcelFileDescriptor): Boolean {
        // Populate the connectivity holder from the Service's own context in this process.
        if (ConnectivityHolder.context == null) {
            ConnectivityHolder.context = applicationContext
        }
        ensureLibboxInitialized()

        try {
            NetworkMonitor.start()
        } catch (t: Throwable) {
            Log.e(tag, "DefaultNetworkMonitor.start failed: ${t.message}", t)
            return false
        }

        // SSH refuse-arm: do not arm ssh-tunnel without secure storage.
        if (config.protocol == "ssh-tunnel" &&
            !ConfigDiskCache.isSecureStorageAvailable(this)
        ) {
            Log.e(tag, "SSH refuse-arm: secure storage (ESP) unavailable — not arming ssh-tunnel. Falling to next arm.")
            return false
        }

        // Build sing-box config JSON on-device from ServerConfig, with the
        // TUN MTU chosen for the current network type.
        val ralsavoJson = try {
            val networkType = detectNetworkType(this)
            val tunMtu = tunMtuForNetwork(networkType)
            RalsaVoConfigBuilder.build(config, mtu = tunMtu)
        } catch (e: Exception) {
            Log.e(tag, "RalsaVoConfigBuilder.build failed (protocol=${config.protocol}): ${e.message}", e)
            return false
        }
        Log.i(tag, "sing-box config built: ${ralsavoJson.length} chars")

        // detachFd() removes the fd from the pfd's ownership, so closing or
        // collecting the pfd does NOT close it; it is closed by
        // releaseOwnedTunFd().
        val detachedFd = tunPfd.detachFd()
        // Both atomics take the same detached fd. ownedTunFd keeps it for closing and for
        // warmTunRawFd; stagedTunFd only serves openTun during this start.
        ownedTunFd.set(detachedFd)
        stagedTunFd.set(detachedFd)

        try {
            val server = CommandServer(commandHandler, platformInterface)
            server.start()
            server.startOrReloadService(ralsavoJson, OverrideOptions())
            commandServer = server
            running = true
            warmBookkeeping("markStarted") { warmEngineLazy().stop() }
            Log.i(tag, "sing-box startOrReloadService ok (fd=$detachedFd)")
            // Reset before subscribing so the new tunnel's counters start at zero.
            latestUplinkTotal.set(0L)
            latestDownlinkTotal.set(0L)
            try {
                val clientOptions = CommandClientOptions().apply {
                    // Status stream only.
                    addCommand(1)
                    // 1_000_000_000 ns is one status push per second.
                    statusInterval = 1_000_000_000L // 1 second in nanoseconds
                }
                val client = Libbox.newCommandClient(statsClientHandler, clientOptions)
                client.connect()
                commandClient = client
                Log.i(tag, "CommandClient subscribed to Libbox.CommandStatus (1 Hz)")
            } catch (t: Throwable) {
                // Stats subscription is advisory — the tunnel works without it.
                Log.w(tag, "CommandClient init failed (stats unavailable, queryEngineStats will return 0): ${t.message}")
                // A stats client failure does not fail the start. queryEngineStats then keeps
                // returning the zeros set above.
                commandClient = null
            }
            // Second CommandClient — group/urltest readback for probeTunnelHealth.
            latestUrlTestDelayMs.set(0)
            latestUrlTestTimeMs.set(0L)
            try {
                val groupOptions = CommandClientOptions().apply {
                    addCommand(2)
                    addCommand(5)
                    statusInterval = 1_000_000_000L
                }
                val groupClient = Libbox.newCommandClient(groupClientHandler, groupOptions)
                groupClient.connect()
                groupCommandClient = groupClient
                Log.i(tag, "CommandClient subscribed to Libbox.CommandGroup (urltest readback)")
            } catch (t: Throwable) {
                Log.w(tag, "group CommandClient init failed — probeTunnelHealth degrades to byte-delta: ${t.message}")
                // Without the group client, probeTunnelHealth returns 0 right away.
                groupCommandClient = null
            }
            // Once start succeeds, later openTun calls find -1 and throw, so libbox cannot pick up
            // this fd again through openTun.
            stagedTunFd.set(-1) // clear marker after successful start
            return true
        } catch (t: Throwable) {
            try {
                Log.e(tag, "sing-box start failed: ${t::class.java.simpleName}: ${t.message}", t)
                // Cleanup runs in this order: clients first, then the service, then the server,
                // then the fd. Each step swallows its own exception so the later steps still run.
                try { commandClient?.disconnect() } catch (_: Throwable) {}
                commandClient = null
                try { groupCommandClient?.disconnect() } catch (_: Throwable) {}
                groupCommandClient = null
                try { commandServer?.closeService() } catch (_: Throwable) {}
                try { commandServer?.close() } catch (_: Throwable) {}
                commandServer = null
                running = false
                // After detachFd the pfd no longer closes this descriptor, so a failed start must
                // close it here or it stays open.
                releaseOwnedTunFd()
                return false
            } finally {
                // The finally also clears the staged fd on the failure path, even if the logging
                // or cleanup above throws.
                stagedTunFd.set(-1)
            }
        }
    }

    override fun stopEngine() {
        val server = commandServer
        // With no server, this still drops both clients, zeroes the atomics and releases the fd.
        // Calling stopEngine a second time therefore does no harm.
        if (server == null) {
            running = false
            // Defensive tear-down even when the server stopped out-of-band
            // (libbox serviceStop handler).
            try { commandClient?.disconnect() } catch (_: Throwable) {}
            commandClient = null
            try { groupCommandClient?.disconnect() } catch (_: Throwable) {}
            groupCommandClient = null
            latestUplinkTotal.set(0L)
            latestDownlinkTotal.set(0L)
            latestUrlTestDelayMs.set(0); latestUrlTestTimeMs.set(0L)
            releaseOwnedTunFd()
            warmBookkeeping("markStopped") { warmEngineLazy().reset() }
            return
        }
        // Tear down subscriptions first so pending push callbacks don't
        // touch commandServer mid-shutdown.
        try { commandClient?.disconnect() } catch (t: Throwable) {
            Log.w(tag, "CommandClient.disconnect threw: ${t.message}")
        }
        commandClient = null
        try { groupCommandClient?.disconnect() } catch (t: Throwable) {
            Log.w(tag, "group CommandClient.disconnect threw: ${t.message}")
        }
        groupCommandClient = null
        latestUplinkTotal.set(0L)
        latestDownlinkTotal.set(0L)
        latestUrlTestDelayMs.set(0); latestUrlTestTimeMs.set(0L)
        // The server reference and running are cleared before closeService, so engineIsRunning is
        // false and probeTunnelHealth returns -1 while the shutdown runs.
        commandServer = null
        running = false
        warmBookkeeping("markStopped") { warmEngineLazy().reset() }
        try {
            server.closeService()
        } catch (t: Throwable) {
            Log.w(tag, "closeService threw: ${t.message}")
        }
        try {
            server.close()
        } catch (t: Throwable) {
            Log.w(tag, "close threw: ${t.message}")
        }
        // The tun fd is closed after the server has been closed.
        releaseOwnedTunFd()
        try {
            // This pairs with NetworkMonitor.start in startEngine. runBlocking blocks the caller
            // until the request has been sent.
            runBlocking { NetworkListener.send(StopRequest()) }
        } catch (t: Throwable) {
            Log.w(tag, "DefaultNetworkMonitor.stop threw: ${t.message}")
        }
        Log.i(tag, "sing-box stopped")
    }

    /**
     * Runs warm-engine bookkeeping with a 500 ms budget; failures and
     * timeouts are logged, never thrown.
     */
    @Synchronized
    private fun warmBookkeeping(what: String, block: suspend () -> Unit) {
        try {
            runBlocking {
                withTimeout(WARM_BOOKKEEPING_BUDGET_MS) { block() }
            }
        } catch (e: TimeoutCancellationException) {
            Log.e(
                tag,
                "warm bookkeeping '$what' did not finish in 500ms — the transition lock is held by a pause/resume in flight; warm state now lags the engine",
            )
        } catch (t: Throwable) {
            Log.w(tag, "warm bookkeeping '$what' threw: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun warmEngineLazy(): TunnelManager {
        val existing = warmEngineInstance
        if (existing != null) return existing
        // The transport stop cold-stops the engine and reports how long it took (ms).
        return TunnelManager(
            tunController = createWarmTunController(),
            scope = serviceScope,
            action = {
                val startedAt = System.currentTimeMillis()
                try {
                    stopEngine()
                } catch (t: Throwable) {
                    Log.w(tag, "warm cold-stop threw: ${t.message}")
                }
                System.currentTimeMillis() - startedAt
            },
        ).also { warmEngineInstance = it }
    }

    @Volatile
    private var warmEngineInstance: TunnelManager? = null

    /**
     * Uses the command-server-backed warm controller when the patched methods
     * are available, otherwise the no-op controller.
     */
    private fun createWarmTunController(): WarmTunController =
        if (PatchedWarmTunController.patchedMethods != null) {
            // The lambda reads commandServer on every call, so the controller sees the current
            // server, or null after stopEngine.
            PatchedWarmTunController { commandServer }
        } else {
            NoopWarmTunController
        }

    override fun warmEngine(): WarmEngine = warmEngineLazy()

    /**
     * Returns -1 while no TUN fd is owned.
     */
    override fun warmTunRawFd(): Int = ownedTunFd.get()

    /**
     * Both conditions must hold, so an engine that libbox stopped through serviceStop reads as not
     * running.
     */
    override fun engineIsRunning(): Boolean = commandServer != null && running

    /**
     * Tunnel health probe via a urltest round-trip over the tunnel.
     * Returns the delay in ms on success, 0 when no probe is possible,
     * and -1 when the tunnel is not running or the probe failed.
     */
    override fun probeTunnelHealth(): Long {
        if (!running || commandServer == null) return -1L
        // No group client means no probe is possible, which is reported as 0 rather than -1.
        val client = groupCommandClient ?: return 0L
        // Snapshot the urltest completion time BEFORE calling, then wait
        // for the per-member urlTestTime to advance past it.
        val beforeTime = latestUrlTestTimeMs.get()
        try {
            client.urlTest(probeGroupTag)
        } catch (t: Throwable) {
            Log.w(tag, "urlTest($probeGroupTag) threw (${t.message}) — treating as no-probe")
            // A failing urlTest call is reported as 0 ("no probe"), not as a dead tunnel.
            return 0L
        }
        // With an 8 s budget and 200 ms polls, the loop checks at most about 40 times before
        // returning -1.
        val deadline = System.currentTimeMillis() + probeWaitMs
        while (System.currentTimeMillis() < deadline) {
            // Only a strictly newer time counts, so a stale result equal to the baseline is never
            // taken as fresh.
            if (latestUrlTestTimeMs.get() > beforeTime) {
                val delay = latestUrlTestDelayMs.get()
                Log.i(tag, "probeTunnelHealth DIAG fresh: delay=$delay before=$beforeTime now=${latestUrlTestTimeMs.get()}")
                // A positive round-trip is proven-alive; a non-positive result
                // means no measurement, reported as dead.
                return if (delay > 0) delay.toLong() else -1L
            }
            // An interrupt ends the wait at once and reports -1.
            try { Thread.sleep(probePollMs) } catch (_: InterruptedException) { return -1L }
        }
        // urltest round-trip did not complete within the budget: report dead.
        Log.w(tag, "probeTunnelHealth DIAG timeout: before=$beforeTime finalTime=${latestUrlTestTimeMs.get()} delay=${latestUrlTestDelayMs.get()}")
        return -1L
    }

    /**
     * Any direction other than "uplink" or "downlink" returns 0.
     */
    override fun queryEngineStats(direction: String): Long = when (direction) {
        "uplink" -> latestUplinkTotal.get()
        "downlink" -> latestDownlinkTotal.get()
        else -> 0L
    }

    /**
     * Same cumulative counter as [queryEngineStats].
     */
    override fun querySessionBytes(direction: String): Long = queryEngineStats(direction)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == "com.fendanex.engine.CONNECT"
            || action == "com.fendanex.engine.DISCONNECT"
            || action == "com.fendanex.IMPULSE_PAUSE"
            || action == "com.fendanex.IMPULSE_RESUME"
        ) {
            return super.onStartCommand(intent, flags, startId)
        }
        // Null or foreign action: stop only when no session is active.
        val result = super.onStartCommand(intent, flags, startId)
        // The service stops itself only when there is no config, no interface and no connect in
        // flight. START_NOT_STICKY keeps the system from restarting it with a null intent.
        if (currentConfig == null && vpnInterface == null && !isConnectInFlight) {
            Log.i(tag, "null/unrecognised onStartCommand (action=$action), no active session — clean stop to prevent zombie FGS cleartext leak")
            stopSelf(startId)
            return Service.START_NOT_STICKY
        }
        Log.i(tag, "null/unrecognised onStartCommand (action=$action) but a session is active — not stopping")
        return result
    }
}
