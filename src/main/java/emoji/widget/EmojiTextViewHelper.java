package emoji.widget;

import textsupport.ByteStreams;
import emojicompat.EmojiCompat;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

public final class EmojiTextViewHelper extends ByteStreams {

    public final EmojiTransformationHelper helper;


    public EmojiTextViewHelper(TextView textView) {
        this.helper = new EmojiTransformationHelper(textView);
    }

    @Override
    public final void updateTransformation(boolean z) {
        // Without an EmojiCompat instance, every operation here leaves the view untouched.
        if ((EmojiCompat.instance != null ? 1 : 0) == 0) {
            return;
        }
        helper.updateTransformation(z);
    }

    @Override
    public final void setEnabled(boolean isEnabled) {
        boolean isNull = EmojiCompat.instance == null;
        EmojiTransformationHelper emojiTransformationHelper = this.helper;
        if (isNull) {
            // Only the flag is stored; the view's transformation and filters are not changed by
            // this call.
            emojiTransformationHelper.enabled = isEnabled;
        } else {
            emojiTransformationHelper.setEnabled(isEnabled);
        }
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        return (EmojiCompat.instance != null ? 1 : 0) == 0 ? transformationMethod : this.helper.wrapTransformationMethod(transformationMethod);
    }

    @Override
    public final InputFilter[] processFilters(InputFilter[] inputFilterArr) {
        return (EmojiCompat.instance != null ? 1 : 0) == 0 ? inputFilterArr : this.helper.processFilters(inputFilterArr);
    }

    @Override
    public final boolean isEnabled() {
        // Reports the stored flag even when no EmojiCompat instance exists.
        return this.helper.enabled;
    }
}
