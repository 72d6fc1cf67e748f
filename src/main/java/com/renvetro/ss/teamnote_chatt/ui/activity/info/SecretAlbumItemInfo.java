/*
 * One secret album entry with file id, path, MIME and file types, thumbnail, category and size;
 * isSelected starts false.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * シークレットアルバム一覧アイテム
 */
public class SecretAlbumItemInfo
{
    public String fid;
    public String path;
    public String mimetype;
    public String thumb;
    public String file_type;
    public String category;
    public long size;

    // 選択状態
    public boolean isSelected = false;
}
