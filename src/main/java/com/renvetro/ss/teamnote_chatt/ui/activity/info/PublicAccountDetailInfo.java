/*
 * Plain record of one official account: response status and code, id, names, caption and
 * description, thumbnail URL, display flags, friend-add count and subscription flag.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * 公式アカウント詳細情報
 *
 */

public class PublicAccountDetailInfo {
    public int http_status;
    public int code;
    public int id;
    public String name; //アカウント名
    public String username;
    public String caption;  //短い説明／定型句
    public String description;
    public String thumbnail_url;
    public boolean is_display; //true/false
    public boolean is_display_user_num; //true/false
    public int user_num;    //友達追加件数
    public boolean is_subscription; //true / false
}
