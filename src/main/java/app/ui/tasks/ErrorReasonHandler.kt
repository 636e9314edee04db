/*
 * Turns the latest error reason into a response on the main activity. A device limit starts the
 * retry countdown. Missing VPN consent shows either the system prompt or a dialog. A revoked
 * device gets its own dialog. Any other reason only redraws the error state.
 */
package app.ui.tasks

import android.net.VpnService
import com.fendanex.R
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ErrorReason
import com.fendanex.ui.MainActivity

/**
 * Not suspending; it runs inside the collector in lastErrorReasonCoroutine.
 */
@Suppress("TooGenericExceptionCaught") fun handleErrorReason(reason: ErrorReason?, activity: MainActivity) { when (reason) { ErrorReason.DEVICE_LIMIT -> {
                        MainActivity.showRetryCountdown(activity) }
                    ErrorReason.VPN_PERMISSION -> {
                        // prepare returns null when permission is already granted, and a thrown
                        // error is treated the same way.
                        val prepareIntent = try {
                            VpnService.prepare(activity)
                        } catch (_: Throwable) { null }
                        // Without a system prompt to show, the dialog offers the action instead.
                        if (prepareIntent != null) {
                            activity.vpnPermissionLauncher.launch(prepareIntent)
                        } else {
                            // This dialog is shown when prepare gave null or threw; its positive
                            // button runs a MainActionRunner built with mode 0, and its negative
                            // button is labelled cancel.
                            showDialog(
                                activity,
                                activity.getString(R.string.error_vpn_permission_title),
                                activity.getString(R.string.error_vpn_permission_msg),
                                activity.getString(R.string.error_vpn_permission_open),
                                MainActionRunner(activity, 0),
                                negativeText = activity.getString(R.string.btn_cancel)
                            )
                        }
                    }
                    ErrorReason.DEVICE_REVOKED -> {
                        activity.showDeviceRevokedDialog()
                    }
                    else ->
                        if (VpnSharedState.connectionState.value == ConnectionState.ERROR) {
                            // This is reached for any other reason, null included, but only while
                            // the shared connection state already reads ERROR; in any other state
                            // the reason changes nothing on screen.
                            activity.applyConnectionState(ConnectionState.ERROR)
                        }
                } }
