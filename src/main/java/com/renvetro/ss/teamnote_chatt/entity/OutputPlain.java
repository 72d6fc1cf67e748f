/*
 * Carries two message strings and tests whether text is non-empty and wrapped in braces like a
 * JSON object.
 */
package com.renvetro.ss.teamnote_chatt.entity;

import android.text.TextUtils;

public class OutputPlain {

    public String list_message;
    public String notification_message;

    public static boolean isJson(String message) {
        return !TextUtils.isEmpty(message)
                && message.startsWith("{") && message.endsWith("}");
    }

}
