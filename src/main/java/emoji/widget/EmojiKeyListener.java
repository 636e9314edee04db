package emoji.widget;

import textsupport.KeyEventHelper;
import textinput.MetaKeyHelper;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * Wraps another KeyListener and adds only delete-key handling; every other call is delegated.
 */
public final class EmojiKeyListener implements KeyListener {

    public final MetaKeyHelper metaKeyHelper = new MetaKeyHelper(25);
    public final KeyListener wrappedListener;


    public EmojiKeyListener(KeyListener keyListener) {
        this.wrappedListener = keyListener;
    }

    @Override
    public final void clearMetaKeyState(View view, Editable editable, int i) {
        wrappedListener.clearMetaKeyState(view, editable, i);
    }

    @Override
    public final int getInputType() {
        return wrappedListener.getInputType();
    }

    @Override
    public final boolean onKeyDown(View view, Editable editable, int i, KeyEvent keyEvent) {
        boolean z;
        metaKeyHelper.getClass();
        // 67 = KEYCODE_DEL, 112 = KEYCODE_FORWARD_DEL
        if (i != 67 ? i != 112 ? false : KeyEventHelper.handleKey(editable, keyEvent, true) : KeyEventHelper.handleKey(editable, keyEvent, false)) {
            // Meta state is adjusted only when the helper consumed the key.
            MetaKeyKeyListener.adjustMetaAfterKeypress(editable);
            z = true;
        } else {
            z = false;
        }
        // The wrapped listener gets the key only if the helper did not consume it.
        return z || wrappedListener.onKeyDown(view, editable, i, keyEvent);
    }

    @Override
    public final boolean onKeyOther(View view, Editable editable, KeyEvent keyEvent) {
        return wrappedListener.onKeyOther(view, editable, keyEvent);
    }

    @Override
    public final boolean onKeyUp(View view, Editable editable, int i, KeyEvent keyEvent) {
        return wrappedListener.onKeyUp(view, editable, i, keyEvent);
    }
}
