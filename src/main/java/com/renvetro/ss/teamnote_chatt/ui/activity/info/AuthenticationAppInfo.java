/*
 * Holds one linked app's id, name, image URL, list of uses and link date. It carries them between
 * Android components as a Parcelable: the parcel constructor reads the fields in exactly the order
 * writeToParcel writes them.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * アプリ連携情報保持クラス
 */
public class AuthenticationAppInfo implements Parcelable {

  /** アプリID */
  public String app_id;
  /** アプリ名称 */
  public String app_name;
  /** イメージ画像URL */
  public String app_image_url;
  /** 利用一覧 */
  public ArrayList<String> used_info;
  /** 連携日時 */
  public String coop_date;

  public AuthenticationAppInfo() {
  }

  /**
   * Reads three strings, the string list, then coop_date; changing the order on either side shifts
   * every later field.
   */
  protected AuthenticationAppInfo(Parcel in) {
    app_id = in.readString();
    app_name = in.readString();
    app_image_url = in.readString();
    // createStringArrayList gives null when a null list was written, so used_info may come back
    // null.
    used_info = in.createStringArrayList();
    coop_date = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(app_id);
    dest.writeString(app_name);
    dest.writeString(app_image_url);
    dest.writeStringList(used_info);
    dest.writeString(coop_date);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<AuthenticationAppInfo> CREATOR = new Creator<AuthenticationAppInfo>() {
    @Override
    public AuthenticationAppInfo createFromParcel(Parcel in) {
      return new AuthenticationAppInfo(in);
    }

    @Override
    public AuthenticationAppInfo[] newArray(int size) {
      return new AuthenticationAppInfo[size];
    }
  };
}
