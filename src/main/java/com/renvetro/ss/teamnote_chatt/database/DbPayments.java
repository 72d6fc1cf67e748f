/*
 * Maps rows of the payments table, each holding a payload, receipt, signature, price, item type,
 * consumed and canceled values and a numeric datetime. Lookups by logid, by developer payload or
 * by newest datetime each return the first matching row or null. getPaymentsList returns every
 * row. save updates by _id when it is set; otherwise it inserts and stores the new id.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DbPayments {

    public static final String TABLE_NAME = "payments";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_IDENTIFIER = "itentifier";
    public static final String FIELD_DEVELOPER_PAYLOAD = "developer_payload";
    public static final String FIELD_LOGID = "logid";
    public static final String FIELD_RECEIPT = "receipt";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_ITEMTYPE = "itemtype";
    public static final String FIELD_SIGNATURE = "signature";
    public static final String FIELD_CONSUMED = "consumed";
    public static final String FIELD_CANCELED = "canceled";
    public static final String FIELD_DATETIME = "datetime";

    public DbPayments() {
    }

    public Long id;
    public String identifier;
    public String developerPayload;
    /**
     * logid, consumed, canceled and datetime are primitives. They default to 0 on a new object,
     * and fromContentValues throws NullPointerException if their columns are null.
     */
    public long logid;
    public String receipt;
    public String price;
    public String itemtype;
    public String signature;
    public int consumed;
    public int canceled;
    public long datetime;

    /**
     * _id is left out, so an update never changes it and replace assigns a new one.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put(FIELD_IDENTIFIER, this.identifier);
        values.put(FIELD_DEVELOPER_PAYLOAD, this.developerPayload);
        values.put(FIELD_LOGID, this.logid);
        values.put(FIELD_RECEIPT, this.receipt);
        values.put(FIELD_PRICE, this.price);
        values.put(FIELD_ITEMTYPE, this.itemtype);
        values.put(FIELD_SIGNATURE, this.signature);
        values.put(FIELD_CONSUMED, this.consumed);
        values.put(FIELD_CANCELED, this.canceled);
        values.put(FIELD_DATETIME, this.datetime);

        return values;
    }

    public void fromContentValues(ContentValues values) {
        this.id = values.getAsLong(FIELD_ID);
        this.identifier = values.getAsString(FIELD_IDENTIFIER);
        this.developerPayload = values.getAsString(FIELD_DEVELOPER_PAYLOAD);
        this.logid = values.getAsLong(FIELD_LOGID);
        this.receipt = values.getAsString(FIELD_RECEIPT);
        this.price = values.getAsString(FIELD_PRICE);
        this.itemtype = values.getAsString(FIELD_ITEMTYPE);
        this.signature = values.getAsString(FIELD_SIGNATURE);
        this.consumed = values.getAsInteger(FIELD_CONSUMED);
        this.canceled = values.getAsInteger(FIELD_CANCELED);
        this.datetime = values.getAsLong(FIELD_DATETIME);
    }

    /**
     * No order is requested, so rows come back in SQLite's order; an empty table gives an empty
     * list.
     */
    static public List<DbPayments> getPaymentsList(SQLiteDatabase db) {
        List<DbPayments> records = new ArrayList<DbPayments>();

        Cursor c = db.query(TABLE_NAME, null,
                null,
                null,
                null, null, null);

        try {
            if (c.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);

                    DbPayments record = new DbPayments();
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
     * Returns the first row with this logid, or null when none matches. The cursor is closed in
     * finally.
     */
    static public DbPayments getPaymentsByLogId(SQLiteDatabase db, long logid) {
        DbPayments record = null;

        Cursor c = db.query(TABLE_NAME, null,
                String.format("%s = ?", FIELD_LOGID),
                new String[]{String.valueOf(logid)},
                null, null, null);

        try {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);

                record = new DbPayments();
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
     * Returns the first row whose developer_payload equals the argument, or null when none does.
     */
    static public DbPayments getPaymentsByDeveloperPayload(SQLiteDatabase db, String developerPayload) {
        DbPayments record = null;

        Cursor c = db.query(TABLE_NAME, null,
                String.format("%s = ?", FIELD_DEVELOPER_PAYLOAD),
                new String[]{developerPayload},
                null, null, null);

        try {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);

                record = new DbPayments();
                record.fromContentValues(values);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return record;
    }

    static public DbPayments getLatestPayment(SQLiteDatabase db) {
        DbPayments record = null;

        // limit 1 is appended to the order-by string, so the SQL ends ORDER BY datetime desc limit
        // 1. Only the row with the largest datetime is read.
        Cursor c = db.query(TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                FIELD_DATETIME + " desc limit 1");

        try {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);

                record = new DbPayments();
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
     * Example: a new object with a null id is inserted. If replace returns 7, id becomes 7 and the
     * next save updates row 7.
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
     * id stays set after the row is removed, so a later save takes the update path and returns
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
     * Success is judged by DbHelper.queryNumEntries returning 0 after every row is deleted.
     */
    static public boolean deleteAll(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
        return DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0;
    }

}
