package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * コイン利用履歴アイテム
 */
public class CoinUsageHistoryItemInfo {
  /** ID */
  public int id;
  /** 年月日 */
  public String date;
  /** 数量 */
  public long amount;
  /** 項目名 */
  public String name;
}
