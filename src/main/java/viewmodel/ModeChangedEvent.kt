package viewmodel

import com.fendanex.core.impulse.BypassAppsStorage
import vpn.viewmodel.UiEvent

/** Sent when the user switches between Stealth and Economy; MainActivity redraws the mode controls. */
data class ModeChangedEvent(val mode: BypassAppsStorage.ModeType) : UiEvent
