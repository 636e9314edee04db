package emoji.widget;

import emojicompat.EmojiCompat;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class EmojiTextWatcher implements TextWatcher {

    public final EditText editText;

    public boolean enabled;
    public EmojiInitCallback listener;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
        this.enabled = true;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        EditText editText2 = this.editText;
        // Skipped in the layout editor and while disabled.
        if (!editText2.isInEditMode() && this.enabled) {
            boolean isNull = EmojiCompat.instance == null;
            if (!isNull) {
                // Only changes that do not shrink the text (before not above count) on spannable
                // text are processed.
                if (i2 <= i3 && (charSequence instanceof Spannable)) {
                    int loadState = EmojiCompat.get().getLoadState();
                    if (loadState != 0) {
                        // Load state 1 processes right away; 0 and 3 register a callback; any
                        // other state does nothing.
                        if (loadState != 1) {
                            if (loadState != 3) {
                                return;
                            }
                        } else {
                            EmojiCompat emojiCompat = EmojiCompat.get();
                            Spannable spannable = (Spannable) charSequence;
                            // Only the changed range is processed, e.g. 5 characters inserted at
                            // 10 cover 10 to 15.
                            emojiCompat.process(spannable, i, i3 + i);
                            return;
                        }
                    }
                    EmojiCompat emojiCompat2 = EmojiCompat.get();
                    // One callback per watcher is reused for every registration.
                    if (this.listener == null) {
                        this.listener = new EmojiInitCallback(editText2);
                    }
                    emojiCompat2.registerInitCallback(this.listener);
                }
            }
        }
    }

    /**
     * Does nothing unless i is 1.
     */
    public static void restoreSelection(EditText editText, int i) {
        if (i == 1) {
            if (editText == null) {
                return;
            }
            // Reprocesses the whole text, then restores the selection it had beforehand.
            if (editText.isAttachedToWindow()) {
                Editable editableText = editText.getEditableText();
                int selectionStart = Selection.getSelectionStart(editableText);
                int selectionEnd = Selection.getSelectionEnd(editableText);
                EmojiCompat emojiCompat = EmojiCompat.get();
                int i2 = 0;
                if (editableText != null) {
                    emojiCompat.getClass();
                    i2 = editableText.length();
                }
                emojiCompat.process(editableText, 0, i2);
                // If only one end is valid, a collapsed cursor goes there; if neither is valid,
                // the selection is not touched.
                if (selectionStart < 0 || selectionEnd < 0) {
                    if (selectionStart >= 0) {
                        Selection.setSelection(editableText, selectionStart);
                    } else if (selectionEnd >= 0) {
                        Selection.setSelection(editableText, selectionEnd);
                    }
                } else {
                    Selection.setSelection(editableText, selectionStart, selectionEnd);
                }
            }
        }
    }
}
