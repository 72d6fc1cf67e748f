package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.ArrayList;

/**
 * お絵かきルームセッション情報
 */
public class DrawRoomSessionInfo {
  /** HTTPステータス */
  public int http_status = 0;
  /** Code */
  public int code = 0;
  /** セッションID */
  public int id = 0;
  /** ルームID */
  public int draw_room_id = 0;
  /** ルームNo */
  public String draw_room_no = "";
  /** トピック名 */
  public String topic = "";
  /** 開設者名 */
  public String opened_username = "";
  /** 開設時間 */
  public String opened_at = "";
  /** タイムアウト */
  public String timeout_at = "";
  /** セッション開始時間 */
  public String started_at = "";
  /** 開始フラグ */
  public boolean is_started;
  /** セッション終了フラグ */
  public boolean is_closed = false;
  /** セッション終了時間 */
  public String closed_at = "";
  /** 残り時間 */
  public long remaining_time = 0;
  /** メンバー情報リスト */
  public ArrayList<DrawRoomMemberInfo> members = new ArrayList<DrawRoomMemberInfo>();
}
