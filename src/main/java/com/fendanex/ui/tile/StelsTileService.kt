/*
 * Runs a Quick Settings tile that mirrors VpnSharedState.connectionState and acts on taps. A tap
 * while connected, paused or connecting stops the tunnel through ImpulseVpnController and
 * ProtocolCoordinator. A tap in any other state opens MainActivity with EXTRA_FROM_TILE set and
 * collapses the panel. Between onStartListening and onStopListening a Main-dispatcher coroutine
 * collects the state and redraws the tile on each emission, while onTileAdded and onClick redraw
 * it once from the current value. All drawing goes through updateTile, which does nothing when
 * qsTile is null.
 */
package com.fendanex.ui.tile

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import com.fendanex.R
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.core.impulse.ImpulseVpnController
import com.fendanex.data.model.ConnectionState
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Quick Settings tile that shows the VPN connection state and toggles the tunnel.
 *
 * State is read from VpnSharedState.connectionState.
 */
class StelsTileService : TileService() {

    /**
     * Set only between onStartListening and onStopListening; null at all other times.
     */
    private var collectJob: Job? = null
    private var listeningScope: CoroutineScope? = null

    // Tapping a tile - start or stop the tunnel
    override fun onClick() {
        super.onClick()
        val state = VpnSharedState.connectionState.value
        Log.i("StelsTileService", "tile tapped, state=$state")

        when (state) {
            // Already live → tap to disconnect
            ConnectionState.CONNECTED,
            ConnectionState.PAUSED,
            ConnectionState.CONNECTING -> {
                ImpulseVpnController.stop(applicationContext)
                ProtocolCoordinator.disconnect()
                // The state is re-read right after disconnect, so the tile shows whatever state
                // the stop left behind at once; later changes arrive through the collector while
                // the tile is listening.
                updateTile(VpnSharedState.connectionState.value)
            }

            // Disconnected / errored → open the app to connect
            ConnectionState.DISCONNECTED,
            ConnectionState.DISCONNECTING,
            ConnectionState.ERROR -> {
                val intent = Intent(this, MainActivity::class.java).apply {
                    // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP
                    // reuses an instance already on top of its task instead of stacking a new one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(EXTRA_FROM_TILE, true)
                }
                // On API 34 and up the PendingIntent overload is used; older releases get the
                // deprecated Intent overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier
                    // PendingIntent is reused with this intent's extras. FLAG_IMMUTABLE keeps it
                    // from being altered by the sender.
                    val pi = PendingIntent.getActivity(
                        this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    startActivityAndCollapse(pi)
                } else {
                    @Suppress("DEPRECATION")
                    startActivityAndCollapse(intent)
                }
            }
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        updateTile(VpnSharedState.connectionState.value)

        // Follow state changes while the tile is visible
        val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        listeningScope = scope
        collectJob = scope.launch {
            VpnSharedState.connectionState.collect { state ->
                updateTile(state)
            }
        }
    }

    override fun onStopListening() {
        // Both the collector and the scope's job are cancelled and the fields cleared, so updates
        // stop while the tile is hidden and the next onStartListening begins clean.
        collectJob?.cancel()
        collectJob = null
        listeningScope?.coroutineContext?.get(Job)?.cancel()
        listeningScope = null
        super.onStopListening()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        updateTile(VpnSharedState.connectionState.value)
    }

    // ── UI update ───────────────────────────────────────────────────────────

    private fun updateTile(state: ConnectionState) {
        // qsTile is null when the tile is not bound, and the update is then skipped entirely.
        val tile = qsTile ?: return
        // Only CONNECTED or PAUSED show the tile as active
        tile.state = when (state) {
            ConnectionState.CONNECTED, ConnectionState.PAUSED -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        tile.label = getString(R.string.tile_stels_vpn)
        tile.contentDescription = getString(R.string.tile_stels_vpn)
        // Status text lives in subtitle (API 29+)
        tile.subtitle = getString(when (state) {
            ConnectionState.CONNECTED -> R.string.tile_status_connected
            ConnectionState.PAUSED -> R.string.tile_status_paused
            ConnectionState.CONNECTING -> R.string.tile_status_connecting
            ConnectionState.DISCONNECTING -> R.string.tile_status_disconnecting
            ConnectionState.DISCONNECTED -> R.string.tile_status_disconnected
            ConnectionState.ERROR -> R.string.tile_status_error
        })
        // A failure to set the icon is logged and the label, state and subtitle changes are still
        // pushed below.
        runCatching {
            tile.icon = Icon.createWithResource(this, R.drawable.ic_tile)
        }.onFailure { Log.w("StelsTileService", "icon set failed: ${it.message}") }
        // None of the changes above reach the system until this call.
        tile.updateTile()
    }

    private companion object {
        /**
         * Extra key put on the intent that opens MainActivity from the tile; this class only
         * writes it.
         */
        const val EXTRA_FROM_TILE = "com.fendanex.tile.FROM_TILE"
    }
}
