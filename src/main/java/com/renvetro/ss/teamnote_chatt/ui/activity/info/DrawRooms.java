package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.ArrayList;

/**
 * お絵かき一覧情報
 */

public class DrawRooms {
  /** 残り時間 */
  public static int sRemainTime = -1;
  /** Http コード */
  public int http_status;
  /** ステータスコード */
  public int code;
  /** お絵かきルーム一覧 */
  public ArrayList<DrawRoomInfo> draw_rooms;
}
