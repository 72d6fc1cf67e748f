/*
 * Input filter for a thread-search keyword that accepts every edit by returning the source;
 * MAX_LENGTH is 50.
 */
package com.renvetro.ss.teamnote_chatt.inputfilter;

import android.text.InputFilter;
import android.text.Spanned;

public class FriendPlazaSearchThreadKeywordInputFilter implements InputFilter {

    /** 50文字以内 */
    public static final int MAX_LENGTH = 50;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return source;
    }

}
