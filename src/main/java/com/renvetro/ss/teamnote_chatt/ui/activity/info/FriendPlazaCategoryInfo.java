/*
 * Wraps a category list response (HTTP status, status string, categories) for parcelling. A
 * leading byte marks whether the list is present, so a null list comes back null rather than
 * empty.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * フレンズプラザ カテゴリ情報保持
 */
public class FriendPlazaCategoryInfo implements Parcelable {
  public int http_status;
  public String status;
  public ArrayList<FriendPlazaCategory> categories;

  public FriendPlazaCategoryInfo() {
  }

  protected FriendPlazaCategoryInfo(Parcel in) {
    http_status = in.readInt();
    status = in.readString();
    // 0x01 means a list follows; any other byte leaves categories null. FriendPlazaCategory's
    // class loader lets readList rebuild each element through its CREATOR.
    if (in.readByte() == 0x01) {
      categories = new ArrayList<FriendPlazaCategory>();
      in.readList(categories, FriendPlazaCategory.class.getClassLoader());
    } else {
      categories = null;
    }
  }

  public static final Creator<FriendPlazaCategoryInfo> CREATOR = new Creator<FriendPlazaCategoryInfo>() {
    @Override
    public FriendPlazaCategoryInfo createFromParcel(Parcel in) {
      return new FriendPlazaCategoryInfo(in);
    }

    @Override
    public FriendPlazaCategoryInfo[] newArray(int size) {
      return new FriendPlazaCategoryInfo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(http_status);
    dest.writeString(status);
    if (categories == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      // Each element is written as a Parcelable value, which the constructor's readList restores.
      dest.writeList(categories);
    }
  }
}
