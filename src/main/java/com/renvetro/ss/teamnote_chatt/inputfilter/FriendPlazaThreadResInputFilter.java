/*
 * Input filter for a thread reply that accepts every edit by returning the source; MIN_LENGTH is 1
 * and MAX_LENGTH is 100.
 */
package com.renvetro.ss.teamnote_chatt.inputfilter;

import android.text.InputFilter;
import android.text.Spanned;

public class FriendPlazaThreadResInputFilter implements InputFilter {

    /** 1文字以上 */
    public static final int MIN_LENGTH = 1;

    /** 100文字以内 */
    public static final int MAX_LENGTH = 100;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        return source;
    }

}
