package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.ArrayList;

/**
 * コイン購入履歴リスト情報
 */
public class CoinPurchaseHistoryInfo {
  /** HTTPコード */
  public int http_status = 0;
  /** ステータスコード */
  public int code = 0;
  /** 次回取得時の件数 */
  public long next_count;
  /** 履歴データリスト */
  public ArrayList<CoinPurchaseHistoryItemInfo> history;
}
