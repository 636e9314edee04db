package emoji.widget;

import app.iter.MetadataTable;

import emojicompat.EmojiCompat;
import emojicompat.MetadataRepoLoaderCallback;
import metadata.RootMetadataTable;
import textinput.MetaKeyHelper;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.nio.ByteBuffer;

public final class EmojiInputConnection extends InputConnectionWrapper {

    public final EditText editText;

    public final MetaKeyHelper keyHelper = new MetaKeyHelper(24);


    public EmojiInputConnection(EditText targetView, InputConnection target2, EditorInfo fieldEditorInfo) {
        super(target2, false);
        this.editText = targetView;

        EmojiCompat emojiCompat = EmojiCompat.instance;
        if (emojiCompat != null) {
            EmojiCompat emojiCompat2 = EmojiCompat.get();
            // Extras are written only when the load state is 1; otherwise the editor info is left
            // as it is.
            if (emojiCompat2.getLoadState() == 1) {
                if (fieldEditorInfo == null) {
                    return;
                }
                // The extras bundle is created when absent so the two keys below can be stored.
                if (fieldEditorInfo.extras == null) {
                    fieldEditorInfo.extras = new Bundle();
                }
                MetadataRepoLoaderCallback metadataRepoLoaderCallback = emojiCompat2.metadataLoader;
                metadataRepoLoaderCallback.getClass();
                BaseBundle baseBundle = fieldEditorInfo.extras;
                int i = 0;
                MetadataTable metadataTable = (RootMetadataTable) metadataRepoLoaderCallback.metadataRepo.metadataList;
                // offset returns 0 when the field is absent, and the reported version then stays
                // 0.
                int indexOffset2 = metadataTable.offset(4);
                if (indexOffset2 != 0) {
                    // The field is read relative to the table's position within the buffer.
                    i = ((ByteBuffer) metadataTable.buffer).getInt(indexOffset2 + metadataTable.position);
                }
                baseBundle.putInt("android.support.text.emoji.emojiCompat_metadataVersion", i);
                BaseBundle baseBundle2 = fieldEditorInfo.extras;
                metadataRepoLoaderCallback.config.getClass();
                // replaceAll is always reported as false.
                baseBundle2.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int i, int i2) {
        Editable editableText = editText.getEditableText();
        keyHelper.getClass();
        // The helper tries the deletion first; the wrapped connection handles the call only when
        // the helper returns false.
        return MetaKeyHelper.deleteSurrounding(this, editableText, i, i2, false) || super.deleteSurroundingText(i, i2);
    }


    @Override
    public final boolean deleteSurroundingTextInCodePoints(int i, int i2) {
        Editable editableText = editText.getEditableText();
        keyHelper.getClass();
        // Same as deleteSurroundingText, but the helper counts in code points.
        return MetaKeyHelper.deleteSurrounding(this, editableText, i, i2, true) || super.deleteSurroundingTextInCodePoints(i, i2);
    }
}
