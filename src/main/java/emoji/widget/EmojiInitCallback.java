package emoji.widget;

import emojicompat.InitCallback;
import compatwidget.EmojiTextUpdater;

import android.widget.EditText;

import java.lang.ref.WeakReference;

public final class EmojiInitCallback extends InitCallback {

    // 0: the reference holds an EditText, 1: it holds an EmojiTextUpdater
    public final int kind;
    /**
     * Held weakly so a pending callback does not keep the view alive; get() may return null.
     */
    public final WeakReference viewRef;

    public EmojiInitCallback(EditText editText) {
        this.kind = 0;
        this.viewRef = new WeakReference(editText);
    }

    @Override
    public void onFailed() {
        // Kind 0 ignores failure; only kind 1 refreshes.
        switch (kind) {
            case 1:
                {
                    EmojiTextUpdater emojiTextUpdater = (EmojiTextUpdater) viewRef.get();
                    if (emojiTextUpdater != null) {
                        emojiTextUpdater.refresh();
                    }
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public final void onInitialized() {
        switch (kind) {
            case 0:
                // A cleared reference passes null, which restoreSelection ignores.
                EmojiTextWatcher.restoreSelection((EditText) viewRef.get(), 1);
                return;
            default:
                {
                    EmojiTextUpdater emojiTextUpdater = (EmojiTextUpdater) viewRef.get();
                    if (emojiTextUpdater != null) {
                        emojiTextUpdater.refresh();
                    }
                    return;
                }
        }
    }

    public EmojiInitCallback(EmojiTextUpdater emojiTextUpdater) {
        this.kind = 1;
        this.viewRef = new WeakReference(emojiTextUpdater);
    }
}
