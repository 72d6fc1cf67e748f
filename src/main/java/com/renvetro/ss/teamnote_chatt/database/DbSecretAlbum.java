/*
 * Stores one entry per file in the secret_album table, looked up by fid, with category, MIME type,
 * path, size and thumbnail text. Lists are read either whole or as a page given by an offset and a
 * count. They are returned as full DbSecretAlbum objects, or as SecretAlbumItemInfo objects that
 * carry only thumb, mimetype, path and fid. save inserts or updates depending on whether id is
 * set, and delete removes a row by id.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.renvetro.ss.teamnote_chatt.ui.activity.info.SecretAlbumItemInfo;

import java.util.ArrayList;
import java.util.List;

public class DbSecretAlbum {
    public static final String TABLE_NAME = "secret_album";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_FID = "fid";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_MIMETYPE = "mimetype";
    public static final String FIELD_PATH = "path";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_THUMB = "thumb";

    public Long id;
    public String fid;
    public String category;
    public String mimetype;
    public String path;
    public Long size;
    public String thumb;

    public DbSecretAlbum() {
        super();
    }

    /**
     * _id is never put here, so an update cannot change the key and replace lets the database
     * assign it.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(FIELD_CATEGORY, category);
        contentValues.put(FIELD_FID, fid);
        contentValues.put(FIELD_MIMETYPE, mimetype);
        contentValues.put(FIELD_PATH, path);
        contentValues.put(FIELD_SIZE, size);
        contentValues.put(FIELD_THUMB, thumb);
        return contentValues;
    }

    public void fromContentValues(ContentValues contentValues) {
        id = contentValues.getAsLong(FIELD_ID);
        fid = contentValues.getAsString(FIELD_FID);
        category = contentValues.getAsString(FIELD_CATEGORY);
        mimetype = contentValues.getAsString(FIELD_MIMETYPE);
        path = contentValues.getAsString(FIELD_PATH);
        size = contentValues.getAsLong(FIELD_SIZE);
        thumb = contentValues.getAsString(FIELD_THUMB);
    }

    /**
     * The limit string is "startIndex,dataCount", the SQLite LIMIT form in which the first number
     * is the count of rows skipped. For example, startIndex 20 and dataCount 10 give "20,10",
     * which returns rows 21 through 30. No ORDER BY is passed, so the order across pages is
     * whatever SQLite returns. An empty table or an offset past the end yields an empty list.
     */
    public static List<DbSecretAlbum> getSecretAlbumList(SQLiteDatabase db, int dataCount, int startIndex) {
        List<DbSecretAlbum> dbInfoList = new ArrayList<DbSecretAlbum>();

        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, String.valueOf(startIndex) + "," + String.valueOf(dataCount));
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    DbSecretAlbum dbInfo = new DbSecretAlbum();
                    dbInfo.fromContentValues(contentValues);
                    dbInfoList.add(dbInfo);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return dbInfoList;
    }

    /**
     * Uses the same offset and count paging as getSecretAlbumList. Each row is copied into a
     * SecretAlbumItemInfo with only four columns; id, category and size are read from the cursor
     * but not kept.
     */
    public static List<SecretAlbumItemInfo> getSecretAlbumInfoList(SQLiteDatabase db, int dataCount, int startIndex) {
        List<SecretAlbumItemInfo> secretAlbumInfoList = new ArrayList<SecretAlbumItemInfo>();

        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, String.valueOf(startIndex) + "," + String.valueOf(dataCount));
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    SecretAlbumItemInfo info = new SecretAlbumItemInfo();
                    info.thumb = contentValues.getAsString(FIELD_THUMB);
                    info.mimetype = contentValues.getAsString(FIELD_MIMETYPE);
                    info.path = contentValues.getAsString(FIELD_PATH);
                    info.fid = contentValues.getAsString(FIELD_FID);

                    secretAlbumInfoList.add(info);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return secretAlbumInfoList;
    }

    /**
     * Reads every row with no paging, so the size of the returned list grows with the table.
     */
    public static List<DbSecretAlbum> getSecretAlbumList(SQLiteDatabase db) {
        List<DbSecretAlbum> dbInfoList = new ArrayList<DbSecretAlbum>();

        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    DbSecretAlbum dbInfo = new DbSecretAlbum();
                    dbInfo.fromContentValues(contentValues);
                    dbInfoList.add(dbInfo);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return dbInfoList;
    }

    /**
     * If several rows share the same fid, the first one the query returns is used. Returns null
     * when no row matches.
     */
    public static DbSecretAlbum getDbSecretAlbum(SQLiteDatabase db, String fid) {
        DbSecretAlbum dbInfo = null;

        Cursor cursor = db.query(TABLE_NAME, null, String.format("%s = ?", FIELD_FID), new String[] { fid }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                dbInfo = new DbSecretAlbum();
                dbInfo.fromContentValues(contentValues);
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return dbInfo;
    }

    /**
     * With an id set, only an update is tried, and false means no row had that id. Otherwise
     * replace inserts the row, and a result of -1 leaves id null and returns false.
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
     * An object that was never saved or loaded has a null id and returns false without touching
     * the database.
     */
    public boolean delete(SQLiteDatabase db) {
        if (id != null) {
            int rowNum = db.delete(TABLE_NAME, String.format("%s = ?", FIELD_ID), new String[] { String.valueOf(id) });
            return (rowNum > 0);
        }
        return false;
    }

    /**
     * Success is judged by counting the rows left after the delete, not by the number of rows
     * deleted.
     */
    public static boolean deleteAll(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
        return (DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0);
    }
}
