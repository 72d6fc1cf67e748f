/*
 * Logging helpers: largeLog writes long text to Log.d in chunks, while both dbg overloads have
 * empty bodies and drop their messages.
 */
package com.renvetro.ss.teamnote_chatt;

import android.util.Log;

public class Logger {

    /** デバッグのトレースを出力するか。 */
    private static final boolean DEBUG_TRACE_VERBOSE = false;


    public static final void dbg(String string) {
        dbg(null, string);
    }

    /**
     * Recurses in 4000-character chunks: 9000 characters log as 4000, 4000, then 1000. A null
     * content throws.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            Log.d(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            Log.d(tag, content);
        }

    }

    public static final void dbg(String stack, String string) {
    }

}
