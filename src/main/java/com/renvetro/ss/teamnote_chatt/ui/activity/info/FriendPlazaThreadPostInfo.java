/*
 * Carries the result of posting to a friend-plaza thread: HTTP status, status string, post id and
 * error reason. These are parcelled as int, string, string, int.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * フレンズプラザ スレッド投稿情報
 */
public class FriendPlazaThreadPostInfo implements Parcelable {
  /** ステータスコード */
  public int http_status;
  /** 結果 */
  public String status;
  /** ID */
  public String id;
  /**エラー詳細  */
  public int error_reason;

  public FriendPlazaThreadPostInfo() {
  }

  /**
   * Reads fields in the exact order writeToParcel writes them; a new field belongs at the same
   * position in both methods.
   */
  protected FriendPlazaThreadPostInfo(Parcel in) {
    http_status = in.readInt();
    status = in.readString();
    id = in.readString();
    error_reason = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(http_status);
    dest.writeString(status);
    dest.writeString(id);
    dest.writeInt(error_reason);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<FriendPlazaThreadPostInfo> CREATOR = new Creator<FriendPlazaThreadPostInfo>() {
    @Override
    public FriendPlazaThreadPostInfo createFromParcel(Parcel in) {
      return new FriendPlazaThreadPostInfo(in);
    }

    @Override
    public FriendPlazaThreadPostInfo[] newArray(int size) {
      return new FriendPlazaThreadPostInfo[size];
    }
  };
}
