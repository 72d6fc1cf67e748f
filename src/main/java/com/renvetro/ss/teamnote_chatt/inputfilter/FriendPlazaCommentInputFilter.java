package com.renvetro.ss.teamnote_chatt.inputfilter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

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

        // Plain text loses every CR and LF, so pasted "a\r\nb" becomes "ab"; so does spanned
        // (styled) input that holds one. Other spanned input is accepted unchanged by returning null.
        if (!(source instanceof Spanned) || Pattern.compile(INVALID_PATTERN).matcher(source).find()) {
            return source.toString().replaceAll(INVALID_PATTERN, "");
        }

        return null;
    }

}
