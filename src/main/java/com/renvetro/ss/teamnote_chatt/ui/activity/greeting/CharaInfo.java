/*
 * Holds one character entry: a thumbnail resource id, a file name and a GIF resource id. They are
 * set together by the full constructor or one by one by the setters. The ids are Integer objects,
 * so the empty constructor leaves them null rather than 0.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.greeting;

public class CharaInfo {
    private Integer thumbResId;
    private String fileName;
    private Integer gifResId;

    public CharaInfo() {
    }

    public CharaInfo(Integer thumbResId,String fileName, Integer gifResId) {
        this.thumbResId = thumbResId;
        this.fileName = fileName;
        this.gifResId = gifResId;
    }
    public Integer getGifResId() {
        return gifResId;
    }
    public void setGifResId(Integer gifResId) {
        this.gifResId = gifResId;
    }
    public Integer getThumbResId() {
        return thumbResId;
    }
    public void setThumbResId(Integer thumbResId) {
        this.thumbResId = thumbResId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
