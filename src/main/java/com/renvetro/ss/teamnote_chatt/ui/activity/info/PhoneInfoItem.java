package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * 電話 利用可能なアイテム一覧
 * @class PhoneInfoItem
 */

public class PhoneInfoItem {
    public int id; //購入可能プランID
    public String name; //プラン名
    /**
     * amount is a long here, whereas PremiumInfoItem.amount is an int.
     */
    public long amount; //料金
}
