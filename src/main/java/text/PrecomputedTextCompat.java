/*
 * Holds the text layout settings used to precompute text: a paint, a text direction heuristic, a
 * line break strategy and a hyphenation frequency, built through Params.Builder or copied from a
 * platform PrecomputedText.Params. On API 29 or later each Params also carries a matching platform
 * object. Equality compares the paint attributes that affect layout plus the other settings,
 * choosing per API level which ones exist, and hashCode and toString read the same paint.
 */
package text;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

/**
 * {@link Params} keeps the various TextView/Paint configurations that will be used for layout
 * computation.
 * @see PrecomputedText.Params
 *
 */
public abstract class PrecomputedTextCompat implements Spannable {
    /**
     * All fields are final, so a Params never changes after construction, but the paint is held by
     * reference.
     */
    public static final class Params {
        private final int breakStrategy;
        private final int hyphenationFrequency;
        private final TextDirectionHeuristic textDirection;
        private final TextPaint textPaint;
        // Only set on API 29 or later
        final PrecomputedText.Params platformParams;

        /**
         * Copies the four settings from a platform object; below API 29 the platform reference is
         * not kept, so platformParams is null.
         */
        public Params(PrecomputedText.Params params) {
            textPaint = params.getTextPaint();
            textDirection = params.getTextDirection();
            breakStrategy = params.getBreakStrategy();
            hyphenationFrequency = params.getHyphenationFrequency();
            platformParams = Build.VERSION.SDK_INT < 29 ? null : params;
        }

        /**
         * Check if two params are the same for the layout purposes.
         *
         * The text direction is not compared here.
         *
         * @param other the other parameter
         *
         * @return true if the two params are the same for the layout purposes.
         */
        public boolean equalsParams(Params other) {
            // Break strategy and hyphenation frequency are compared only from API 23; on older
            // releases two Params differing only in these count as equal.
            if (Build.VERSION.SDK_INT >= 23) {
                if (breakStrategy != other.getBreakStrategy()
                        || hyphenationFrequency != other.getHyphenationFrequency()) {
                    return false;
                }
            }
            // Float attributes are compared with exact !=, so any difference in size, scale, skew
            // or letter spacing makes them unequal; TextUtils.equals treats two null font feature
            // settings as equal.
            if (textPaint.getTextSize() != other.getTextPaint().getTextSize()
                    || textPaint.getTextScaleX() != other.getTextPaint().getTextScaleX()
                    || textPaint.getTextSkewX() != other.getTextPaint().getTextSkewX()
                    || textPaint.getLetterSpacing() != other.getTextPaint().getLetterSpacing()
                    || !TextUtils.equals(textPaint.getFontFeatureSettings(),
                    other.getTextPaint().getFontFeatureSettings())
                    || textPaint.getFlags() != other.getTextPaint().getFlags()) {
                return false;
            }
            // From API 24 the whole locale list is compared; earlier releases compare the single
            // locale.
            if (Build.VERSION.SDK_INT >= 24) {
                if (!textPaint.getTextLocales().equals(other.getTextPaint().getTextLocales())) {
                    return false;
                }
            } else {
                if (!textPaint.getTextLocale().equals(other.getTextPaint().getTextLocale())) {
                    return false;
                }
            }

            // Two null typefaces match; a null on one side only does not.
            if (textPaint.getTypeface() == null) {
                if (other.getTextPaint().getTypeface() != null) {
                    return false;
                }
            } else if (!textPaint.getTypeface().equals(other.getTextPaint().getTypeface())) {
                return false;
            }

            return true;
        }

        public int getBreakStrategy() {
            return breakStrategy;
        }

        public int getHyphenationFrequency() {
            return hyphenationFrequency;
        }

        public TextDirectionHeuristic getTextDirection() {
            return textDirection;
        }

