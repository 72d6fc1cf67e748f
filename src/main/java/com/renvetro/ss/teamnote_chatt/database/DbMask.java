/*
 * Keeps a list of masks in the mask table, each with a download status, a sort order, a thumbnail
 * and a file path. Queries copy each cursor row into ContentValues and then into a DbMask. save
 * writes the same fields back, updating by _id when it is known and inserting otherwise.
 * getMaskList orders by sort descending, while getDownloadedMaskList keeps only STATUS_DOWNLOADED
 * rows and asks for no order.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DbMask {

    public static final String TABLE_NAME = "mask";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_MASKID = "maskid";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_SORT = "sort";
    public static final String FIELD_THUMB = "thumb";
    public static final String FIELD_PATH = "path";

    /**
     * status holds one of these two values; getDownloadedMaskList selects only 1.
     */
    public static final int STATUS_UN_DOWNLOADED = 0;
    public static final int STATUS_DOWNLOADED = 1;

    public DbMask() {
    }

    public Long id;
    public int maskid;
    public int status;
    public String thumb;
    public int sort;
    public String path;

    /**
     * _id is never written, so an update keeps the key and an insert lets SQLite assign it.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put(FIELD_MASKID, this.maskid);
        values.put(FIELD_STATUS, this.status);
        values.put(FIELD_SORT, this.sort);
        values.put(FIELD_THUMB, this.thumb);
        values.put(FIELD_PATH, this.path);

        return values;
    }

    /**
     * maskid, status and sort are primitive ints, so a null in any of those columns throws
     * NullPointerException when it is unboxed.
     */
    public void fromContentValues(ContentValues values) {
        this.id = values.getAsLong(FIELD_ID);
        this.maskid = values.getAsInteger(FIELD_MASKID);
        this.status = values.getAsInteger(FIELD_STATUS);
        this.sort = values.getAsInteger(FIELD_SORT);
        this.thumb = values.getAsString(FIELD_THUMB);
        this.path = values.getAsString(FIELD_PATH);
    }

    /**
     * Returns the first row whose maskid equals maskId, or null when none does. The cursor is
     * closed in finally.
     */
    static public DbMask getMask(SQLiteDatabase db, int maskId) {
        DbMask record = null;

        String[] maskIds = {String.valueOf(maskId)};
        Cursor c = db.query(TABLE_NAME, null,
                String.format("%s = ?", FIELD_MASKID),
                maskIds,
                null, null, null);

        try {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);

                record = new DbMask();
                record.fromContentValues(values);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return record;
    }

    /**
     * An empty table yields an empty list, not null. Example: sort values 1, 5 and 3 come back in
     * the order 5, 3, 1.
     */
    static public List<DbMask> getMaskList(SQLiteDatabase db) {
        List<DbMask> records = new ArrayList<DbMask>();

        Cursor c = db.query(TABLE_NAME, null,
                null,
                null,
                null, null, FIELD_SORT + " desc");

        try {
            if (c.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);

                    DbMask record = new DbMask();
                    record.fromContentValues(values);
                    records.add(record);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return records;
    }

    /**
     * Row order is whatever SQLite returns, since no order is requested.
     */
    static public List<DbMask> getDownloadedMaskList(SQLiteDatabase db) {
        List<DbMask> records = new ArrayList<DbMask>();

        String[] statuses = {String.valueOf(STATUS_DOWNLOADED)};
        Cursor c = db.query(TABLE_NAME, null,
                String.format("%s = ?", FIELD_STATUS),
                statuses,
                null, null, null);

        try {
            if (c.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);

                    DbMask record = new DbMask();
                    record.fromContentValues(values);
                    records.add(record);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return records;
    }

    /**
     * update returns the number of rows changed, so an id with no matching row gives false.
     * replace returns -1 on failure and leaves id null.
     */
    public boolean save(SQLiteDatabase db) {

        ContentValues values = toContentValues();

        boolean ret = false;

        if (this.id != null) {
            if (db.update(TABLE_NAME, values,
                    String.format("%s = ?", FIELD_ID),
                    new String[]{String.valueOf(this.id)}) > 0) {
                ret = true;
            }
        } else {
            long newId = db.replace(TABLE_NAME, null, values);
            if (newId != -1) {
                this.id = newId;
                ret = true;
            }
        }

        return ret;
    }

    /**
     * id stays set after the row is deleted, so a later save takes the update path and returns
     * false.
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

    /**
     * Success is judged by DbHelper.queryNumEntries returning 0 after the delete.
     */
    static public boolean deleteAll(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
        return DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0;
    }

}
