package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * ルームメンバー参加情報
 */
public class DrawRoomSessionMemberInfo {
  /** HTTPステータス */
  public int http_status;
  /** ステータスコード */
  public int code;
  /** ID */
  public int id;
  /** ルーム編成ID */
  public int draw_room_session_id;
  /** メンバーユーザー名 */
  public String member_username;
  /** 参加フラグ */
  public boolean is_joined;
  /** 退出フラグ */
  public boolean is_left;
  /** 参加日時 */
  public String joined_at;
  /** 退出日時 */
  public String left_at;
  /** 残り時間 */
  public long remaining_time;
}
