/*
 * Holds read-only views of the shared VPN and auth state flows, set once when the class
 * initializes and shared through the single instance.
 */
package vpn.viewmodel;

import com.fendanex.core.engine.VpnSharedState;
import com.fendanex.data.api.AuthManager;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlow;

public final class StateFlows implements StateSource {

    public static final StateFlow authStateFlow;
    public static final StateFlow chainProgressFlow;
    public static final StateFlow connectionStateFlow;
    public static final StateFlow crossCountryFailoverFlow;
    public static final StateFlow lastErrorReasonFlow;
    public static final StateFlow modeRebindingFlow;
    public static final StateFlow persistenceDegradedFlow;

    /**
     * Created before the static block runs, since static initializers run in textual order; the
     * constructor reads none of the flows.
     */
    public static final StateFlows instance = new StateFlows();


    static {
        VpnSharedState vpnSharedState = VpnSharedState.INSTANCE;
        connectionStateFlow = FlowKt.asStateFlow(vpnSharedState.getConnectionState());
        lastErrorReasonFlow = FlowKt.asStateFlow(vpnSharedState.getLastErrorReason());
        modeRebindingFlow = FlowKt.asStateFlow(vpnSharedState.getModeRebinding());
        chainProgressFlow = FlowKt.asStateFlow(vpnSharedState.getChainProgress());
        crossCountryFailoverFlow = FlowKt.asStateFlow(vpnSharedState.getCrossCountryFailover());
        AuthManager authManager = AuthManager.INSTANCE;
        // The auth and persistence flows are stored as AuthManager returns them, without the
        // asStateFlow wrapper used for the VPN flows.
        authStateFlow = authManager.getAuthState();
        persistenceDegradedFlow = authManager.getPersistenceDegraded();
    }

}
