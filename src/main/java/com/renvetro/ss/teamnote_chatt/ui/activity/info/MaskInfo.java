/*
 * Carries a response's HTTP status, status string and list of Mask entries across a Parcel.
 * writeToParcel and the Parcel constructor use one order: int status, string status, presence
 * byte, then the list, whose elements readList rebuilds with the Mask class loader.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * マスク画像リスト
 */
public class MaskInfo implements Parcelable
{

    public int              http_status;              //HTTP レスポンスステータスコード
    public String           status;                   //コマンドの実行結果をステータスで表す。Ajaxとしての結果を表す(200、404等)
    public ArrayList<Mask> mask;                     //マスクサービス情報

    public MaskInfo() {
    }

    protected MaskInfo(Parcel in) {
        http_status = in.readInt();
        status = in.readString();
        // A 0x01 byte means a list follows; otherwise mask stays null, matching the 0x00 that
        // writeToParcel emits for a null list.
        if (in.readByte() == 0x01) {
            mask = new ArrayList();
            in.readList(mask, Mask.class.getClassLoader());
        } else {
            mask = null;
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
        if (mask == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mask);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MaskInfo> CREATOR = new Parcelable.Creator<MaskInfo>() {
        @Override
        public MaskInfo createFromParcel(Parcel in) {
            return new MaskInfo(in);
        }

        @Override
        public MaskInfo[] newArray(int size) {
            return new MaskInfo[size];
        }
    };
}
