/*
 * Handles a tap in the server dialog, where row 0 means automatic selection and row n maps to
 * servers[n - 1]. Either choice updates the stored selection, the view model, the server label and
 * a notice. It then reconnects if the tunnel is connected or paused.
 */
package app.ui.tasks

import android.content.DialogInterface
import android.widget.Toast
import com.fendanex.R
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.core.server.GeoServer
import com.fendanex.core.server.ServerSelector
import com.fendanex.data.model.ConnectionState
import com.fendanex.ui.MainActivity

class ServerPickListener(private val activity: MainActivity, private val servers: List<GeoServer>) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        handleOnServerClick(dialog, which)
    }

    private fun handleOnServerClick(dialog: android.content.DialogInterface, which: Int) {
        val main = activity
        when {
            which == 0 -> {
                ServerSelector.clearSelectedCountry(main)
                main.viewModel.setErrorMessage(null)
                main.updateServerLabel()
                main.showBannerFor(main.styledMessage(main.getString(R.string.srv_dlg_auto)), 1500L)
                val state = VpnSharedState.connectionState.value
                // In any other state the reconnect is skipped, but the cleared selection is still
                // stored.
                if (state == ConnectionState.CONNECTED || state == ConnectionState.PAUSED) {
                    main.reconnectVpn()
                }
            }
            else -> {
                // Row 1 picks servers[0], because the offset skips the automatic row, so which
                // must be at most servers.size.
                val server = servers[which - 1]
                if (!server.available) {
                    Toast.makeText(main, main.getString(R.string.srv_dlg_offline), Toast.LENGTH_SHORT).show()
                    // An offline server leaves the selection unchanged and shows only a toast.
                    return
                }
                ServerSelector.setSelectedCountry(main, server.countryCode)
                main.viewModel.setErrorMessage(server.countryCode)
                main.updateServerLabel()
                main.showCountryChanged(server.countryCode)
                val state = VpnSharedState.connectionState.value
                // This uses the same reconnect rule as the automatic row.
                if (state == ConnectionState.CONNECTED || state == ConnectionState.PAUSED) {
                    main.reconnectVpn()
                }
            }
        }
    }
}
