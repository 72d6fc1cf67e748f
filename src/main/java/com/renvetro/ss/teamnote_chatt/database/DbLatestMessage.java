/*
 * Stores the latest message per conversation in the latest_message table and maps each row to and
 * from a plain object. Rows are scoped by aid plus one of user, guser or party. The static delete
 * methods remove a conversation's rows, split by the biz flag. save sends users whose name
 * contains public., other than the official account, to a shared aid of 0 and reuses their
 * existing row found by searchByUser, so a later save updates that row instead of adding another.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class DbLatestMessage {

    public static final String TABLE_NAME = "latest_message";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_AID = "aid";
    public static final String FIELD_USER = "user";
    public static final String FIELD_PARTY = "party";
    public static final String FIELD_CALL_ID = "call_id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_EXTRA = "extra";
    public static final String FIELD_DATETIME = "datetime";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_GUSER = "guser";
    public static final String FIELD_BIZ = "biz";
    public static final String FIELD_MID = "mid";

    public static final int TYPE_HIDDEN = -1; //非表示
    public static final int TYPE_SYSTEM = 0;
    public static final int TYPE_SELF = 1;
    public static final int TYPE_ANOTHER = 2;

    public DbLatestMessage() {
    }

    public Long id;
    public String party;
    public Long aid;
    public String user;
    public Integer type;
    public String body;
    public String extra;
    public Date datetime;
    public String uuid;
    public String guser;
    public Boolean biz;
    public String mid;
    public Long callId;

    public ContentValues toContentValues(boolean includeId) {
        ContentValues values = new ContentValues();

        if (includeId) {
            values.put(FIELD_ID, this.id);
        }

        values.put(FIELD_AID, this.aid);
        values.put(FIELD_PARTY, this.party);
        values.put(FIELD_USER, this.user);
        values.put(FIELD_TYPE, this.type);
        values.put(FIELD_BODY, this.body);
        values.put(FIELD_EXTRA, this.extra);
        // datetime is written as the text from DbHelper.getStringFromDate and read back with
        // DbHelper.getDateFromString.
        values.put(FIELD_DATETIME, DbHelper.getStringFromDate(this.datetime));
        values.put(FIELD_UUID, this.uuid);
        values.put(FIELD_GUSER, this.guser);
        values.put(FIELD_BIZ, this.biz);
        values.put(FIELD_MID, this.mid);
        values.put(FIELD_CALL_ID, this.callId);

        return values;
    }

    public void fromContentValues(ContentValues values) {
        this.id = values.getAsLong(FIELD_ID);
        this.aid = values.getAsLong(FIELD_AID);
        this.party = values.getAsString(FIELD_PARTY);
        this.user = values.getAsString(FIELD_USER);
        this.type = values.getAsInteger(FIELD_TYPE);
        this.body = values.getAsString(FIELD_BODY);
        this.extra = values.getAsString(FIELD_EXTRA);
        this.datetime = DbHelper.getDateFromString(values.getAsString(FIELD_DATETIME));
        this.uuid = values.getAsString(FIELD_UUID);
        this.guser = values.getAsString(FIELD_GUSER);
        this.biz = values.getAsBoolean(FIELD_BIZ);
        this.mid = values.getAsString(FIELD_MID);
        this.callId = values.getAsLong(FIELD_CALL_ID);
    }

    /**
     * Looks only at user, across every aid, and returns the _id of the first match as an int, or 0
     * when no row matches. All three %s placeholders are filled with the table name.
     */
    static public int searchByUser(SQLiteDatabase db, String userid) {
        String sql = "SELECT %s." + FIELD_ID +
                " FROM %s" +
                " WHERE %s.user =? ";

        sql = String.format(sql,
                TABLE_NAME, TABLE_NAME, TABLE_NAME);

        String[] args = {userid};
        Cursor cursor = db.rawQuery(sql, args);

        int id = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(FIELD_ID));
            }
            cursor.close();
        }
        return id;
    }

    /**
     * COALESCE(LENGTH(party),0) < 1 treats a null party and an empty party alike. With biz false
     * the tail reads AND NOT COALESCE(biz,0) = 1, which keeps the rows whose biz is null or 0.
     * With biz true, only rows whose biz is 1 are deleted. Returns the number of rows deleted.
     */
    static public int deleteByUser(SQLiteDatabase db, long aid, String user, boolean biz) {
        // FIELD_USER が指定したもので FIELD_PARTY が空のものは削除
        String where =
                String.format("%s = ? AND COALESCE(LENGTH(%s),0) < 1" +
                                " AND %s = ?",
                        FIELD_AID, FIELD_PARTY, FIELD_USER);
        return db.delete(TABLE_NAME,
                where + " AND" + (biz ? "" : " NOT") + " COALESCE(" + FIELD_BIZ + ",0) = 1",
                new String[]{Long.toString(aid), user});
    }

    /**
     * Same biz split as deleteByUser, matching on aid and guser whatever the party is.
     */
    static public int deleteByGroup(SQLiteDatabase db, long aid, String guser, boolean biz) {
        String where =
                String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_GUSER);
        return db.delete(TABLE_NAME,
                where + " AND" + (biz ? "" : " NOT") + " COALESCE(" + FIELD_BIZ + ",0) = 1",
                new String[]{Long.toString(aid), guser});
    }

    /**
     * Same biz split as deleteByUser, matching on aid and party.
     */
    static public int deleteByParty(SQLiteDatabase db, long aid, String party, boolean biz) {
        String where =
                String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_PARTY);
        return db.delete(TABLE_NAME,
                where + " AND" + (biz ? "" : " NOT") + " COALESCE(" + FIELD_BIZ + ",0) = 1",
                new String[]{Long.toString(aid), party});
    }


    /**
     * user must be non-null, because contains is called on it before anything is written.
     */
    public boolean save(SQLiteDatabase db) {

        ContentValues values = toContentValues(false);

        //公式アカウント以外の public. ユーザーは aid を 0 にし、同じ user の既存レコードがあればそれを更新する
        if (!this.user.contains("public.")
                || this.user.contains("public.fivetalk_official")) {
            //何もしない
        } else {
            // Only the value written to the table changes; this.aid keeps what the caller set.
            values.put(FIELD_AID, 0L);
            // The lookup runs before the update-or-insert choice, so a match is updated in place.
            // A found id replaces any id that was already set.
            int id = searchByUser(db, this.user);
            if (id != 0) {
                this.id = (long) id;
            }
        }

        long ret = 0;

        if (this.id != null) {
            ret = db.update(TABLE_NAME, values,
                    String.format("%s = ?", FIELD_ID),
                    new String[]{String.valueOf(this.id)});
        } else {
            // replace returns the new row id or -1. A success is stored in id and turned into a
            // count of 1, so the final ret > 0 covers both branches.
            ret = db.replace(TABLE_NAME, null, values);

            if (ret != -1) {
                this.id = ret;
                ret = 1;
            }
        }

        return ret > 0;
    }

    /**
     * Clears id after a successful delete, so a later save inserts a fresh row.
     */
    public boolean destroy(SQLiteDatabase db) {

        boolean ret = false;

        if (this.id != null && db.delete(TABLE_NAME,
                String.format("%s = ?", FIELD_ID),
                new String[]{String.valueOf(this.id)}) > 0) {
            ret = true;
            this.id = null;
        }

        return ret;

    }

    /**
     * Unlike destroy, this keeps id. A later save then takes the update path and, with the row
     * gone, returns false.
     */
    public boolean delete(SQLiteDatabase db) {

        boolean ret = false;

        if (this.id != null && db.delete(TABLE_NAME,
                String.format("%s = ?", FIELD_ID),
                new String[]{String.valueOf(this.id)}) > 0) {
            ret = true;
        }

        return ret;

    }

    static public boolean deleteAll(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
        return DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0;
    }

}
