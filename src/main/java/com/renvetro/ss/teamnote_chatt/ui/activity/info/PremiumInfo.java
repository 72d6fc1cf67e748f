/*
 * Response holder for HTTP status, code and the premium items available to purchase.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.ArrayList;

/**
 * プレミアム 購入可能アイテム情報
 *
 */
public class PremiumInfo {
    public int http_status = 0;
    public int code = 0;
    public ArrayList<PremiumInfoItem> premium_item_list; // 利用可能なアイテム一覧
}
