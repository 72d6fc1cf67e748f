/*
 * Describes one selectable feeling: a nullable id, name, description, image resource id and
 * selection state. It is parcelled with a presence byte before the boxed id, so a null id survives
 * the round trip.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 選択可能な感情情報
 */
public class FriendPlazaFeeling implements Parcelable {
  /** ID */
  public Integer id;
  /** 感情名 */
  public String name;
  /** 感情の説明 */
  public String description;
  /** 画像リソースID */
  public int imageResourceId;
  public boolean isSelected;

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A lone 0x00 byte marks a null id; otherwise 0x01 is followed by the int, e.g. id 7 writes
    // 0x01 then 7.
    if (id == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeInt(id);
    }
    dest.writeString(name);
    dest.writeString(description);
    dest.writeInt(imageResourceId);
    dest.writeByte((byte) (isSelected ? 0x01 : 0x00));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public FriendPlazaFeeling() {

  }

  protected FriendPlazaFeeling(Parcel in) {
    // Any byte other than 0x00 is taken as present, and the next int is read as the id.
    if (in.readByte() == 0x00) {
      id = null;
    } else {
      id = in.readInt();
    }
    name = in.readString();
    description = in.readString();
    imageResourceId = in.readInt();
    // Any nonzero byte reads as true, matching the 0x01 that writeToParcel writes for true.
    isSelected = in.readByte() != 0x00;
  }

  public static final Creator<FriendPlazaFeeling> CREATOR = new Creator<FriendPlazaFeeling>() {
    @Override
    public FriendPlazaFeeling createFromParcel(Parcel in) {
      return new FriendPlazaFeeling(in);
    }

    @Override
    public FriendPlazaFeeling[] newArray(int size) {
      return new FriendPlazaFeeling[size];
    }
  };
}