        public TextPaint getTextPaint() {
            return textPaint;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Params)) {
                return false;
            }
            Params params = (Params) o;
            // Adds the text direction, which equalsParams leaves out, compared by identity.
            return equalsParams(params) && textDirection == params.getTextDirection();
        }

        @Override
        public int hashCode() {
            // Hashes size, scale, skew, letter spacing, flags, locales, typeface,
            // elegantTextHeight, direction, strategy and frequency; the locale value follows the
            // same API 24 split as equalsParams.
            if (Build.VERSION.SDK_INT >= 24) {
                return ObjectsCompat.hash(textPaint.getTextSize(), textPaint.getTextScaleX(),
                        textPaint.getTextSkewX(), textPaint.getLetterSpacing(), textPaint.getFlags(),
                        textPaint.getTextLocales(), textPaint.getTypeface(),
                        textPaint.isElegantTextHeight(), textDirection, breakStrategy,
                        hyphenationFrequency);
            } else {
                return ObjectsCompat.hash(textPaint.getTextSize(), textPaint.getTextScaleX(),
                        textPaint.getTextSkewX(), textPaint.getLetterSpacing(), textPaint.getFlags(),
                        textPaint.getTextLocale(), textPaint.getTypeface(),
                        textPaint.isElegantTextHeight(), textDirection, breakStrategy,
                        hyphenationFrequency);
            }
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append("textSize=" + textPaint.getTextSize());
            builder.append(", textScaleX=" + textPaint.getTextScaleX());
            builder.append(", textSkewX=" + textPaint.getTextSkewX());
            builder.append(", letterSpacing=" + textPaint.getLetterSpacing());
            builder.append(", elegantTextHeight=" + textPaint.isElegantTextHeight());
            if (Build.VERSION.SDK_INT >= 24) {
                builder.append(", textLocale=" + textPaint.getTextLocales());
            } else {
                builder.append(", textLocale=" + textPaint.getTextLocale());
            }
            builder.append(", typeface=" + textPaint.getTypeface());
            // Font variation settings are printed only from API 26.
            if (Build.VERSION.SDK_INT >= 26) {
                builder.append(", variationSettings=" + textPaint.getFontVariationSettings());
            }
            builder.append(", textDir=" + textDirection);
            builder.append(", breakStrategy=" + breakStrategy);
            builder.append(", hyphenationFrequency=" + hyphenationFrequency);
            builder.append("}");
            return builder.toString();
        }

        /**
         * Used by Builder.build2; from API 29 it also builds the platform Params from the same
         * four values so both describe the same layout.
         */
        Params(TextPaint paint, TextDirectionHeuristic textDir, int strategy, int frequency) {
            platformParams = Build.VERSION.SDK_INT >= 29
                    ? new PrecomputedText.Params.Builder(paint).setBreakStrategy(strategy)
                            .setHyphenationFrequency(frequency).setTextDirection(textDir).build()
                    : null;
            textPaint = paint;
            textDirection = textDir;
            breakStrategy = strategy;
            hyphenationFrequency = frequency;
        }

        /**
         * A builder for creating {@link Params}.
         */
        public static class Builder {
            private int mBreakStrategy;
            private int mHyphenationFrequency;
            private final TextPaint mPaint;
            private TextDirectionHeuristic mTextDir;

            /**
             * Builder constructor
             *
             * @param paint A paint to be used for drawing.
             */
            public Builder(TextPaint paint) {
                // Below API 23 both settings are 0, from API 23 they are 1; text direction starts
                // as first-strong with a left-to-right fallback, and each setter returns the
                // builder for chaining.
                mPaint = paint;
                if (Build.VERSION.SDK_INT >= 23) {
                    mBreakStrategy = 1;  // High quality
                    mHyphenationFrequency = 1;  // Normal
                } else {
                    mHyphenationFrequency = 0;
                    mBreakStrategy = 0;
                }
                mTextDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            }

            /**
             * Set the line break strategy.
             *
             * @param strategy A line break strategy.
             */
            public Builder setBreakStrategy2(int strategy) {
                    mBreakStrategy = strategy;
                return this;
            }

            /**
             * Set the hyphenation frequency.
             *
             * @param frequency A hyphenation frequency.
             */
            public Builder setHyphenationFrequency2(int frequency) {
                    mHyphenationFrequency = frequency;
                return this;
            }

            /**
             * Set the text direction heuristic
             *
             * @param textDir A text direction heuristic
             */
            public Builder setTextDirection2(TextDirectionHeuristic textDir) {
                    mTextDir = textDir;
                return this;
            }

            /**
             * Build the {@link Params}
             *
             * @return the layout parameter
             */
            public Params build2() {
                // The paint is passed by reference, so later changes to it show up in the built
                // Params' equality, hashCode and toString.
                return new Params(mPaint, mTextDir, mBreakStrategy, mHyphenationFrequency);
            }
        }
    }
}
