/*
 * Records the text around the cursor in an EditorInfo for input methods. On API 30 and later, it
 * passes the text to the platform setter. Below that, it writes the text and the selection bounds
 * into the extras Bundle under fixed keys. Text is withheld for password input types or
 * out-of-range offsets, and text longer than 2048 chars is trimmed around the selection without
 * splitting surrogate pairs.
 */
package editor;

import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import androidx.core.util.Preconditions;

public abstract class EditorInfoCompat {
    private static final String[] EMPTY_STRINGS = new String[0];

    private abstract static class Api30Impl {
        static void setInitialSurroundingSubText(EditorInfo info,
                                                 CharSequence sequence, int subTextStart) {
            info.setInitialSurroundingSubText(sequence, subTextStart);
        }
    }

    /**
     * type 0 tests for a low surrogate and type 1 for a high surrogate; any other type returns
     * false.
     */
    private static boolean isSurrogateAt(CharSequence sequence, int offset, int type) {
        if (type != 0) {
            if (type != 1) {
                return false;
            }
            return Character.isHighSurrogate(sequence.charAt(offset));
        }
        return Character.isLowSurrogate(sequence.charAt(offset));
    }

    private static boolean isPasswordInputType(int inputType) {
        // Keeps the low 12 bits of inputType and compares them with the three values treated as
        // password input.
        int variation = inputType & 4095;
        return variation == 129 || variation == 225 || variation == 18;
    }

    public static void setSurroundingText(EditorInfo editorInfo, CharSequence surroundingText,
                                          int cursorOffset) {
        Preconditions.checkNotNull(surroundingText);
        if (Build.VERSION.SDK_INT >= 30) {
            Api30Impl.setInitialSurroundingSubText(editorInfo, surroundingText, cursorOffset);
            return;
        }
        int selectionStart = editorInfo.initialSelStart;
        int selectionEnd = editorInfo.initialSelEnd;
        // Orders the selection bounds and makes them relative to the start of surroundingText; for
        // example, selection 12..10 with cursorOffset 5 gives 5..7.
        int relativeStart = selectionStart > selectionEnd ? selectionEnd - cursorOffset : selectionStart
                - cursorOffset;
        int relativeEnd = selectionStart > selectionEnd ? selectionStart - cursorOffset : selectionEnd
                - cursorOffset;
        int length = surroundingText.length();
        // An invalid offset stores null text with both bounds 0, which clears any previously
        // stored surrounding text.
        if (cursorOffset < 0 || relativeStart < 0 || relativeEnd > length) {
            putSurroundingBundle(editorInfo, null, 0, 0);
        } else if (isPasswordInputType(editorInfo.inputType)) {
            putSurroundingBundle(editorInfo, null, 0, 0);
        } else if (length <= 2048) {
            putSurroundingBundle(editorInfo, surroundingText, relativeStart, relativeEnd);
        } else {
            putTrimmedSurroundingBundle(editorInfo, surroundingText, relativeStart, relativeEnd);
        }
    }

    /**
     * Treats the given text as starting at offset 0 of the editor content.
     */
    public static void setSurroundingTextAtStart(EditorInfo editorInfo, CharSequence charSequence) {
        if (Build.VERSION.SDK_INT >= 30) {
            Api30Impl.setInitialSurroundingSubText(editorInfo, charSequence, 0);
        } else {
            setSurroundingText(editorInfo, charSequence, 0);
        }
    }

    /**
     * Creates extras if absent, then stores the text as a SpannableStringBuilder copy, or null
     * when t is null, along with the head and end offsets.
     */
    private static void putSurroundingBundle(EditorInfo editorInfo, CharSequence t,
                                             int cs, int sqLength) {
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        SpannableStringBuilder spannableStringBuilder = t != null ? new SpannableStringBuilder(t) : null;
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", spannableStringBuilder);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", cs);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", sqLength);
    }

    private static void putTrimmedSurroundingBundle(EditorInfo editorInfo, CharSequence text,
                                                    int start, int end) {
        // Selections longer than 1024 chars are dropped from the kept text
        int selectionOrigin;
        // A selection of up to 1024 chars is kept, and it uses part of the 2048 budget.
        int selectionLength = end - start;
        if (selectionLength > 1024) {
            selectionOrigin = 0;
        } else {
            selectionOrigin = selectionLength;
        }
        int textLength = text.length();
        int remainingAfter = textLength - end;

        // At most 80% of the remaining budget goes before the selection. Example: start 3000, end
        // 3010, length 5000 gives budget 2038, afterBudget 408, after 408, before 1630 and
        // subStart 1370.
        int availableBudget = 2048 - selectionOrigin;
        int afterBudget = availableBudget - Math.min(start, (int) (availableBudget * 0.8d));
        int after = Math.min(remainingAfter, afterBudget);
        int before = Math.min(start, availableBudget - after);
        int subStart = start - before;
        // If the kept range would start on a low surrogate, it starts one char later so that a
        // pair is not split.
        if (isSurrogateAt(text, subStart, 0)) {
            subStart++;
            before--;
        }
        // Likewise, a final high surrogate whose low half would be cut off is dropped.
        if (isSurrogateAt(text, (end + after) - 1, 1)) {
            after--;
        }
        int total = before + selectionOrigin + after;
        // With the selection kept, one contiguous slice is stored. Otherwise the before and after
        // slices are joined, and head and end are both equal to before.
        if (selectionOrigin == selectionLength) {
            CharSequence bundled = text.subSequence(subStart, subStart + total);
            putSurroundingBundle(editorInfo, bundled, before + 0, before + selectionOrigin);
            return;
        }
        CharSequence concat = TextUtils.concat(text.subSequence(subStart, subStart + before),
                text.subSequence(end, end + after));
        putSurroundingBundle(editorInfo, concat, before + 0, before + selectionOrigin);
    }
}
