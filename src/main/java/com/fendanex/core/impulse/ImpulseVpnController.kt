package com.fendanex.core.impulse

import com.fendanex.data.model.ConnectionState

/**
 * True when the VPN is still paused for a stealth app ([pausedForApp] set and
 * [state] is PAUSED), so a VPN revoke should be answered with a resume.
 */
internal fun stealthPauseNeedsResumeOnRevoke(
    state: ConnectionState,
    pausedForApp: String?,
): Boolean = pausedForApp != null && state == ConnectionState.PAUSED
