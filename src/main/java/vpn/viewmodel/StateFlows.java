package vpn.viewmodel;

import com.fendanex.core.engine.VpnSharedState;
import com.fendanex.data.api.AuthManager;

import flow.ReadOnlyStateFlow;
import flow.StateFlow;

public final class StateFlows implements StateSource {

    public static final StateFlow authStateFlow;
    public static final ReadOnlyStateFlow chainProgressFlow;
    public static final ReadOnlyStateFlow connectionStateFlow;
    public static final ReadOnlyStateFlow crossCountryFailoverFlow;
    public static final ReadOnlyStateFlow lastErrorReasonFlow;
    public static final ReadOnlyStateFlow modeRebindingFlow;
    public static final StateFlow persistenceDegradedFlow;

    /**
     * Created before the static block runs; the default constructor reads none of the flows.
     */
    public static final StateFlows instance = new StateFlows();


    static {
        VpnSharedState vpnSharedState = VpnSharedState.INSTANCE;
        connectionStateFlow = new ReadOnlyStateFlow(vpnSharedState.getConnectionState());
        lastErrorReasonFlow = new ReadOnlyStateFlow(vpnSharedState.getLastErrorReason());
        modeRebindingFlow = new ReadOnlyStateFlow(vpnSharedState.getModeRebinding());
        chainProgressFlow = new ReadOnlyStateFlow(vpnSharedState.getChainProgress());
        crossCountryFailoverFlow = new ReadOnlyStateFlow(vpnSharedState.getCrossCountryFailover());
        AuthManager authManager = AuthManager.INSTANCE;
        // The auth flows are kept as returned, without a read-only wrapper.
        authStateFlow = authManager.getAuthState();
        persistenceDegradedFlow = authManager.getPersistenceDegraded();
    }

}
