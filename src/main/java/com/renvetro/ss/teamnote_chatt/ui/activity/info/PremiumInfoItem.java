package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * プレミアム 利用可能なアイテム一覧
 * @class PremiumInfoItem
 */

public class PremiumInfoItem {
    public int id;          //プランID
    /**
     * is_purchasable is an int flag, not a boolean.
     */
    public int is_purchasable; //購入可能
    public String name;         //プラン名
    public int amount; //料金
    public String product_id;   //製品id
}
