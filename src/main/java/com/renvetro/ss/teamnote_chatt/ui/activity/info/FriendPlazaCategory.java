/*
 * Holds one friend-plaza category (id, name, my-category flag and registered count). It is
 * parcelled as four values in fixed order: int, string, int, int.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * カテゴリー項目
 */
public class FriendPlazaCategory implements Parcelable {
  /** カテゴリID */
  public int category_id;
  /** カテゴリ名 */
  public String category_name;
  /** マイカテゴリフラグ */
  public int my_category;
  /** マイカテゴリ登録数 */
  public int registered;

  public FriendPlazaCategory() {
  }

  /**
   * Must read in the same order writeToParcel writes. my_category is an int here, not a boolean,
   * so any value such as 2 survives the round trip unchanged.
   */
  protected FriendPlazaCategory(Parcel in) {
    category_id = in.readInt();
    category_name = in.readString();
    my_category = in.readInt();
    registered = in.readInt();
  }

  public static final Creator<FriendPlazaCategory> CREATOR = new Creator<FriendPlazaCategory>() {
    @Override
    public FriendPlazaCategory createFromParcel(Parcel in) {
      return new FriendPlazaCategory(in);
    }

    @Override
    public FriendPlazaCategory[] newArray(int size) {
      return new FriendPlazaCategory[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(category_id);
    dest.writeString(category_name);
    dest.writeInt(my_category);
    dest.writeInt(registered);
  }
}
