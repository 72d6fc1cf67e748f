/*
 * Holds a boxed numeric response code and the list of purchasable product items.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.List;

/**
 * 購入可能な製品一覧
 */
public class Products {

    public Double code;

    /** 購入できる製品のリスト*/
    public List<ProductItem> payment_item_lists;

}
