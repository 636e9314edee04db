/*
 * Fills the settings screen's device list from DeviceManager.listDevices. A null response shows a
 * load-failed message and leaves the existing rows untouched; otherwise the used/limit label is
 * set and one item_device row is built per device. Each row shows a name, a last-seen time and a
 * pinned badge, plus an unlink button wired to SettingsClickListener for devices that are neither
 * current nor pinned.
 */
package app.ui.tasks

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import app.update.SettingsClickListener
import com.fendanex.R
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.ui.SettingsActivity
import com.google.android.material.button.MaterialButton

internal suspend fun SettingsActivity.loadDevicesCoroutine() {

        val listResponse = DeviceManager.listDevices(this@loadDevicesCoroutine)
        if (listResponse == null) {
            binding.tvServerCurrent.text = getString(R.string.devices_load_failed)
            binding.tvServerCurrent.visibility = View.VISIBLE
            return
        }

        val usedStr = listResponse.used
        val limitStr = listResponse.limit
        binding.tvServerLabel.text = getString(R.string.devices_used, usedStr, limitStr)
        binding.tvServerCurrent.visibility = View.GONE

        // Old rows are cleared first, so calling this again rebuilds the list instead of appending
        // duplicate rows.
        binding.serverContainer.removeAllViews()
        listResponse.devices.forEach { d ->
            val row = layoutInflater.inflate(
                R.layout.item_device,
                binding.serverContainer,
                false,
            )
            // Every row view is required; a missing one means a broken layout.
            val btnUnlink = row.findViewById<MaterialButton>(R.id.btnUnlink)
                ?: throw NullPointerException("Missing required view with ID: " + row.resources.getResourceName(R.id.btnUnlink))
            val tvMeta = row.findViewById<TextView>(R.id.tvDeviceMeta)
                ?: throw NullPointerException("Missing required view with ID: " + row.resources.getResourceName(R.id.tvDeviceMeta))
            val tvName = row.findViewById<TextView>(R.id.tvDeviceName)
                ?: throw NullPointerException("Missing required view with ID: " + row.resources.getResourceName(R.id.tvDeviceName))
            val tvPinned = row.findViewById<TextView>(R.id.tvDevicePinned)
                ?: throw NullPointerException("Missing required view with ID: " + row.resources.getResourceName(R.id.tvDevicePinned))

            // A null or blank deviceName falls back to deviceType, and the current device's name
            // is then wrapped by the v5b_this_device_marker format string.
            val displayName = (d.deviceName?.takeIf { it.isNotBlank() } ?: d.deviceType)
                .let { if (d.isCurrent) getString(R.string.v5b_this_device_marker, it) else it }
            tvName.text = displayName
            tvMeta.text = run {
                val epochMs = AuthManager.parseIsoToEpochMs(d.lastSeenAt)
                // A parsed time of zero or less counts as no usable timestamp, so only the type is
                // shown. Otherwise the time is relative at minute granularity; in English, a
                // device seen five minutes ago reads as its type, a dot and "5 minutes ago".
                if (epochMs <= 0) {
                    d.deviceType
                } else {
                    val rel = DateUtils.getRelativeTimeSpanString(
                        epochMs,
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS,
                    ).toString()
                    "${d.deviceType} · $rel"
                }
            }
            tvPinned.visibility = if (d.pinned) View.VISIBLE else View.GONE

            // The current device and pinned devices cannot be unlinked from here; action code 1
            // passes the device to SettingsClickListener.
            if (!d.isCurrent && !d.pinned) {
                btnUnlink.visibility = View.VISIBLE
                btnUnlink.setOnClickListener(SettingsClickListener(this@loadDevicesCoroutine, 1, d))
            } else {
                btnUnlink.visibility = View.GONE
            }

            binding.serverContainer.addView(row)
        }
}
