/*
 * Room-name filter that returns source.toString(), which keeps the inserted characters but drops
 * any spans; MAX_LENGTH is 20.
 */
package com.renvetro.ss.teamnote_chatt.inputfilter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * ルーム名の入力フィルタ
 */
public class RoomTopicInputFilter implements InputFilter {

    /** 20文字以内 */
    public static final int MAX_LENGTH = 20;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return source.toString();
    }

}
