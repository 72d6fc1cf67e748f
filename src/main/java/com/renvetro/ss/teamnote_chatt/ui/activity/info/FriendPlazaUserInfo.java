/*
 * Wraps a list of recommended users with the response status and sends it through a Parcel. Both
 * sides handle http_status, status, a presence byte and the users list in that order. Each user is
 * rebuilt by its own Parcelable code through the class loader handed to readList.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * フレンド広場詳細 登録可能なおすすめユーザ情報
 */
public class FriendPlazaUserInfo implements Parcelable {

    /** HTTP レスポンスステータスコード */
    public int                    http_status;

    /** コマンドの実行結果をステータスで表す。Ajaxとしての結果を表す(200、404等) */
    public String                 status;

    /** usr 情報リスト */
    public ArrayList<FriendPlazaUser> users;

    public FriendPlazaUserInfo() {
    }

    protected FriendPlazaUserInfo(Parcel in) {
        http_status = in.readInt();
        status = in.readString();
        // 0x01 rebuilds the list; any other byte leaves users null, so an absent list and an empty
        // one stay apart.
        if (in.readByte() == 0x01) {
            users = new ArrayList();
            in.readList(users, FriendPlazaUser.class.getClassLoader());
        } else {
            users = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(http_status);
        dest.writeString(status);
        if (users == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(users);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FriendPlazaUserInfo> CREATOR = new Parcelable.Creator<FriendPlazaUserInfo>() {
        @Override
        public FriendPlazaUserInfo createFromParcel(Parcel in) {
            return new FriendPlazaUserInfo(in);
        }

        @Override
        public FriendPlazaUserInfo[] newArray(int size) {
            return new FriendPlazaUserInfo[size];
        }
    };
}
