/*
 * Table that gives STEALTH case number 1 and ECONOMY case number 2, indexed by each ModeType's
 * ordinal; any other constant reads 0.
 */
package app.ui.tasks;

import com.fendanex.core.impulse.BypassAppsStorage;

public abstract class ModeTypeSwitchMap {
    public static final int[] $SwitchMap$com$fendanex$core$impulse$BypassAppsStorage$ModeType;
    static {
        int[] mapping = new int[BypassAppsStorage.ModeType.values().length];
        // A constant missing at run time leaves its slot 0 instead of failing class
        // initialisation.
        try {
            mapping[BypassAppsStorage.ModeType.STEALTH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[BypassAppsStorage.ModeType.ECONOMY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$fendanex$core$impulse$BypassAppsStorage$ModeType = mapping;
    }
}
