package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of the contact_group table.
 */
public class DbContactGroup {

    public Long id;
    public Long aid;
    public String gname;
    public String user;

    public static final String TABLE_NAME = "contact_group";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_AID = "aid";
    public static final String FIELD_GNAME = "gname";
    public static final String FIELD_USER = "user";

    /**
     * @return true if the row has not been saved yet
     */
    public boolean isNew() { return (this.id == null); }

    public ContentValues toContentValues(final boolean withId) {
        final ContentValues values = new ContentValues();
        if (withId) { values.put(FIELD_ID, this.id); }
        values.put(FIELD_AID, this.aid);
        values.put(FIELD_GNAME, this.gname);
        values.put(FIELD_USER, this.user);
        return values;
    }

    /**
     * Returns this so an entity can be created, filled and added to a list in one expression, as
     * findByUser does.
     */
    public DbContactGroup fromContentValues(final ContentValues values) {
        this.id = values.getAsLong(FIELD_ID);
        this.aid = values.getAsLong(FIELD_AID);
        this.gname = values.getAsString(FIELD_GNAME);
        this.user = values.getAsString(FIELD_USER);
        return this;
    }

    /**
     * Finds the group entry for the given account, group name and user.
     * @param db SQLite database
     * @param aid account id
     * @param gname group name
     * @param user user name
     * @return the entry, or null if none exists
     */
    public static DbContactGroup findByGnameAndUser(final SQLiteDatabase db, final Long aid, final String gname, final String user) {
        // Matches all three columns exactly. The first row found is returned.
        final Cursor cursor = db.query(
                DbContactGroup.TABLE_NAME,
                null,
                String.format("%s = ? AND %s = ? AND %s = ?", FIELD_AID, FIELD_GNAME, FIELD_USER),
                new String[]{String.valueOf(aid), gname, user}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                final ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                DbContactGroup entity = new DbContactGroup();
                entity.fromContentValues(values);
                return entity;
            }
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) { cursor.close(); }
        }
    }

    /**
     * Returns the group entry for the given account, group name and user, or a new unsaved one if none exists.
     * @param db SQLite database
     * @param aid account id
     * @param gname group name
     * @param user user name
     * @return the entry, never null
     */
    public static DbContactGroup getByGnameAndUser(final SQLiteDatabase db, final Long aid, final String gname, final String user) {
        // An entry made here has id null, so save goes through replace rather than update.
        DbContactGroup entity = DbContactGroup.findByGnameAndUser(db, aid, gname, user);
        if (entity == null) {
            entity = new DbContactGroup();
            entity.aid = aid;
            entity.gname = gname;
            entity.user = user;
        }
        return entity;
    }

    /**
     * Returns the group entries of the given account and user.
     * @param db SQLite database
     * @param aid account id
     * @param user user name
     * @return list of entries, possibly empty
     */
    public static List<DbContactGroup> findByUser(final SQLiteDatabase db, final Long aid, final String user) {

        List<DbContactGroup> groups = new ArrayList<DbContactGroup>();
        final Cursor cursor = db.query(
                DbContactGroup.TABLE_NAME,
                null,
                String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_USER),
                new String[]{Long.toString(aid), user}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                groups = new ArrayList<DbContactGroup>();
                do {
                    final ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    groups.add(new DbContactGroup().fromContentValues(values));
                } while (cursor.moveToNext());
            }
            // Empty when no rows match, never null.
            return groups;
        } finally {
            if (cursor != null && !cursor.isClosed()) { cursor.close(); }
        }
    }

    /**
     * Deletes the group entries of the given account and user.
     * @param db SQLite database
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
     * Finds an entry with the given group name whose user is also in the contact table
     * and whose group is ":par".
     * @param db SQLite database
     * @param gname group name
     * @return the entry, or null if none exists
     */
    public static DbContactGroup findByGname(final SQLiteDatabase db, final String gname) {
        // Both placeholders bind against gname: the outer one to the argument and the one inside
        // the subquery to ":par". A row matches only when its gname is ":par", so any other
        // argument returns null. The subquery also requires a contact row with the same aid and
        // user. No ordering is given, so with several candidates, which one comes first is not
        // fixed.
        final Cursor cursor = db.query(
                DbContactGroup.TABLE_NAME,
                null,
                String.format("%s = ? AND EXISTS(SELECT * FROM contact WHERE contact.aid = contact_group.aid AND contact.user = contact_group.user AND contact_group.gname = ?)", FIELD_GNAME),
                new String[]{gname, ":par"}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                final ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                DbContactGroup entity = new DbContactGroup();
                entity.fromContentValues(values);
                return entity;
            }
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) { cursor.close(); }
        }
    }

    /**
     * Returns the user of the ":par" group.
     * @param context context
     * @return the user, or null if there is none
     */
    public static String findPartner(final Context context) {
        // No account filter is applied, so the partner may come from any account's entries.
        final SQLiteDatabase sqlite = DbHelper.getInstance(context).getReadableDatabase();
        final DbContactGroup partner_group = DbContactGroup.findByGname(sqlite, ":par");
        // Null when no ":par" entry has a matching contact row.
        return (partner_group != null ? partner_group.user : null);
    }

    /**
     * Counts the group entries of the given account and user.
     * @param aid account id
     * @param user user name
     * @return number of rows
     */
    public static long countByUser(final SQLiteDatabase db, final Long aid, final String user) {
        final String where = String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_USER);
        final String[] args = {String.valueOf(aid), user};
        return DbHelper.queryNumEntries(db, DbContactGroup.TABLE_NAME, where, args);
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
            // replace is INSERT OR REPLACE. A row colliding on a unique constraint is removed
            // first, and -1 signals failure, leaving id null.
            final long new_id = db.replace(DbContactGroup.TABLE_NAME, null, values);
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
        return false;
    }

    /**
     * Deletes all rows of the table.
     * @return true if the table is empty afterwards
     */
    public static boolean deleteAll(final SQLiteDatabase db) {
        // The delete count is ignored, and success is judged by recounting the table.
        db.delete(DbContactGroup.TABLE_NAME, null, null);
        return (DbHelper.queryNumEntries(db, DbContactGroup.TABLE_NAME, null, null) == 0);
    }

}
