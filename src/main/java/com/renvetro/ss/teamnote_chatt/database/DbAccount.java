package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Row of the account table.
 */
public class DbAccount {

    public Long id;
    public String user;
    public Boolean active;

    public static final String TABLE_NAME = "account";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_USER = "user";
    public static final String FIELD_ACTIVE = "active";

    /**
     * save passes false, so _id is never part of the written values and stays assigned by the
     * database. With true, a null id is put as a null value.
     */
    public ContentValues toContentValues(boolean withId) {
        final ContentValues values = new ContentValues();
        if (withId) { values.put(FIELD_ID, this.id); }
        values.put(FIELD_USER, this.user);
        values.put(FIELD_ACTIVE, this.active);
        return values;
    }

    public void fromContentValues(final ContentValues values) {
        this.id = values.getAsLong(FIELD_ID);
        this.user = values.getAsString(FIELD_USER);
        this.active = values.getAsBoolean(FIELD_ACTIVE);
    }

    /**
     * Returns the first row whose user matches exactly, or null if none. Only _id and user are
     * read, so active on the returned account is null.
     */
    public static DbAccount findByUser(final SQLiteDatabase sqlite, final String user) {
        final Cursor cursor = sqlite.query(
                DbAccount.TABLE_NAME,
                new String[]{FIELD_ID, FIELD_USER},
                String.format("%s = ?", FIELD_USER),
                new String[]{user}, null, null, null);
        // The cursor is closed in finally on both the found and the not-found return.
        try {
            if (cursor.moveToFirst()) {
                final ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                DbAccount account = new DbAccount();
                account.fromContentValues(values);
                return account;
            }
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) { cursor.close(); }
        }
    }

    /**
     * Returns the account for the given user, or a new unsaved one if none exists.
     * @param db SQLite database
     * @param user user name
     * @return the account, never null
     */
    public static DbAccount getByUser(final SQLiteDatabase db, final String user) {
        // An account made here has id null, so a later save inserts it.
        DbAccount account = DbAccount.findByUser(db, user);
        if (account == null) {
            account = new DbAccount();
            account.user = user;
        }
        return account;
    }

    /**
     * Marks every account inactive.
     * @return true if no active account remains
     */
    public static boolean clearActive(final SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put(FIELD_ACTIVE, false);
        // No where clause, so every row is updated, including rows already inactive. The updated
        // row count is not used.
        db.update(DbAccount.TABLE_NAME, values, null, null);
        // ContentValues binds a Boolean as 1 or 0, so active = 1 counts the rows still active. A
        // count of 0 yields true.
        long count = DbHelper.queryNumEntries(db, DbAccount.TABLE_NAME, String.format("%s = %d", FIELD_ACTIVE, 1), null);
        return (count<1);
    }

    /**
     * Updates the row if it has an id, otherwise inserts it.
     * @return true on success
     */
    public boolean save(final SQLiteDatabase db) {

        if (this.id != null) {
            final String where = String.format("%s = ?", FIELD_ID);
            final String[] args = {String.valueOf(this.id)};
            // Zero updated rows means no row has this id. The row is not inserted instead, and id
            // is kept.
            if (db.update(TABLE_NAME, this.toContentValues(false), where, args) <= 0) {
                return false;
            }

        } else {
            // insert returns -1 on failure. id is set only on success, so a failed save stays an
            // insert on retry.
            final long new_id = db.insert(DbAccount.TABLE_NAME, null, this.toContentValues(false));
            if (new_id != -1) {
                this.id = new_id;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes all rows of the table.
     * @return true if the table is empty afterwards
     */
    public static boolean deleteAll(final SQLiteDatabase db) {
        // The delete count is ignored, and success is judged by recounting the table.
        db.delete(DbAccount.TABLE_NAME, null, null);
        return (DbHelper.queryNumEntries(db, DbAccount.TABLE_NAME, null, null) == 0);
    }

}
