package vpn.viewmodel

import com.fendanex.core.engine.VpnSharedState
import com.fendanex.core.impulse.BypassAppsStorage
import com.fendanex.data.api.AuthManager
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ErrorReason

/**
 * What the main screen shows, kept by [VpnViewModel]: the tunnel state from [VpnSharedState], the auth
 * state, the bypass mode and permissions MainActivity reads on resume, and the selected country.
 */
data class ConnectionUiState(
    val connectionState: ConnectionState,
    val errorReason: ErrorReason?,
    val modeType: BypassAppsStorage.ModeType,
    val modeRebinding: Boolean,
    val chainProgress: VpnSharedState.ChainProgress?,
    val crossCountryFailover: VpnSharedState.CrossCountryFailover?,
    val authState: AuthManager.AuthState,
    val hasUsagePermission: Boolean,
    val stealthDisabledByPermissionRevoke: Boolean,
    val persistenceDegraded: Boolean,
    val selectedCountry: String?,
) {
    companion object {
        @JvmField
        val INITIAL = ConnectionUiState(
            ConnectionState.DISCONNECTED, null, BypassAppsStorage.ModeType.STEALTH, false, null, null,
            AuthManager.AuthState.Unknown, false, false, false, null,
        )

        /**
         * The copy the view model's Java collectors call: bit i of [mask] set keeps field i of [state],
         * a clear bit takes the argument at position i.
         */
        @JvmStatic
        fun `copy$default`(
            state: ConnectionUiState,
            connectionState: ConnectionState?,
            errorReason: ErrorReason?,
            modeType: BypassAppsStorage.ModeType?,
            modeRebinding: Boolean,
            chainProgress: VpnSharedState.ChainProgress?,
            crossCountryFailover: VpnSharedState.CrossCountryFailover?,
            authState: AuthManager.AuthState?,
            hasUsagePermission: Boolean,
            stealthDisabledByPermissionRevoke: Boolean,
            persistenceDegraded: Boolean,
            selectedCountry: String?,
            mask: Int,
        ): ConnectionUiState = ConnectionUiState(
            if (mask and 1 != 0) state.connectionState else connectionState!!,
            if (mask and 2 != 0) state.errorReason else errorReason,
            if (mask and 4 != 0) state.modeType else modeType!!,
            if (mask and 8 != 0) state.modeRebinding else modeRebinding,
            if (mask and 16 != 0) state.chainProgress else chainProgress,
            if (mask and 32 != 0) state.crossCountryFailover else crossCountryFailover,
            if (mask and 64 != 0) state.authState else authState!!,
            if (mask and 128 != 0) state.hasUsagePermission else hasUsagePermission,
            if (mask and 256 != 0) state.stealthDisabledByPermissionRevoke else stealthDisabledByPermissionRevoke,
            if (mask and 512 != 0) state.persistenceDegraded else persistenceDegraded,
            if (mask and 1024 != 0) state.selectedCountry else selectedCountry,
        )
    }
}
