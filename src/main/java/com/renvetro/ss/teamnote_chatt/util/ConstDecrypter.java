package com.renvetro.ss.teamnote_chatt.util;

/**
 * The app's decrypter of hidden constants. The constants were left out of the sources, and no
 * decoder is written here: it hands back what it is given, so no key is made from it.
 */
public class ConstDecrypter {

    public static String decrypt(String encrypted) {
        return encrypted;
    }
}
