/*
 * Lookup tables that turn enum constants into small case numbers, built once when the class is
 * loaded. Each array has one slot per constant of its enum and is indexed by ordinal(). Listed
 * constants get 1, 2, 3 and so on in the order written, and every other slot stays 0. Reading
 * array[constant.ordinal()] therefore gives a fixed case number even if the enum's constants are
 * reordered.
 */
package app.ui.tasks;

import com.fendanex.core.impulse.BypassAppsStorage;
import com.fendanex.core.subscription.SubGateDialogResolver;
import com.fendanex.data.api.DeviceStatusStore;
import com.fendanex.data.model.ConnectionState;
import com.fendanex.data.model.ErrorReason;

public abstract class EnumSwitchMaps {
    public static final int[] $SwitchMap$com$fendanex$core$subscription$SubGateDialogResolver$PrimaryAction;
    public static final int[] $SwitchMap$com$fendanex$data$api$DeviceStatusStore$Reason;
    public static final int[] $SwitchMap$com$fendanex$data$model$ConnectionState;
    public static final int[] $SwitchMap$com$fendanex$core$impulse$BypassAppsStorage$ModeType;
    public static final int[] $SwitchMap$com$fendanex$data$model$ErrorReason;

    static {
        // The array is sized from values().length, so every ordinal of the enum indexes inside it,
        // including constants not listed below.
        int[] actions = new int[SubGateDialogResolver.PrimaryAction.values().length];
        // Each assignment sits in its own try. A constant missing from the enum at run time raises
        // NoSuchFieldError for that entry alone, which leaves its slot 0 instead of failing class
        // initialisation.
        try {
            actions[SubGateDialogResolver.PrimaryAction.TOP_UP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            actions[SubGateDialogResolver.PrimaryAction.CHECK_PAYMENT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            actions[SubGateDialogResolver.PrimaryAction.RETRY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$fendanex$core$subscription$SubGateDialogResolver$PrimaryAction = actions;
        int[] reasons = new int[DeviceStatusStore.Reason.values().length];
        try {
            // Only LRU_EVICTED is mapped, so any other Reason reads 0.
            reasons[DeviceStatusStore.Reason.LRU_EVICTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$fendanex$data$api$DeviceStatusStore$Reason = reasons;
        int[] states = new int[ConnectionState.values().length];
        try {
            // For example, ConnectionState.CONNECTED reads 3 from this table whatever its ordinal,
            // while a constant left out of the list reads 0.
            states[ConnectionState.DISCONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            states[ConnectionState.ERROR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            states[ConnectionState.CONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            states[ConnectionState.PAUSED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            states[ConnectionState.CONNECTING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            states[ConnectionState.DISCONNECTING.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$fendanex$data$model$ConnectionState = states;
        int[] modeTypes = new int[BypassAppsStorage.ModeType.values().length];
        try {
            // STEALTH maps to 1 and ECONOMY to 2, and any other ModeType reads 0.
            modeTypes[BypassAppsStorage.ModeType.STEALTH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            modeTypes[BypassAppsStorage.ModeType.ECONOMY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$fendanex$core$impulse$BypassAppsStorage$ModeType = modeTypes;
        int[] errors = new int[ErrorReason.values().length];
        try {
            // Eight error reasons map to 1 through 8 in the order listed, and any other reason
            // reads 0.
            errors[ErrorReason.NO_CONFIG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            errors[ErrorReason.AUTH_EXPIRED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            errors[ErrorReason.SERVER_UNREACHABLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            errors[ErrorReason.PROTOCOL_FAILED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            errors[ErrorReason.NETWORK_UNAVAILABLE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            errors[ErrorReason.DEVICE_REVOKED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            errors[ErrorReason.VPN_PERMISSION.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            errors[ErrorReason.DEVICE_LIMIT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$fendanex$data$model$ErrorReason = errors;
    }
}
