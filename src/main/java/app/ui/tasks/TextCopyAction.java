package app.ui.tasks;

import com.fendanex.ui.MainActivity;

import functions.ByteSupplier;

import java.util.Set;

import lang.UnitValue;

/**
 * Despite the class name, every mode passes text to BrowserUtils.openCustomTab.
 */
public final class TextCopyAction implements ByteSupplier {
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public TextCopyAction(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        UnitValue unit = UnitValue.INSTANCE;

        MainActivity activity = this.activity;
        String text = this.text;
        // Both branches call the same method with this activity and text, so mode does not change
        // the outcome.
        switch (this.mode) {

            case 0: {
                Set set = MainActivity.companion;
                BrowserUtils.openCustomTab(activity, text);
                break;
            }
            default: {
                Set set = MainActivity.companion;
                BrowserUtils.openCustomTab(activity, text);
                break;
            }
        }

        return unit;

    }
}
