/*
 * Carries one reply of a plaza thread, with its author, between Android components by flattening
 * it into a Parcel and rebuilding it. writeToParcel and the Parcel constructor walk the fields in
 * one fixed order: id, comment number, comment, created_at, the two flags, then user. A Parcel
 * stores no field names, so changing the order on one side only shifts every later read. The
 * nullable Long is preceded by a presence byte, and each boolean travels as one byte.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * フレンド広場詳細情報
 */
public class FriendPlazaThreadRes implements Parcelable
{

    /** フレンド広場 返信投稿ID */
    public String                   id;

    public Long comment_number;

    /** コメント */
    public String comment;

    /** 作成日時(GMT) */
    public String created_at;

    /** 削除ボタン判定 true○/false× */
    public boolean deletable;

    /** 削除判定 0(false):未削除/1(true):削除 */
    public boolean is_deleted;

    /** ユーザ情報 */
    public FriendPlazaUser user;
    
    public FriendPlazaThreadRes() {
    }

    protected FriendPlazaThreadRes(Parcel in) {
        id = in.readString();
        // A 0 byte means the number was null and no long follows; 1 means a long is next.
        if (in.readByte() == 0) {
            comment_number = null;
        } else {
            comment_number = in.readLong();
        }
        comment = in.readString();
        created_at = in.readString();
        deletable = in.readByte() != 0;
        is_deleted = in.readByte() != 0;
        // readValue reads the type tag that writeValue wrote, so a null user comes back as null.
        user = (FriendPlazaUser) in.readValue(FriendPlazaUser.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        if (comment_number == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(comment_number);
        }
        dest.writeString(comment);
        dest.writeString(created_at);
        dest.writeByte((byte) (deletable ? 1 : 0));
        dest.writeByte((byte) (is_deleted ? 1 : 0));
        dest.writeValue(user);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FriendPlazaThreadRes> CREATOR = new Parcelable.Creator<FriendPlazaThreadRes>() {
        @Override
        public FriendPlazaThreadRes createFromParcel(Parcel in) {
            return new FriendPlazaThreadRes(in);
        }

        @Override
        public FriendPlazaThreadRes[] newArray(int size) {
            return new FriendPlazaThreadRes[size];
        }
    };
}
