package org.jivesoftware.smack.util;

/**
 * Replacement for the Smack address helpers the app calls (goes with the replacement
 * {@link org.jivesoftware.smack.packet.Message}). An address is "name@domain/resource".
 */
public class StringUtils {

    /** The name before '@' ("" when there is none). */
    public static String parseName(String address) {
        if (address == null) {
            return null;
        }
        final int at = address.indexOf('@');
        return at < 0 ? "" : address.substring(0, at);
    }

    /** The address without its "/resource". */
    public static String parseBareAddress(String address) {
        if (address == null) {
            return null;
        }
        final int slash = address.indexOf('/');
        return slash < 0 ? address : address.substring(0, slash);
    }
}
