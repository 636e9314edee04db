package emoji.widget;

import textsupport.ByteStreams;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

/**
 * Adds or removes the emoji transformation and input filter on one TextView, following enabled.
 */
public final class EmojiTransformationHelper extends ByteStreams {

    public boolean enabled;
    public final EmojiInputFilter filter;

    public final TextView textView;

    public EmojiTransformationHelper(TextView textView) {
        this.textView = textView;
        this.enabled = true;
        this.filter = new EmojiInputFilter(textView);
    }

    @Override
    public final void updateTransformation(boolean z) {
        // Rewraps only when z is true; false leaves the current transformation in place.
        if (z) {
            TextView textView2 = this.textView;
            TransformationMethod transformationMethod = textView2.getTransformationMethod();
            textView2.setTransformationMethod(wrapTransformationMethod(transformationMethod));
        }
    }

    @Override
    public final void setEnabled(boolean z) {
        // The flag is set first because both wrapping and filter processing read it.
        this.enabled = z;
        TextView textView2 = this.textView;
        TransformationMethod transformationMethod = textView2.getTransformationMethod();
        textView2.setTransformationMethod(wrapTransformationMethod(transformationMethod));
        TextView textView3 = this.textView;
        textView3.setFilters(processFilters(textView3.getFilters()));
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if (this.enabled) {
            // Password transformations are never wrapped, and an existing emoji wrapper is not
            // wrapped a second time.
            if (((transformationMethod instanceof EmojiTransformationMethod) ^ true) && ((transformationMethod instanceof PasswordTransformationMethod) ^ true)) {
                return new EmojiTransformationMethod(transformationMethod);
            }
            return transformationMethod;
        } else if (transformationMethod instanceof EmojiTransformationMethod) {
            // Disabling removes one layer only and restores the wrapped method.
            return ((EmojiTransformationMethod) transformationMethod).wrapped;
        } else {
            return transformationMethod;
        }
    }

    @Override
    public final InputFilter[] processFilters(InputFilter[] inputFilterArr) {
        if (!this.enabled) {
            // Collects the index of every EmojiInputFilter, so any such instance is removed, not
            // only this helper's own filter.
            SparseArray sparseArray = new SparseArray(1);
            int length = inputFilterArr.length;
            int i = 0;
            for (int i2 = 0; i2 < length; i2++) {
                InputFilter inputFilter = inputFilterArr[i2];
                if (inputFilter instanceof EmojiInputFilter) {
                    sparseArray.put(i2, inputFilter);
                }
            }
            if (sparseArray.size() == 0) {
                // With nothing to remove, the same array is returned rather than a copy.
                return inputFilterArr;
            }
            // Example: three filters with an emoji filter at index 1 give a two-slot array holding
            // entries 0 and 2, in their original order.
            InputFilter[] inputFilterArr2 = new InputFilter[inputFilterArr.length - sparseArray.size()];

            for (int i3 = 0; i3 < length; i3++) {
                if (sparseArray.indexOfKey(i3) < 0) {
                    inputFilterArr2[i] = inputFilterArr[i3];
                    i++;
                }
            }
            return inputFilterArr2;
        }
        int length2 = inputFilterArr.length;
        for (InputFilter inputFilter2 : inputFilterArr) {
            InputFilter inputFilter3 = this.filter;
            // Matched by identity, so a different EmojiInputFilter instance does not stop this one
            // from being appended.
            if (inputFilter2 == inputFilter3) {
                return inputFilterArr;
            }
        }
        InputFilter[] inputFilterArr3 = new InputFilter[(inputFilterArr.length + 1)];
        System.arraycopy(inputFilterArr, 0, inputFilterArr3, 0, length2);
        // The filter is appended after all existing filters.
        inputFilterArr3[length2] = this.filter;
        return inputFilterArr3;
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }
}
