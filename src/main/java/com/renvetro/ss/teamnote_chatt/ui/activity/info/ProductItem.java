package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * 製品情報
 */
public class ProductItem {

    /**製品ID**/
    public String product_id;

    /**製品名*/
    public String name;

    /**価格**/
    public String price;

    /**開始日時**/
    public String start_stamp;

    /**説明**/
    public String description;

    /**AU　製品ID**/
    public String au_item_id;

    /**au アイテム価格**/
    public String au_item_price;

    /**購入額**/
    public int amount;

    /**
     * price and au_item_price are strings, while amount, amount_main and amount_sub are ints.
     * Nothing here keeps them consistent.
     */
    public int amount_main;

    public int amount_sub;

    public int log_id;

    public int sequence;

    /**イメージURL**/
    public String image_url;

    /**購読中**/
    public boolean isSubscription;

    public String end_stamp;
}
