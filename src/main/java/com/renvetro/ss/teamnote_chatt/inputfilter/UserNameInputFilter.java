/*
 * Filters user-name input, keeping space, ASCII letters, digits and punctuation, ideographic
 * space, Hiragana, Katakana, CJK ideographs and CJK symbols; MIN_LENGTH is 1 and MAX_LENGTH is 20.
 */
package com.renvetro.ss.teamnote_chatt.inputfilter;

import android.text.InputFilter;
import android.text.Spanned;

public class UserNameInputFilter implements InputFilter {

    /** 1文字以上 */
    public static final int MIN_LENGTH = 1;

    /** 20文字以内 */
    public static final int MAX_LENGTH = 20;

    /** 無効なパターン */
    public static final String INVALID_PATTERN = "[^ \\p{Alnum}\\p{Punct}\u3000\\p{InHiragana}\\p{InKatakana}\\p{InCJKUnifiedIdeographs}\\p{InCJKSymbolsAndPunctuation}]";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Plain "Bob😀" becomes "Bob", because neither half of the emoji's surrogate pair is in an
        // allowed class; spanned input is accepted unchanged.
        if (!(source instanceof Spanned)) {
            return source.toString().replaceAll(INVALID_PATTERN, "");
        }

        return null;
    }

}
