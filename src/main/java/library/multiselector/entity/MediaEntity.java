/*
 * Holds one media item's type, date text and path, all set by the constructor; only the path has a
 * getter here, and toString prints all three fields.
 */
package library.multiselector.entity;

import library.multiselector.common.MediaPathUtil;

public class MediaEntity {

    private MediaPathUtil.MediaType mediaType;

    private String date;

    private String path;

    public MediaEntity(MediaPathUtil.MediaType mediaType, String date, String path) {
        this.mediaType = mediaType;
        this.date = date;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "MediaEntity{" +
                "mediaType=" + mediaType +
                ", date='" + date + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
