/*
 * Builds request properties carrying the OS name and a language code chosen from a locale string,
 * and encodes a bitmap as PNG bytes. The two methods are independent and keep no state.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class DrawHelpUtil {


    /**
     * Matches the locale string exactly: "ja_JP", "ko_KR", "zh_CN" and "zh_TW" map to their
     * language codes. Anything else, including a bare "ja", gives "en".
     */
    public static Bundle getBundle(String languageCode) {
        Bundle properties = new Bundle();
        properties.putString("os", "android");

        String chinese = Locale.JAPAN.toString() + "/" + Locale.CHINA.toString() + "/";
        String chineseTraditional = Locale.TAIWAN.toString() + "/" + Locale.KOREA.toString();

        if (languageCode.equals(Locale.JAPAN.toString())) {
            properties.putString("lang", "ja");
        } else if (languageCode.equals(Locale.KOREA.toString())) {
            properties.putString("lang", "ko");
        } else if (languageCode.equals(Locale.CHINA.toString())) {
            properties.putString("lang", "zh-Hans");
        } else if (languageCode.equals(Locale.TAIWAN.toString())) {
            properties.putString("lang", "zh-Hant");
        }
        else {
            properties.putString("lang", "en");
        }
        return properties;
    }

    /**
     * Encodes the bitmap losslessly, so the quality argument of 100 has no effect; a null bitmap
     * gives null.
     */
    public static byte[] getByte(Bitmap bm) {
        byte[] bytes = null;
        if (bm != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
        }

        return bytes;
    }

}
