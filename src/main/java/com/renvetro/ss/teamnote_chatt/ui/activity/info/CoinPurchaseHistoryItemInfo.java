package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * コイン購入履歴アイテム
 */
public class CoinPurchaseHistoryItemInfo {
  /** ID */
  public int id;
  /** 購入日時 */
  public String date;
  /** 購入数量 */
  public long amount;
  /** 購入金額 */
  public String price;
}
