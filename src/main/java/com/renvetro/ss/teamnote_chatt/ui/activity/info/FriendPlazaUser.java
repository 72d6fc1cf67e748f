/*
 * Holds one user's profile and settings for the plaza, and flattens it into and rebuilds it from a
 * Parcel. The Parcel constructor and writeToParcel share one fixed sequence: id, the text fields
 * and age, prefectures and area, the photo and status fields, the premium flag, the feeling and
 * categories lists, the four setting strings, is_deleted, then is_block. Each boxed number and
 * each list is guarded by a one-byte presence flag, so null survives the trip. Replies and user
 * lists nest instances of this class, so an order change here affects their Parcels too.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * フレンド広場詳細情報
 */
public class FriendPlazaUser implements Parcelable {

    /**
     * Boxed so a missing id stays null; in the Parcel it is preceded by a 0/1 presence byte.
     */
    public Long                   id;

    /** ユーザ情報 USER ID */
    public String                 username;

    /** usr情報 ユーザ名 (ニックネーム) */
    public String                 nickname;

    /** usr情報 アバター0:男性1:女性 */
    public String                 sex;

    /** usr情報 アバター年齢（0〜） */
    public int                    age;

    /** usr情報 アバター 自己紹介メッセージ */
    public String                 message;

    /** usr情報 地域（国）ISO 3166 */
    public String                 country;

    /** usr情報 地域（日本の都道府県）（国が日本の場合のみ0：北海道〜）*/
    public Integer prefectures;

    /** usr情報 地域（北米の州）（国が北米の場合のみ）*/
    public Integer area;

    /** usr情報 アバター画像URL */
    public String                 photo;

    /** usr情報 最終アクセス日時(GMT) */
    public String                 last_access_time;

    /** usr情報 アバター画像バイナリ（無くても良い）*/
    public String                 photo_binary;

    /** usr情報 選択カテゴリIDが無い場合は0 */
    public String                 select_category;

    /** usr情報 プレミアムコースユーザの場合 1：プレミアムコースユーザ0：それ以外 */
    public int                    is_premium;

    /** usr情報 判定ID取得可否（フレンド広場全体の判定）*/
    public ArrayList<Integer> feeling;

    /** usr情報 カテゴリ */
    public ArrayList<String>      categories;

    /** usr情報 メニュー表示・非表示設定 未設定の場合はfalse*/
    public String  menu_disp;

    /** usr情報 公開投稿可否 */
    public String is_public;

    /** usr情報 通知音可否False:通知しない（notice_vibration が Trueの場合はバイブ通知する） */
    public String  notice_sound;

    /** usr情報　通知バイブ可否False :通知しない */
    public String  notice_vibration;

    /** usr情報　削除判定(0:false1:true) */
    public boolean is_deleted;

    /** usr情報　ブロック状態 	    1：ブロック中，0：ブロックしていない　*/
    public int is_block;

    /**
     * Leaves every field at its Java default, so lists and boxed numbers start null and primitives
     * start at 0 or false.
     */
    public FriendPlazaUser() {
    }

    protected FriendPlazaUser(Parcel in) {
        // Reads must mirror writeToParcel step for step; a 0 byte here means id was null and no
        // long follows.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        username = in.readString();
        nickname = in.readString();
        sex = in.readString();
        age = in.readInt();
        message = in.readString();
        country = in.readString();
        // prefectures and area each have their own flag byte, so either can be null alone; flags 1
        // then 0 read a prefectures int and leave area null.
        if (in.readByte() == 0) {
            prefectures = null;
        } else {
            prefectures = in.readInt();
        }
        if (in.readByte() == 0) {
            area = null;
        } else {
            area = in.readInt();
        }
        photo = in.readString();
        last_access_time = in.readString();
        photo_binary = in.readString();
        select_category = in.readString();
        is_premium = in.readInt();
        // Elements were written with type tags, so boxed integers and strings come back without a
        // custom CREATOR; a byte other than 0x01 leaves the list null.
        if (in.readByte() == 0x01) {
            feeling = new ArrayList();
            in.readList(feeling, Integer.class.getClassLoader());
        } else {
            feeling = null;
        }
        if (in.readByte() == 0x01) {
            categories = new ArrayList();
            in.readList(categories, String.class.getClassLoader());
        } else {
            categories = null;
        }
        menu_disp = in.readString();
        is_public = in.readString();
        notice_sound = in.readString();
        notice_vibration = in.readString();
        is_deleted = in.readByte() != 0x00;
        is_block = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write pairs with the read at the same position in the Parcel constructor; add any
        // new field to both at the same spot.
        if (id == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(id);
        }
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeString(sex);
        dest.writeInt(age);
        dest.writeString(message);
        dest.writeString(country);
        // The int is unboxed only after the null check, so a null value writes just the 0 flag.
        if (prefectures == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(prefectures);
        }
        if (area == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(area);
        }
        dest.writeString(photo);
        dest.writeString(last_access_time);
        dest.writeString(photo_binary);
        dest.writeString(select_category);
        dest.writeInt(is_premium);
        // A null list writes only 0x00, while an empty list writes 0x01 and a zero size, so null
        // and empty stay distinct after the trip.
        if (feeling == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(feeling);
        }
        if (categories == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(categories);
        }
        dest.writeString(menu_disp);
        dest.writeString(is_public);
        dest.writeString(notice_sound);
        dest.writeString(notice_vibration);
        dest.writeByte((byte) (is_deleted ? 0x01 : 0x00));
        dest.writeInt(is_block);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FriendPlazaUser> CREATOR = new Parcelable.Creator<FriendPlazaUser>() {
        @Override
        public FriendPlazaUser createFromParcel(Parcel in) {
            return new FriendPlazaUser(in);
        }

        @Override
        public FriendPlazaUser[] newArray(int size) {
            return new FriendPlazaUser[size];
        }
    };
}
