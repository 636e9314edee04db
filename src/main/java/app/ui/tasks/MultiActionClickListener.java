/*
 * Shared click handler whose mode decides what target is and what a click does. Mode 0 expects a
 * BypassAppsActivity and saves its app selection. Mode 1 expects a WifiAutoConnectState, 2 a
 * no-argument function and 3 a one-argument function, and each of these runs a callback. Any other
 * mode ignores the click.
 */
package app.ui.tasks;

import android.view.View;

import com.fendanex.core.impulse.BypassAppsStorage;
import com.fendanex.core.impulse.ImpulseVpnController;
import com.fendanex.ui.BypassAppsActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.LinkedHashSet;
import java.util.Set;

public final class MultiActionClickListener implements View.OnClickListener {

    public final int mode;
    public final Object target;

    public MultiActionClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        Object target = this.target;
        switch (mode) {
            case 0: { // save the selected apps for the current mode
                BypassAppsActivity self = ((BypassAppsActivity) target);
                {
                    BypassAppsStorage storage = BypassAppsStorage.INSTANCE;
                    BypassAppsStorage.ModeType modeType = storage.getModeType(self);
                    BypassAppsStorage.ModeType economy = BypassAppsStorage.ModeType.ECONOMY;
                    LinkedHashSet selected = self.selectedApps;
                    // In economy mode the selection is stored as VPN-only apps, and in any other
                    // mode it is stored as bypass apps.
                    if (modeType == economy) {
                        storage.setVpnOnlyApps(self, selected);
                    } else {
                        storage.setBypassApps(self, selected);
                    }
                    // The recheck runs after the new list is stored, and the screen closes last.
                    ImpulseVpnController.Companion.recheckNow(self);
                    self.finish();
                }
                break;
            }
            case 1: { // WifiAutoConnectState
                Function0 onEnable = ((WifiAutoConnectState) target).clickAction;
                // A null callback makes the click a no-op.
                if (onEnable != null) onEnable.invoke();
                break;
            }
            case 2: {
                Function0 action = (Function0) target;
                if (action != null) action.invoke();
                break;
            }
            case 3: { // SettingsActivity
                Function1 action = (Function1) target;
                // The clicked view is passed through; a null target throws here, unlike modes 1
                // and 2.
                action.invoke(view);
                break;
            }

        }
    }
}
