/*
 * Holds a thread's reply list with its status and delete result, and moves it across a Parcel. The
 * Parcel constructor reads http_status, status, a presence byte with the list, deletable and
 * error_reason in exactly the order writeToParcel writes them, so the two must change together.
 * The presence byte keeps a null comments list distinct from an empty one.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * フレンド広場詳細情報
 */
public class FriendPlazaThreadResInfo implements Parcelable
{

    /** HTTP レスポンスステータスコード */
    public int                        http_status;

    /** コマンドの実行結果をステータスで表す。Ajaxとしての結果を表す(200、404等) */
    public String                     status;

    /** 返信一覧 */
    public ArrayList<FriendPlazaThreadRes> comments;

    /** スレッド削除判定 */
    public boolean                    deletable;

    /** スレッド削除エラー結果（権限異常エラー）1003、 フレンド広場2035 */
    public int                        error_reason;
    
    public FriendPlazaThreadResInfo() {
    }

    protected FriendPlazaThreadResInfo(Parcel in) {
        http_status = in.readInt();
        status = in.readString();
        // Only 0x01 rebuilds a list; readList fills the new ArrayList, using the reply class
        // loader so each element is rebuilt through its own CREATOR.
        if (in.readByte() == 0x01) {
            comments = new ArrayList();
            in.readList(comments, FriendPlazaThreadRes.class.getClassLoader());
        } else {
            comments = null;
        }
        deletable = in.readByte() != 0x00;
        error_reason = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(http_status);
        dest.writeString(status);
        if (comments == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(comments);
        }
        // deletable goes out as 0x01 or 0x00, and any nonzero byte reads back as true.
        dest.writeByte((byte) (deletable ? 0x01 : 0x00));
        dest.writeInt(error_reason);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FriendPlazaThreadResInfo> CREATOR = new Parcelable.Creator<FriendPlazaThreadResInfo>() {
        @Override
        public FriendPlazaThreadResInfo createFromParcel(Parcel in) {
            return new FriendPlazaThreadResInfo(in);
        }

        @Override
        public FriendPlazaThreadResInfo[] newArray(int size) {
            return new FriendPlazaThreadResInfo[size];
        }
    };
}
