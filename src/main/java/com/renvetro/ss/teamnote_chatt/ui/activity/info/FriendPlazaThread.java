/*
 * Holds one friend-plaza board thread: location, title, timestamps, comment count, nested category
 * and poster, and parcels it. The parcel order differs from the declaration order, since
 * comment_count and category come before the timestamps. The constructor and writeToParcel must
 * therefore be kept in step with each other, not with the field list.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendPlazaThread implements Parcelable {
  /** ID */
  public String id;
  /** 国 */
  public String country;
  /** 都道府県 */
  public String prefectures;
  /** エリア */
  public String area;
  /** タイトル */
  public String title;
  /** 登録日時 */
  public String created_at;
  /** 更新日時 */
  public String updated_at;
  /** コメント数 */
  public int comment_count;
  /** カテゴリ情報 */
  public FriendPlazaCategory category;
  /** ユーザー情報 */
  public FriendPlazaUser user;
  /** お気に入り */
  public boolean favorite;

  public FriendPlazaThread() {
  }

  /**
   * Mirrors writeToParcel step by step. readValue returns null where null was written, so category
   * and user may be null.
   */
  protected FriendPlazaThread(Parcel in) {
    id = in.readString();
    country = in.readString();
    prefectures = in.readString();
    area = in.readString();
    title = in.readString();
    comment_count = in.readInt();
    // The class loader lets readValue find FriendPlazaCategory's CREATOR; user below is read the
    // same way with FriendPlazaUser's loader.
    category = (FriendPlazaCategory) in.readValue(FriendPlazaCategory.class.getClassLoader());
    created_at = in.readString();
    updated_at = in.readString();
    user = (FriendPlazaUser) in.readValue(FriendPlazaUser.class.getClassLoader());
    favorite = in.readByte() != 0x00;
  }

  public static final Creator<FriendPlazaThread> CREATOR = new Creator<FriendPlazaThread>() {
    @Override
    public FriendPlazaThread createFromParcel(Parcel in) {
      return new FriendPlazaThread(in);
    }

    @Override
    public FriendPlazaThread[] newArray(int size) {
      return new FriendPlazaThread[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(country);
    dest.writeString(prefectures);
    dest.writeString(area);
    dest.writeString(title);
    dest.writeInt(comment_count);
    // writeValue tags the value's type, so null is written as null and a Parcelable through its
    // own writeToParcel.
    dest.writeValue(category);
    dest.writeString(created_at);
    dest.writeString(updated_at);
    dest.writeValue(user);
    // The flag travels as one byte, 0x01 or 0x00; the constructor treats any nonzero byte as true.
    dest.writeByte((byte) (favorite ? 0x01 : 0x00));
  }
}
