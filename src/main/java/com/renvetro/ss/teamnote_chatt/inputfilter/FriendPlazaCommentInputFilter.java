package com.renvetro.ss.teamnote_chatt.inputfilter;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Removes line breaks from typed text so the comment stays on one line.
 */
public class FriendPlazaCommentInputFilter implements InputFilter {

    /** 1文字以上 */
    public static final int MIN_LENGTH = 1;

    /** 50文字以内 */
    public static final int MAX_LENGTH = 50;

    /** 無効なパターン (改行) */
    public static final String INVALID_PATTERN = "[\r\n]";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Plain text loses every CR and LF, so pasted "a\r\nb" becomes "ab".
        if (!(source instanceof Spanned)) {
            return source.toString().replaceAll(INVALID_PATTERN, "");
        }

        // Spanned (styled) input loses them too and keeps its spans; without one it is accepted
        // unchanged by returning null.
        SpannableStringBuilder text = new SpannableStringBuilder(source, start, end);
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == '\r' || text.charAt(i) == '\n') {
                text.delete(i, i + 1);
            }
        }
        return text.length() < end - start ? text : null;
    }

}
