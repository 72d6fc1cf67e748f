package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.io.Serializable;

/**
 * スクラップブックの1件 (トークで送受信した画像・動画).
 * SqLiteLoader fills it from a transfer/video message; it travels in bundles as "ScrapInfo".
 */
public class ScrapInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** サムネイル (extra の thumb を復号したバイト列) */
    private byte[] thumbnail;

    /** ファイルID */
    private String tid;

    /** mimeType (ttype) */
    private String type;

    /** ファイル名 (tname) */
    private String name;

    /** メッセージ本文 (JSON) */
    private String toRawBody;

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnailBitmap(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToRawBody() {
        return toRawBody;
    }

    public void setToRawBody(String toRawBody) {
        this.toRawBody = toRawBody;
    }
}
