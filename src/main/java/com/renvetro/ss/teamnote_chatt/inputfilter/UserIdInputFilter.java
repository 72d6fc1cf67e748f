/*
 * Filters user-id input, removing every character outside digits and lowercase ASCII letters from
 * plain-text input; MIN_LENGTH is 4 and MAX_LENGTH is 20.
 */
package com.renvetro.ss.teamnote_chatt.inputfilter;

import android.text.InputFilter;
import android.text.Spanned;

public class UserIdInputFilter implements InputFilter {

    /** 4文字以上 */
    public static final int MIN_LENGTH = 4;

    /** 20文字以内 */
    public static final int MAX_LENGTH = 20;

    /** 無効なパターン */
    public static final String INVALID_PATTERN = "[^0-9a-z]";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Plain input "Ab_1" becomes "b1"; spanned input is accepted unchanged by returning null.
        if (!(source instanceof Spanned)) {
            return source.toString().replaceAll(INVALID_PATTERN, "");
        }

        return null;
    }

}
