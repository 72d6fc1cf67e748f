/*
 * Maps one row of the person table, identified by the pair of aid and user, to a plain object and
 * back through ContentValues. The lookups query by that pair and fill an object with
 * fromContentValues. getByUser falls back to an unsaved object that carries only the pair. The
 * photo lookups read a single blob column and decode it into a Bitmap. setPhoto or setPhotos turns
 * one source image into two square PNG copies plus a hash, all held in fields until save writes
 * the row. save updates by id when the object has one, and otherwise inserts with replace and
 * stores the new id.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.renvetro.ss.teamnote_chatt.util.EncDec;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class DbPerson {
    public static final String TABLE_NAME = "person";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_AID = "aid";
    public static final String FIELD_USER = "user";
    public static final String FIELD_NICKNAME = "nickname";
    public static final String FIELD_PHOTO1 = "photo1";
    public static final String FIELD_PHOTO2 = "photo2";
    public static final String FIELD_DATETIME = "datetime";
    public static final String FIELD_AHASH = "ahash";
    public static final String FIELD_CUSTOMNAME = "customname";

    public Long id;
    public Long aid;
    public String user;
    public String nickname;
    public byte[] photo1;
    public byte[] photo2;
    public Date datetime;
    public String ahash;
    public String customname;

    public DbPerson() {
        super();
    }

    /**
     * withId decides whether _id is written. save passes false, so the id is only used in the
     * WHERE clause or is assigned by the database. datetime is stored as the string produced by
     * DbHelper.getStringFromDate.
     */
    public ContentValues toContentValues(boolean withId) {
        ContentValues contentValues = new ContentValues();
        if (withId) {
            contentValues.put(FIELD_ID, id);
        }
        contentValues.put(FIELD_AID, aid);
        contentValues.put(FIELD_USER, user);
        contentValues.put(FIELD_NICKNAME, nickname);
        contentValues.put(FIELD_PHOTO1, photo1);
        contentValues.put(FIELD_PHOTO2, photo2);
        contentValues.put(FIELD_DATETIME, DbHelper.getStringFromDate(datetime));
        contentValues.put(FIELD_AHASH, ahash);
        contentValues.put(FIELD_CUSTOMNAME, customname);
        return contentValues;
    }

    /**
     * Reverses toContentValues. A key that is absent from the values, as when a query selected
     * only some columns, leaves that field null instead of failing.
     */
    public void fromContentValues(ContentValues contentValues) {
        id = contentValues.getAsLong(FIELD_ID);
        aid = contentValues.getAsLong(FIELD_AID);
        user = contentValues.getAsString(FIELD_USER);
        nickname = contentValues.getAsString(FIELD_NICKNAME);
        photo1 = contentValues.getAsByteArray(FIELD_PHOTO1);
        photo2 = contentValues.getAsByteArray(FIELD_PHOTO2);
        datetime = DbHelper.getDateFromString(contentValues.getAsString(FIELD_DATETIME));
        ahash = contentValues.getAsString(FIELD_AHASH);
        customname = contentValues.getAsString(FIELD_CUSTOMNAME);
    }

    /**
     * Returns the first row that matches both aid and user, with every column including both photo
     * blobs. Returns null when no row matches.
     */
    public static DbPerson findByUser(SQLiteDatabase db, Long aid, String user) {
        DbPerson dbPerson = null;

        Cursor cursor = db.query(TABLE_NAME, null,
                String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_USER),
                new String[] { String.valueOf(aid), user }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                dbPerson = new DbPerson();
                dbPerson.fromContentValues(contentValues);
            }
        }
        finally {
            // Closing in finally releases the cursor even when reading the row throws.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return dbPerson;
    }

    /**
     * Never returns null. When no row exists, the new object has only aid and user set and a null
     * id, so a later save inserts it as a new row.
     */
    public static DbPerson getByUser(SQLiteDatabase db, Long aid, String user) {
        DbPerson dbPerson = findByUser(db, aid, user);
        if (dbPerson == null) {
            dbPerson = new DbPerson();
            dbPerson.aid = aid;
            dbPerson.user = user;
        }
        return dbPerson;
    }

    /**
     * Selects only the requested column, so a lookup does not load the other photo blob. A missing
     * row, a NULL column, or bytes that BitmapFactory cannot decode all yield null. field is
     * formatted straight into the SQL text, so it must be one of the column constants, as the two
     * public wrappers pass.
     */
    private static Bitmap findPhotoByUser(String field, SQLiteDatabase db, Long aid, String user) {
        Bitmap bitmap = null;

        String sql = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ? LIMIT 1", field, TABLE_NAME, FIELD_AID, FIELD_USER);
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(aid), user });
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(field);
                if (!cursor.isNull(columnIndex)) {
                    byte[] thumb = cursor.getBlob(columnIndex);
                    if (thumb != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        // ARGB_4444 uses two bytes per pixel instead of four for ARGB_8888. A 200
                        // by 200 photo2 therefore decodes to about 80,000 bytes instead of
                        // 160,000.
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length, options);
                    }
                }
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return bitmap;
    }

    public static Bitmap findPhoto1ByUser(SQLiteDatabase db, Long aid, String user) {
        return findPhotoByUser(FIELD_PHOTO1, db, aid, user);
    }

    public static Bitmap findPhoto2ByUser(SQLiteDatabase db, Long aid, String user) {
        return findPhotoByUser(FIELD_PHOTO2, db, aid, user);
    }

    /**
     * Reads the same row as findByUser but leaves out the photo1, photo2 and customname columns,
     * so those fields stay null. Calling save on an object read here writes NULL into those three
     * columns, because toContentValues puts every field.
     */
    public static DbPerson findWoPhotoByUser(SQLiteDatabase db, Long aid, String user) {
        DbPerson dbPerson = null;

        Cursor cursor = db.query(TABLE_NAME, new String[] { FIELD_ID, FIELD_AID, FIELD_USER, FIELD_NICKNAME, FIELD_DATETIME, FIELD_AHASH },
                String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_USER),
                new String[] { String.valueOf(aid), user }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                dbPerson = new DbPerson();
                dbPerson.fromContentValues(contentValues);
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return dbPerson;
    }

    /**
     * With an id set, only an update is tried, and a missing row returns false. Without one,
     * replace inserts the row; on a conflict with any unique constraint of the table, it deletes
     * the old row first. replace returns -1 on failure, which leaves id null and returns false.
     */
    public boolean save(SQLiteDatabase db) {
        ContentValues contentValues = toContentValues(false);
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
     * Null or empty text, or Base64 that decodes to zero bytes, is passed on as null, which clears
     * both photos and the hash. Malformed Base64 makes Base64.decode throw
     * IllegalArgumentException before anything is cleared.
     */
    public void setPhotos(String photos) {
        byte[] data = null;
        if (!TextUtils.isEmpty(photos)) {
            byte[] origData = Base64.decode(photos, Base64.DEFAULT);
            int len = (origData != null? origData.length : 0);
            if (len > 0) {
                data = origData;
            }
        }
        setPhoto(data);
    }

    /**
     * Clears ahash and both photos first, so data that is null, empty or not a decodable image
     * leaves all three null. Otherwise ahash comes from EncDec.encSHA1 over the original bytes,
     * not over the scaled PNGs.
     */
    public void setPhoto(byte[] data) {
        ahash = null;
        photo1 = null;
        photo2 = null;

        if (data != null && data.length > 0) {
            Bitmap origBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (origBitmap != null) {
                ahash = EncDec.encSHA1(data);

                int width1 = 100;
                int height1 = 100;
                // Scaling to a fixed square ignores the aspect ratio, so a 400 by 200 source is
                // stretched to 100 by 100. The true argument enables filtering.
                Bitmap bitmap1 = Bitmap.createScaledBitmap(origBitmap, width1, height1, true);

                int width2 = 200;
                int height2 = 200;
                Bitmap bitmap2 = Bitmap.createScaledBitmap(origBitmap, width2, height2, true);

                ByteArrayOutputStream ostream1 = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect. photo1 holds the 100
                // pixel copy and photo2 the 200 pixel copy.
                bitmap1.compress(Bitmap.CompressFormat.PNG, 100, ostream1);
                photo1 = ostream1.toByteArray();

                ByteArrayOutputStream ostream2 = new ByteArrayOutputStream();
                bitmap2.compress(Bitmap.CompressFormat.PNG, 100, ostream2);
                photo2 = ostream2.toByteArray();

                // The bitmaps are recycled only after both copies are encoded. createScaledBitmap
                // can return the source itself when the size already matches. For example, with a
                // 100 by 100 source, bitmap1 is origBitmap, so recycling bitmap1 also recycles the
                // original. The isRecycled checks prevent a second recycle.
                if (bitmap2 != null && !bitmap2.isRecycled()) {
                    bitmap2.recycle();
                }
                if (bitmap1 != null && !bitmap1.isRecycled()) {
                    bitmap1.recycle();
                }
                if (!origBitmap.isRecycled()) {
                    origBitmap.recycle();
                }
            }
        }
    }

    /**
     * Deletes every row, then reports success by counting the remaining rows through
     * DbHelper.queryNumEntries instead of using the count that delete returns.
     */
    public static boolean deleteAll(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
        return (DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0);
    }
}
