/*
 * Carries one mask entry between components as a Parcelable. writeToParcel writes id, sequence,
 * thumb and delete_flg, and the Parcel constructor reads them back in that same order, which the
 * two must keep. A field added to one needs the same place in the other. CREATOR is what the
 * platform calls to rebuild an instance.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * マスク情報 (one entry of the ulsee/mask list, MaskInfo.mask). MaskManager copies it into DbMask.
 */
public class Mask implements Parcelable {
    /** マスクID */
    public int id;
    /** 表示順 */
    public int sequence;
    /** サムネイル画像URL */
    public String thumb;
    /** 削除フラグ (1: 削除) */
    public int delete_flg;

    public Mask() {
    }

    protected Mask(Parcel in) {
        id = in.readInt();
        sequence = in.readInt();
        thumb = in.readString();
        delete_flg = in.readInt();
    }

    public static final Creator<Mask> CREATOR = new Creator<Mask>() {
        @Override
        public Mask createFromParcel(Parcel in) {
            return new Mask(in);
        }

        @Override
        public Mask[] newArray(int size) {
            return new Mask[size];
        }
    };

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(sequence);
        dest.writeString(thumb);
        dest.writeInt(delete_flg);
    }
}
