package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * お絵かきルーム情報
 */
public class DrawRoomInfo {
  /** ID */
  public int id;
  /** ルーム番号 */
  public int num;
  /** お題 */
  public String topic;
  /** 利用中 */
  public boolean is_using;
  /** 参加人数 */
  public int joined_num;
  /** 待機人数 */
  public int reserved_num;
  /** 最大人数 */
  public int max;
}
