/*
 * Hides a layout: mode 0 fades it out over 220 ms and then, from the end action, runs a second
 * instance that sets it GONE, while any other mode hides it at once.
 */
package app.ui.tasks;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fendanex.ui.MainActivity;

import java.util.Set;

public final class FadeOutRunnable implements Runnable{
    public final int mode;
    public final ConstraintLayout layout;

    public FadeOutRunnable(ConstraintLayout layout, int mode) {
        this.mode = mode;
        this.layout = layout;
    }

    @Override
    public final void run() {
        ConstraintLayout layout = this.layout;
        switch (mode) {
            case 0: {
                // GONE is applied only after the fade ends, because a transparent but visible view
                // still takes up its place in the layout.
                layout.animate().alpha(0.0F).setDuration(220L).withEndAction(new FadeOutRunnable(layout, 1)).start();
                break;
            }
            default: {
                layout.setVisibility(View.GONE);
                break;
            }
        }
    }
}
