/*
 * Holds text layout settings: a paint, a direction heuristic, a break strategy and a hyphenation
 * frequency. It is built either from those four values or from a PrecomputedText.Params. equals
 * compares the paint by chosen attributes rather than by identity, so holders with distinct but
 * matching paints compare equal. hashCode and toString read the paint the same way, through its
 * getters.
 */
package app.text;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    /**
     * The paint is stored by reference, so later changes to it change what equals, hashCode and
     * toString report.
     */
    public final TextPaint textPaint;
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;

    public TextLayoutParams(TextPaint textPaint, TextDirectionHeuristic textDirection, int breakStrategy, int hyphenationFrequency) {
        // On API 29 and up this builds a PrecomputedText.Params from the same arguments and
        // discards the result. The fields below come from the arguments on every API level.
        if (Build.VERSION.SDK_INT >= 29) {
            new PrecomputedText.Params.Builder(textPaint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDirection).build();
        }
        this.textPaint = textPaint;
        this.textDirection = textDirection;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    /**
     * PrecomputedText.Params exists only from API 28, so this constructor needs a device at that
     * level or above.
     */
    public TextLayoutParams(PrecomputedText.Params params) {
        this.textPaint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TextLayoutParams)) {
            return false;
        }
        TextLayoutParams textLayoutParams = (TextLayoutParams) obj;
        // Floats are compared with ==, so NaN never matches itself while 0.0 matches -0.0.
        // TextUtils.equals and the typeface branch allow nulls on either side. Direction
        // heuristics are compared by reference.
        return this.breakStrategy == textLayoutParams.breakStrategy && this.hyphenationFrequency == textLayoutParams.hyphenationFrequency && this.textPaint.getTextSize() == textLayoutParams.textPaint.getTextSize() && this.textPaint.getTextScaleX() == textLayoutParams.textPaint.getTextScaleX() && this.textPaint.getTextSkewX() == textLayoutParams.textPaint.getTextSkewX() && this.textPaint.getLetterSpacing() == textLayoutParams.textPaint.getLetterSpacing() && TextUtils.equals(this.textPaint.getFontFeatureSettings(), textLayoutParams.textPaint.getFontFeatureSettings()) && this.textPaint.getFlags() == textLayoutParams.textPaint.getFlags() && this.textPaint.getTextLocales().equals(textLayoutParams.textPaint.getTextLocales()) && (this.textPaint.getTypeface() == null ? textLayoutParams.textPaint.getTypeface() == null : this.textPaint.getTypeface().equals(textLayoutParams.textPaint.getTypeface())) && this.textDirection == textLayoutParams.textDirection;
    }

    @Override
    public final int hashCode() {
        // These are eight paint attributes followed by the direction, the break strategy and the
        // hyphenation frequency.
        Object[] values = new Object[11];
        values[0] = Float.valueOf(this.textPaint.getTextSize());
        values[1] = Float.valueOf(this.textPaint.getTextScaleX());
        values[2] = Float.valueOf(this.textPaint.getTextSkewX());
        values[3] = Float.valueOf(this.textPaint.getLetterSpacing());
        values[4] = Integer.valueOf(this.textPaint.getFlags());
        values[5] = this.textPaint.getTextLocales();
        values[6] = this.textPaint.getTypeface();
        values[7] = Boolean.valueOf(this.textPaint.isElegantTextHeight());
        values[8] = this.textDirection;
        values[9] = Integer.valueOf(this.breakStrategy);
        values[10] = Integer.valueOf(this.hyphenationFrequency);
        // Objects.hash treats null elements, such as a missing typeface, as hash 0.
        return Objects.hash(values);
    }

    @Override
    public final String toString() {
        // The output has the form {textSize=…, textScaleX=…, …, hyphenationFrequency=…}.
        StringBuilder sb = new StringBuilder("{");
        sb.append("textSize=" + this.textPaint.getTextSize());
        sb.append(", textScaleX=" + this.textPaint.getTextScaleX());
        sb.append(", textSkewX=" + this.textPaint.getTextSkewX());
        int sdkInt = Build.VERSION.SDK_INT;
        sb.append(", letterSpacing=" + this.textPaint.getLetterSpacing());
        sb.append(", elegantTextHeight=" + this.textPaint.isElegantTextHeight());
        sb.append(", textLocale=" + this.textPaint.getTextLocales());
        sb.append(", typeface=" + this.textPaint.getTypeface());
        // getFontVariationSettings is available only from API 26, so older devices omit this
        // entry.
        if (sdkInt >= 26) {
            sb.append(", variationSettings=" + this.textPaint.getFontVariationSettings());
        }
        sb.append(", textDir=" + this.textDirection);
        sb.append(", breakStrategy=" + this.breakStrategy);
        sb.append(", hyphenationFrequency=" + this.hyphenationFrequency);
        sb.append("}");
        return sb.toString();
    }
}
