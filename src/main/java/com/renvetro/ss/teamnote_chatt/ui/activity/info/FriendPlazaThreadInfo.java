/*
 * Wraps a thread list response (HTTP status, status string, boards) for parcelling. A leading byte
 * marks whether the list is present, so a null list comes back null rather than empty.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * フレンズプラザ スレッド情報保持
 */
public class FriendPlazaThreadInfo implements Parcelable {
  /** ステータスコード */
  public int http_status;
  /** 結果 */
  public String status;
  /** 板リスト */
  public ArrayList<FriendPlazaThread> boards;

  public FriendPlazaThreadInfo() {
  }

  protected FriendPlazaThreadInfo(Parcel in) {
    http_status = in.readInt();
    status = in.readString();
    // 0x01 means a list follows; any other byte leaves boards null. FriendPlazaThread's class
    // loader lets readList rebuild each element through its CREATOR.
    if (in.readByte() == 0x01) {
      boards = new ArrayList<FriendPlazaThread>();
      in.readList(boards, FriendPlazaThread.class.getClassLoader());
    } else {
      boards = null;
    }
  }

  public static final Creator<FriendPlazaThreadInfo> CREATOR = new Creator<FriendPlazaThreadInfo>() {
    @Override
    public FriendPlazaThreadInfo createFromParcel(Parcel in) {
      return new FriendPlazaThreadInfo(in);
    }

    @Override
    public FriendPlazaThreadInfo[] newArray(int size) {
      return new FriendPlazaThreadInfo[size];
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
    if (boards == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      // Each thread is written as a Parcelable value, including its nested category and user.
      dest.writeList(boards);
    }
  }
}
