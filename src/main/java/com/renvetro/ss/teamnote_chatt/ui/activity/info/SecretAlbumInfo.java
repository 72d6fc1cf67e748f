/*
 * Response holder for the secret album: HTTP status, status code, the item list, and the total
 * item count and size.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.ArrayList;

/**
 * シークレットアルバム一覧
 */
public class SecretAlbumInfo
{
    public int                       http_status; //HTTP レスポンスステータスコード
    public int                       code;        //ステータスコード
    public ArrayList<SecretAlbumItemInfo> secret_list; //画像一覧

    public int total_count; //総アイテム数
    public int total_size;  //総容量
}
