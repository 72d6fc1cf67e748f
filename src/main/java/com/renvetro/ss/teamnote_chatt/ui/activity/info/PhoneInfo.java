/*
 * Response holder with HTTP status, code and the list of purchasable phone items.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.ArrayList;

/**
 * 電話　残り時間情報
 *
 */
public class PhoneInfo {
    public int http_status = 0;
    public int code = 0;
    public ArrayList<PhoneInfoItem> phone_list; // 利用可能なアイテム一覧
}
