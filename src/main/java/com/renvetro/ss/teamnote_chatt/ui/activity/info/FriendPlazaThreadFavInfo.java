/*
 * Carries the result of adding a friend-plaza thread to favourites: HTTP status, status string,
 * accepted flag and error reason. These are parcelled as int, string, byte, int.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * フレンズプラザ お気に入り追加情報
 */
public class FriendPlazaThreadFavInfo implements Parcelable {
  /** ステータスコード */
  public int http_status;
  /** 結果 */
  public String status;
  /** サーバ受付結果 */
  public boolean result;
  /** エラー詳細 */
  public int error_reason;

  public FriendPlazaThreadFavInfo() {
  }

  protected FriendPlazaThreadFavInfo(Parcel in) {
    http_status = in.readInt();
    status = in.readString();
    // Any nonzero byte reads as true, matching the 0x01 written for true.
    result = in.readByte() != 0x00;
    error_reason = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(http_status);
    dest.writeString(status);
    dest.writeByte((byte) (result ? 0x01 : 0x00));
    dest.writeInt(error_reason);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<FriendPlazaThreadFavInfo> CREATOR = new Creator<FriendPlazaThreadFavInfo>() {
    @Override
    public FriendPlazaThreadFavInfo createFromParcel(Parcel in) {
      return new FriendPlazaThreadFavInfo(in);
    }

    @Override
    public FriendPlazaThreadFavInfo[] newArray(int size) {
      return new FriendPlazaThreadFavInfo[size];
    }
  };
}
