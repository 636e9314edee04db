package coroutines;

import slots.ContextSlot;

public abstract class SharedDefaults {
    public static ContextSlot current;

    /**
     * Shared slot built with all three constructor arguments null.
     */
    public static final ContextSlot EMPTY = new ContextSlot(null, null, null);

    // Boxes the value; the result is not kept.
    public static final void boxInt(
            int v) {
        new Integer(v);
    }
}
