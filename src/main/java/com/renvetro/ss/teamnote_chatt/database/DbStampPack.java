/*
 * Keeps one row per stamp pack in stamp_pack, with its code, a status from the three STATUS
 * constants, a version, a display position in sort, and a type. The list queries filter by status
 * or type and always order by sort ascending, so sort decides the display order. addFirst shifts
 * every stored pack down one position and then saves this pack. save updates by id when one is set
 * and inserts otherwise.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DbStampPack {
    public static final String TABLE_NAME = "stamp_pack";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_VERSION = "version";
    public static final String FIELD_SORT = "sort";
    public static final String FIELD_TYPE = "type";

    /**
     * The stored status is one of these three values. Queries bind them as strings, for example
     * STATUS_PURCHASED as "2".
     */
    public static final int STATUS_UN_DOWNLOADED = 0;
    public static final int STATUS_DOWNLOADED = 1;
    public static final int STATUS_PURCHASED = 2;

    public Long id;
    public String code;
    public int status;
    public int version;
    public int sort;
    public int type;

    public DbStampPack() {
        super();
    }

    /**
     * status, version, sort and type are ints, so a new object left unset writes 0 for each; a
     * status of 0 is STATUS_UN_DOWNLOADED.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(FIELD_CODE, code);
        contentValues.put(FIELD_STATUS, status);
        contentValues.put(FIELD_VERSION, version);
        contentValues.put(FIELD_SORT, sort);
        contentValues.put(FIELD_TYPE, type);
        return contentValues;
    }

    /**
     * The four int columns are unboxed from getAsInteger, so NULL in any of them throws
     * NullPointerException.
     */
    public void fromContentValues(ContentValues contentValues) {
        id = contentValues.getAsLong(FIELD_ID);
        code = contentValues.getAsString(FIELD_CODE);
        status = contentValues.getAsInteger(FIELD_STATUS);
        version = contentValues.getAsInteger(FIELD_VERSION);
        sort = contentValues.getAsInteger(FIELD_SORT);
        type = contentValues.getAsInteger(FIELD_TYPE);
    }

    public static DbStampPack getStampPack(SQLiteDatabase db, String code) {
        return getStampPack(db, code, null);
    }

    /**
     * With a null status, only the code is matched. Otherwise both code and status must match, for
     * example code "abc" with status 1 binds "abc" and "1". Returns null when nothing matches.
     */
    public static DbStampPack getStampPack(SQLiteDatabase db, String code, Integer status) {
        DbStampPack stampPack = null;
        String strWhere = String.format("%s = ?", FIELD_CODE);
        String[] strWhereArgs = new String[] {code};
        if (status != null) {
            strWhere = String.format("%s = ? and %s = ?", FIELD_CODE, FIELD_STATUS);
            strWhereArgs = new String[] {code,String.valueOf(status)};
        }

        Cursor cursor = db.query(TABLE_NAME, null, strWhere, strWhereArgs, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                stampPack = new DbStampPack();
                stampPack.fromContentValues(contentValues);
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return stampPack;
    }

    /**
     * Never returns purchased packs. With isLimit set, a type 0 pack is kept in either of the
     * other two statuses, while a pack with type above 0 is kept only when downloaded. For
     * example, type 0 with status 0 is kept, and type 2 with status 0 is dropped. Without isLimit,
     * every pack that is not purchased is returned.
     */
    public static List<DbStampPack> getStampPackListWithoutPurchased(SQLiteDatabase db, boolean isLimit){
        List<DbStampPack> packList = new ArrayList<DbStampPack>();
        String selection = null;
        String[] selectArgs = null;
        if(isLimit){
            // type為0時表沒有版權condition；type大於0時有版權condition，只取已下載者
            selection = String.format("%s <> ? and (%s = 0 or (%s > 0 and %s = ?))", FIELD_STATUS, FIELD_TYPE, FIELD_TYPE, FIELD_STATUS);
            selectArgs = new String[] {String.valueOf(STATUS_PURCHASED),String.valueOf(STATUS_DOWNLOADED)};
        }else{
            selection = String.format("%s <> ? ", FIELD_STATUS);
            selectArgs = new String[] {String.valueOf(STATUS_PURCHASED)};
        }
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectArgs, null, null, FIELD_SORT);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    DbStampPack stampPack = new DbStampPack();
                    stampPack.fromContentValues(contentValues);
                    packList.add(stampPack);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return packList;
    }

    /**
     * With isDownloaded false, no WHERE clause is used, so packs in every status are returned.
     * addFirst relies on this to renumber all of them.
     */
    public static List<DbStampPack> getStampPackList(SQLiteDatabase db, boolean isDownloaded) {
        List<DbStampPack> packList = new ArrayList<DbStampPack>();
        
        String selection = null;
        String[] selectArgs = null;
    	if(isDownloaded){
    		selection = String.format("%s = ?", FIELD_STATUS);
    		selectArgs = new String[] {String.valueOf(STATUS_DOWNLOADED)};
    	}
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectArgs, null, null, FIELD_SORT);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    DbStampPack stampPack = new DbStampPack();
                    stampPack.fromContentValues(contentValues);
                    packList.add(stampPack);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return packList;
    }

    /**
     * Returns only packs whose type is above 0, in any status.
     */
    public static List<DbStampPack> getStampPackConditionList(SQLiteDatabase db) {
        List<DbStampPack> packList = new ArrayList<DbStampPack>();
        
		String selection = String.format("%s > ?", FIELD_TYPE);
		String[] selectArgs = new String[] {String.valueOf(0)};
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectArgs, null, null, FIELD_SORT);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    DbStampPack stampPack = new DbStampPack();
                    stampPack.fromContentValues(contentValues);
                    packList.add(stampPack);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return packList;
    }
    
    /**
     * Any status other than STATUS_UN_DOWNLOADED qualifies, which means downloaded or purchased.
     */
    public static List<DbStampPack> getDownloadedAndPurchasedStampPackList(SQLiteDatabase db) {
        List<DbStampPack> packList = new ArrayList<DbStampPack>();
        
        String selection;
        String[] selectArgs;
        
        selection = String.format("%s <> ?", FIELD_STATUS);
        selectArgs = new String[] {String.valueOf(STATUS_UN_DOWNLOADED)};
        
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectArgs, null, null, FIELD_SORT);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

                    DbStampPack stampPack = new DbStampPack();
                    stampPack.fromContentValues(contentValues);
                    packList.add(stampPack);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return packList;
    }

    /**
     * With an id set, only an update is tried, and false means no row had that id. Otherwise
     * replace inserts the row, and a result of -1 returns false with id still null.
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
     * Adds one to the sort of every stored pack and saves each in turn, then saves this pack with
     * its own sort unchanged. The caller sets that sort, for example 0, so packs at 0, 1 and 2
     * move to 1, 2 and 3. If this pack is already stored, its shifted copy is then overwritten by
     * this save. A failing save returns false and leaves earlier packs already shifted, unless the
     * caller wraps the call in a transaction.
     */
    public boolean addFirst(SQLiteDatabase db) {
        List<DbStampPack> packList = DbStampPack.getStampPackList(db, false);
        for (DbStampPack pack : packList) {
            ++pack.sort;
            boolean ret = pack.save(db);
            if (! ret) {
                return false;
            }
        }
        boolean ret = save(db);
        if (! ret) {
            return false;
        }
        return true;
    }

    /**
     * A null id returns false without touching the database.
     */
    public boolean delete(SQLiteDatabase db) {
        if (id != null) {
            int rowNum = db.delete(TABLE_NAME, String.format("%s = ?", FIELD_ID), new String[] { String.valueOf(id) });
            return (rowNum > 0);
        }
        return false;
    }

    /**
     * Reports success by counting the remaining rows after the delete.
     */
    public static boolean deleteAll(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
        return (DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0);
    }
}
