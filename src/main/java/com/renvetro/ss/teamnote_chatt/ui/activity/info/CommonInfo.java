package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * 共通結果情報
 */
public class CommonInfo {
  /** Http コード */
  public int http_status = 0;
  /** ステータスコード */
  public int code = 0;
  /** 結果 */
  public boolean result;
  /** エラーメッセージ */
  public String message;

}
