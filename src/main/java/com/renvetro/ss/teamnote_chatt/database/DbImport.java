/*
 * Maps rows of the import table, keyed by aid and user, to plain objects and back. Reads copy a
 * cursor row into ContentValues and then into fields through fromContentValues. Writes go the
 * other way through toContentValues and save, which updates when id is set and inserts otherwise.
 * getByUser builds on findByUser, so the caller always gets an object it can fill in and save.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class DbImport {

    public static final String TABLE_NAME = "import";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_AID = "aid";
    public static final String FIELD_USER = "user";
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_NUMBER = "number";

    public DbImport() {
    }

    public Long id;
    public Long aid;
    public String user;
    public String country;
    public String number;

    /**
     * includeId adds _id. save passes false, so an update never rewrites the key and an insert
     * lets SQLite assign it.
     */
    public ContentValues toContentValues(boolean includeId) {
        ContentValues values = new ContentValues();

        if (includeId) {
            values.put(FIELD_ID, this.id);
        }

        values.put(FIELD_AID, this.aid);
        values.put(FIELD_USER, this.user);
        values.put(FIELD_COUNTRY, this.country);
        values.put(FIELD_NUMBER, this.number);

        return values;
    }

    public void fromContentValues(ContentValues values) {
        this.id = values.getAsLong(FIELD_ID);
        this.aid = values.getAsLong(FIELD_AID);
        this.user = values.getAsString(FIELD_USER);
        this.country = values.getAsString(FIELD_COUNTRY);
        this.number = values.getAsString(FIELD_NUMBER);
    }

    /**
     * Returns the first row that matches both aid and user, or null when none matches. The cursor
     * is closed in finally even if reading it throws.
     */
    static public DbImport findByUser(SQLiteDatabase db, Long aid, String user) {
        DbImport record = null;

        Cursor c = db.query(TABLE_NAME, null,
                String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_USER),
                new String[]{String.valueOf(aid), user},
                null, null, null);

        try {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);

                record = new DbImport();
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
     * An object returned with a null id is new and unsaved, so its first save inserts rather than
     * updates.
     */
    static public DbImport getByUser(SQLiteDatabase db, Long aid, String user) {
        DbImport record = findByUser(db, aid, user);

        if (record == null) {
            record = new DbImport();
            record.aid = aid;
            record.user = user;
        }

        return record;
    }

    /**
     * For an insert, replace returns the new row id or -1. On success the id is stored and ret is
     * set to 1, so both branches end as a row count. Example: replace returns 42, id becomes 42,
     * ret becomes 1 and the result is true. An update that matches no row returns 0, giving false.
     */
    public boolean save(SQLiteDatabase db) {

        ContentValues values = toContentValues(false);

        long ret = 0;

        if (this.id != null) {
            ret = db.update(TABLE_NAME, values,
                    String.format("%s = ?", FIELD_ID),
                    new String[]{String.valueOf(this.id)});
        } else {
            ret = db.replace(TABLE_NAME, null, values);

            if (ret != -1) {
                this.id = ret;
                ret = 1;
            }
        }

        return ret > 0;
    }

    /**
     * Deletes every row and reports success only when DbHelper.queryNumEntries returns 0
     * afterwards.
     */
    static public boolean deleteAll(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
        return DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0;
    }

}
