package com.kddi.market.alml.util;

/**
 * Stand-in for the ALML library's Base64 helper: the same contract as android.util.Base64, which
 * does the work.
 */
public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
