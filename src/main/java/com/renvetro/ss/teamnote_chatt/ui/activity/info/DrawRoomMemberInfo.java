package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * お絵かきルームメンバー情報
 */
public class DrawRoomMemberInfo {
  /** ユーザ名 */
  public String username;
  /** ニックネーム */
  public String nickname;
  /** ルーム作成者かどうか */
  public boolean is_owner;
}
