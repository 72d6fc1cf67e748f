/*
 * Maps rows of the stamp_entry table, each found singly by key or listed in groups that share a
 * code, ordered by sort. Rows are read through DatabaseUtils.cursorRowToContentValues and
 * fromContentValues. They are written by save, which updates when id is set and inserts otherwise,
 * and removed one at a time, per code, or all together.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DbStampEntry {
    public static final String TABLE_NAME = "stamp_entry";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_KEY = "key";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_FILE = "file";
    public static final String FIELD_DENSITY = "density";
    public static final String FIELD_SORT = "sort";

    public Long id;
    public String key;
    public String code;
    public String file;
    public int density;
    public int sort;

    public DbStampEntry() {
        super();
    }

    /**
     * _id is left out so it is used only in the WHERE clause of save and delete. density and sort
     * are ints, so an unset object writes 0 for both.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(FIELD_KEY, key);
        contentValues.put(FIELD_CODE, code);
        contentValues.put(FIELD_FILE, file);
        contentValues.put(FIELD_DENSITY, density);
        contentValues.put(FIELD_SORT, sort);
        return contentValues;
    }

    /**
     * density and sort are unboxed from getAsInteger. A row with NULL in either column, or a
     * ContentValues without those keys, therefore throws NullPointerException here.
     */
    public void fromContentValues(ContentValues contentValues) {
        id = contentValues.getAsLong(FIELD_ID);
        key = contentValues.getAsString(FIELD_KEY);
        code = contentValues.getAsString(FIELD_CODE);
        file = contentValues.getAsString(FIELD_FILE);
        density = contentValues.getAsInteger(FIELD_DENSITY);
        sort = contentValues.getAsInteger(FIELD_SORT);
    }

    /**
     * Returns the first row whose key matches, or null when there is none.
     */
    public static DbStampEntry getStampEntry(SQLiteDatabase db, String key) {
        DbStampEntry entry = null;
        Cursor cursor = db.query(TABLE_NAME, null, String.format("%s = ?", FIELD_KEY), new String[] { key }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                entry = new DbStampEntry();
                entry.fromContentValues(contentValues);
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return entry;
    }

    /**
     * Returns every entry with the given code, in ascending sort order. Returns an empty list when
     * the code has no entries.
     */
    public static List<DbStampEntry> getStampEntryList(SQLiteDatabase db, String code) {
        List<DbStampEntry> entryList = new ArrayList<DbStampEntry>();
        Cursor cursor = db.query(TABLE_NAME, null, String.format("%s = ?", FIELD_CODE), new String[] { code }, null, null, FIELD_SORT);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    DbStampEntry entry = new DbStampEntry();
                    entry.fromContentValues(contentValues);
                    entryList.add(entry);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return entryList;
    }

    /**
     * With an id set, only an update is tried, and false means no row had that id. Otherwise
     * replace inserts the row, and the id it returns is stored unless it is -1.
     */
    public boolean save(SQLiteDatabase db) {
        ContentValues contentValues = toContentValues();
        if (id != null) {
            int rowNum = db.update(TABLE_NAME, contentValues, String.format("%s = ?", FIELD_ID), new String[] { String.valueOf(id) });
            return (rowNum > 0);
        }
        else {
            long newId = db.replace(TABLE_NAME, null, contentValues);
            if (newId != -1) {
                id = newId;
                return true;
            }
        }
        return false;
    }

    /**
     * A null id returns false without a query.
     */
    public boolean delete(SQLiteDatabase db) {
        if (id != null) {
            int rowNum = db.delete(TABLE_NAME, String.format("%s = ?", FIELD_ID), new String[] { String.valueOf(id) });
            return (rowNum > 0);
        }
        return false;
    }

    /**
     * Returns false when no row had the code, so false does not distinguish "nothing to delete"
     * from a failure.
     */
    public static boolean deleteByCode(SQLiteDatabase db, String code) {
        int rowNum = db.delete(TABLE_NAME, String.format("%s = ?", FIELD_CODE), new String[] { code });
        return (rowNum > 0);
    }

    /**
     * Reports success by counting the remaining rows instead of using the result of delete.
     */
    public static boolean deleteAll(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
        return (DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0);
    }
}
