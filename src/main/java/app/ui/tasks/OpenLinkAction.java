/*
 * Deferred action that opens the stored text in a custom tab for the main activity and returns
 * Unit.
 */
package app.ui.tasks;

import com.fendanex.ui.MainActivity;

import kotlin.jvm.functions.Function0;

import java.util.Set;

import kotlin.Unit;

/**
 * Every mode passes text to BrowserUtils.openCustomTab.
 */
public final class OpenLinkAction implements Function0 {
    /**
     * This only selects the switch branch.
     */
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public OpenLinkAction(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;

        MainActivity activity = this.activity;
        String text = this.text;
        switch (this.mode) {

            case 0: {
                // The text is handed over as is, with no check here for null or empty text.
                BrowserUtils.INSTANCE.openCustomTab(activity, text);
                break;
            }
            default: {
                BrowserUtils.INSTANCE.openCustomTab(activity, text);
                break;
            }
        }

        return unit;

    }
}
