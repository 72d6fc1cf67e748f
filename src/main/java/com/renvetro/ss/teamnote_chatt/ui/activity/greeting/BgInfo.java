package com.renvetro.ss.teamnote_chatt.ui.activity.greeting;

/**
 * Holds the image name and the thumbnail name of one background entry (GreetingRes). Both name
 * images that GreetingManager loads.
 */
public class BgInfo {
    private String fileName;
    private String thumbName;

    public BgInfo(String fileName, String thumbName) {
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
