/*
 * Click handler that closes a dialog and then runs a supplied action.
 */
package app.ui.tasks;

import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import kotlin.jvm.functions.Function0;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final int kind;

    public final AppCompatDialog dialog;

    public final Function0 action;

    public DialogDismissClickListener(
            AppCompatDialog dialog, Function0 action, int kind
    ) {
        // kind only chooses the switch branch, and each branch performs the same
        // dismiss-then-invoke steps.
        this.kind = kind;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:{
                // The dialog is dismissed before the action runs, so an exception thrown by the
                // action still leaves the dialog closed.
                dialog.dismiss();
                action.invoke();
                break;
            }

            default:{
                dialog.dismiss();
                action.invoke();
                break;
            }
        }
    }
}
