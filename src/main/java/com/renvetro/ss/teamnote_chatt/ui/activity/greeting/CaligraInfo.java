package com.renvetro.ss.teamnote_chatt.ui.activity.greeting;

/**
 * Holds the image name and the thumbnail name of one calligraphy (greeting words) entry (GreetingRes). Both name
 * images that GreetingManager loads.
 */
public class CaligraInfo {
    private String fileName;
    private String thumbName;

    public CaligraInfo(String fileName, String thumbName) {
        this.fileName = fileName;
        this.thumbName = thumbName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getThumbName() {
        return thumbName;
    }
}
