package network

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.util.Log
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport

/**
 * Tracks the engine process's default (physical) network and tells libbox's listener which
 * interface it is on. The engine's own package is outside its TUN, so its default network is
 * the underlying one.
 */
object NetworkMonitor {
    private const val TAG = "NetworkMonitor"

    @Volatile var listener: InterfaceUpdateListener? = null

    @Volatile var network: Network? = null

    /** libbox's local DNS hook; the platform resolver is used, nothing extra is provided. */
    val localDnsTransport: LocalDNSTransport = object : LocalDNSTransport {}

    @Volatile private var callback: ConnectivityManager.NetworkCallback? = null

    suspend fun start() {
        NetworkListener.serialized { register() }
    }

    private fun register() {
        if (callback != null) return
        val cm = ConnectivityHolder.connectivityManager()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) {
                network = net
                cm.getLinkProperties(net)?.let { report(it) }
            }

            override fun onLinkPropertiesChanged(net: Network, lp: LinkProperties) {
                if (net == network) report(lp)
            }

            override fun onLost(net: Network) {
                if (net != network) return
                network = null
                listener?.updateDefaultInterface("", -1, false, false)
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        callback = cb
        network = cm.activeNetwork
    }

    internal fun unregister() {
        val cb = callback ?: return
        callback = null
        network = null
        try {
            ConnectivityHolder.connectivityManager().unregisterNetworkCallback(cb)
        } catch (e: Exception) {
            Log.w(TAG, "unregister failed: ${e.message}")
        }
    }

    private fun report(lp: LinkProperties) {
        val l = listener ?: return
        val name = lp.interfaceName ?: return
        val index = try {
            java.net.NetworkInterface.getByName(name)?.index ?: -1
        } catch (e: Exception) {
            -1
        }
        l.updateDefaultInterface(name, index, false, false)
    }
}
