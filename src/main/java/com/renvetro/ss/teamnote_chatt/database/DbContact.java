package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Row of the contact table.
 */
public class DbContact {

    public Long id;
    public Long aid;
    public String user;
    public String name;
    public String introduction;
    public Date datetime;

    public static final String TABLE_NAME = "contact";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_AID = "aid";
    public static final String FIELD_USER = "user";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_INTRODUCTION = "introduction";
    public static final String FIELD_DATETIME = "datetime";

    /**
     * @return true if the row has not been saved yet
     */
    public boolean isNew() { return (this.id == null); }

    /**
     * save passes false, so _id is never written by update or replace. datetime is stored as the
     * string DbHelper makes from it.
     */
    public ContentValues toContentValues(final boolean withId) {
        final ContentValues values = new ContentValues();
        if (withId) { values.put(FIELD_ID, this.id); }
        values.put(FIELD_AID, this.aid);
        values.put(FIELD_USER, this.user);
        values.put(FIELD_NAME, this.name);
        values.put(FIELD_INTRODUCTION, this.introduction);
        values.put(FIELD_DATETIME, DbHelper.getStringFromDate(this.datetime));
        return values;
    }

    public void fromContentValues(final ContentValues values) {
        this.id = values.getAsLong(FIELD_ID);
        this.aid = values.getAsLong(FIELD_AID);
        this.user = values.getAsString(FIELD_USER);
        this.name = values.getAsString(FIELD_NAME);
        this.introduction = values.getAsString(FIELD_INTRODUCTION);
        this.datetime = DbHelper.getDateFromString(values.getAsString(FIELD_DATETIME));
    }

    /**
     * Null columns reads every column. String.valueOf binds a null aid as the text "null". Returns
     * the first matching row or null.
     */
    public static DbContact findByUser(final SQLiteDatabase sqlite, final Long aid, final String user) {
        final Cursor cursor = sqlite.query(
                DbContact.TABLE_NAME,
                null,
                String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_USER),
                new String[]{String.valueOf(aid), user}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                final ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                DbContact contact = new DbContact();
                contact.fromContentValues(values);
                return contact;
            }
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) { cursor.close(); }
        }
    }

    /**
     * Returns the contact for the given account and user, or a new unsaved one if none exists.
     * @param db SQLite database
     * @param aid account id
     * @param user user name
     * @return the contact, never null
     */
    public static DbContact getByUser(final SQLiteDatabase db, final Long aid, final String user) {
        // A contact made here has id null, so save goes through replace rather than update.
        DbContact contact = DbContact.findByUser(db, aid, user);
        if (contact == null) {
            contact = new DbContact();
            contact.aid = aid;
            contact.user = user;
        }
        return contact;
    }

    /**
     * Returns the contacts of the account whose user starts with "user.".
     * @return list of contacts, possibly empty
     */
    public static List<DbContact> getFriendList(final SQLiteDatabase db, final Long aid) {
        final List<DbContact> list = new ArrayList<DbContact>();
        // In LIKE only % and _ are wildcards, so '.' is literal. SQLite compares ASCII letters
        // case-insensitively here, e.g. "user.a1" and "USER.b" match but "user2" does not.
        final Cursor cursor = db.query(
                DbContact.TABLE_NAME,
                null,
                String.format("%s = ? AND %s like ?", FIELD_AID, FIELD_USER),
                new String[]{String.valueOf(aid), "user.%"}, null, null, null);
        try {
            // With no matching rows, the list is returned empty, never null.
            if (cursor.moveToFirst()) {
                do {
                    final ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    final DbContact contact = new DbContact();
                    contact.fromContentValues(values);
                    list.add(contact);
                } while (cursor.moveToNext());
            }
            return list;
        } finally {
            if (cursor != null && !cursor.isClosed()) { cursor.close(); }
        }
    }

    /**
     * Deletes the contacts of the given account and user.
     * @param aid account id
     * @param user user name
     * @return number of deleted rows
     */
    public static int deleteByUser(final SQLiteDatabase db, final Long aid, final String user) {
        final String where = String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_USER);
        final String[] args = {String.valueOf(aid), user};
        return db.delete(TABLE_NAME, where, args);
    }

    /**
     * Counts the contacts of the given account and user.
     * @param aid account id
     * @param user user name
     * @return number of rows
     */
    public static long countByUser(final SQLiteDatabase db, final Long aid, final String user) {
        final String where = String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_USER);
        final String[] args = {String.valueOf(aid), user};
        return DbHelper.queryNumEntries(db, DbContact.TABLE_NAME, where, args);
    }

    /**
     * Updates the row if it has an id, otherwise inserts or replaces it.
     * @return true on success
     */
    public boolean save(final SQLiteDatabase db) {

        final ContentValues values = this.toContentValues(false);
        if (this.id != null) {
            final String where = String.format("%s = ?", FIELD_ID);
            final String[] args = {String.valueOf(this.id)};
            // Zero updated rows means no row has this id. There is no fallback to replace, and id
            // is kept.
            if (db.update(TABLE_NAME, values, where, args) <= 0) {
                return false;
            }

        } else {
            // replace is INSERT OR REPLACE. A row colliding on a unique constraint of the table is
            // removed first, so the saved row may get a different id from the one it displaced. -1
            // signals failure.
            final long new_id = db.replace(DbContact.TABLE_NAME, null, values);
            if (new_id != -1) {
                this.id = new_id;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes this row.
     * @return true if a row was deleted
     */
    public boolean destroy(final SQLiteDatabase db) {
        if (this.id != null) {
            final String where = String.format("%s = ?", FIELD_ID);
            final String[] args = {String.valueOf(this.id)};
            if (db.delete(TABLE_NAME, where, args) > 0) {
                // Clearing id makes a later save insert a fresh row instead of updating the
                // deleted one.
                this.id = null;
                return true;
            }
        }
        // Reached for an unsaved object and for an id whose row is already gone.
        return false;
    }

    /**
     * Deletes all rows of the table.
     * @return true if the table is empty afterwards
     */
    public static boolean deleteAll(final SQLiteDatabase db) {
        // The delete count is ignored, and success is judged by recounting the table.
        db.delete(DbContact.TABLE_NAME, null, null);
        return (DbHelper.queryNumEntries(db, DbContact.TABLE_NAME, null, null) == 0);
    }

}
