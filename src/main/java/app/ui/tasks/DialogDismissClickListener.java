package app.ui.tasks;

import android.view.View;

import compat.CompatDialog;

import functions.ByteSupplier;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final int kind;

    public final CompatDialog dialog;

    public final ByteSupplier action;

    public DialogDismissClickListener(
            CompatDialog dialog, ByteSupplier action, int kind
    ) {
        this.kind = kind;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        // For every kind the dialog is dismissed first and the action runs second.
        switch (kind) {
            case 0:{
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
