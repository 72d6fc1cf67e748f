/*
 * Restricts what can be typed into a text field to email-address characters and offers a separate
 * whole-string character check. filter sees each inserted chunk and either accepts it unchanged or
 * drops the whole chunk.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.text.InputFilter;
import android.text.Spanned;

public class EmailInputFilter implements InputFilter  {

    private static String CHARACTER = "0-9a-zA-Z\\.!#\\$%&\\'\\*\\+/=\\?\\^_`\\{\\|\\}~\\-";
    private static String EMAIL_PATTERN = String.format("^[%s]+@[%s]+\\.+[%s]+$",CHARACTER,CHARACTER,CHARACTER);
    private static String FILTER_PATTERN = String.format("^[@%s]+$",CHARACTER);

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning null keeps the edit as typed. Returning "" drops the inserted text, so pasting
        // "a b" is rejected entirely because of the space. A deletion has an empty source, which
        // fails the pattern, but replacing nothing with "" still lets the deletion happen.
        if(source.subSequence(start, end).toString().matches(FILTER_PATTERN) ) {
            return null;
        }

        return "";
    }

    public static boolean validation(String _stringEditext)
    {
        // The star also accepts an empty string; this character set is narrower than the one used
        // by filter.
        if (_stringEditext.matches("^[a-zA-Z0-9@._+-]*$")) {
            return true;
        }
        return false;
    }
}
