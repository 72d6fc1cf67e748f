/*
 * Plain public fields for one item: id, is_charged, name and amount.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

public class ThemePaymentInfoItem {
    public int    id;
    public int    is_charged;
    public String name;
    public long  amount;
}
