/*
 * Opens the single app database and defines its schema as an ordered list of migration steps.
 * onCreate runs every step from the first, and onUpgrade runs only the steps between the stored
 * version and MIGRATIONS.length. The static helpers clearDatabase and getNameByUser read
 * mInstance, so getInstance must have run earlier in the process. Dates pass through
 * getStringFromDate and getDateFromString. The query helpers count rows and look up names with
 * bound arguments over the tables the first step creates.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.renvetro.ss.teamnote_chatt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Singleton opener for the app database, which holds the tables of the Db* row classes, and the
 * static helpers they and their callers share. The schema version is MIGRATIONS.length, so
 * appending a Migration raises the version.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Log tag for the three lifecycle callbacks below, each of which logs "DbHelper#" plus its own
     * method name.
     */
    protected static final String TAG_LC = "lifecycle-db";

    /**
     * Dates are stored as UTC text with milliseconds, so ORDER BY and max() on the text follow
     * time order, and a date made 1 ms earlier (CoreService does so) still sorts first.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * These are the tables clearDatabase empties. A table that a later migration adds is not reset
     * unless it is also listed here.
     */
    private static final String[] TABLES = {
            DbAccount.TABLE_NAME, DbContact.TABLE_NAME, DbContactGroup.TABLE_NAME,
            DbExchange.TABLE_NAME, DbExchangeParty.TABLE_NAME, DbFriendplazaMessage.TABLE_NAME,
            DbFriendplazaUser.TABLE_NAME, DbImport.TABLE_NAME, DbLatestMessage.TABLE_NAME,
            DbMask.TABLE_NAME, DbPayments.TABLE_NAME, DbPerson.TABLE_NAME,
            DbSecretAlbum.TABLE_NAME, DbStampEntry.TABLE_NAME, DbStampPack.TABLE_NAME,
    };

    /**
     * Set once by getInstance and kept for the life of the process. The static helpers that take
     * no Context rely on it.
     */
    private static DbHelper mInstance = null;

    /**
     * Application context, used only to read the no-name string in getNameByUser.
     */
    private final Context mContext;

    /**
     * synchronized so that two threads calling at the same time still build one helper. Keeping
     * the application context means the process-wide instance holds on to no activity.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DbHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * One schema step. The base up does nothing, so each array entry overrides it.
     */
    private static class Migration {
        public void up(SQLiteDatabase db) {
        }
    }

    /**
     * Entry i upgrades version i to i+1. Only append entries; reordering or removing them changes
     * what existing installs run.
     */
    private static final Migration[] MIGRATIONS = {
            new Migration() {
                // Builds the whole first schema in one step, so a new install at version 1 has
                // every table at once.
                @Override
                public void up(SQLiteDatabase db) {
                    // Every table starts with this auto-numbered key. With AUTOINCREMENT, SQLite
                    // does not hand out the ids of deleted rows again.
                    final String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
                    db.execSQL("CREATE TABLE account (" + id +
                            "user TEXT," +
                            "active INTEGER);");
                    db.execSQL("CREATE TABLE contact (" + id +
                            "aid INTEGER," +
                            "user TEXT," +
                            "name TEXT," +
                            "introduction TEXT," +
                            "datetime TEXT);");
                    db.execSQL("CREATE TABLE contact_group (" + id +
                            "aid INTEGER," +
                            "gname TEXT," +
                            "user TEXT);");
                    // biz has no default and can be NULL. getUnreadCount reads it through
                    // COALESCE(biz,0), so NULL counts as non-business.
                    db.execSQL("CREATE TABLE exchange (" + id +
                            "aid INTEGER," +
                            "party TEXT," +
                            "user TEXT," +
                            "type INTEGER," +
                            "body TEXT," +
                            "extra TEXT," +
                            "send INTEGER," +
                            "datetime TEXT," +
                            "read INTEGER," +
                            "uuid TEXT," +
                            "guser TEXT," +
                            "biz INTEGER," +
                            "mid TEXT," +
                            "readers TEXT," +
                            "call_id INTEGER," +
                            "denypush INTEGER);");
                    db.execSQL("CREATE TABLE exchange_party (" + id +
                            "aid INTEGER," +
                            "party TEXT," +
                            "user TEXT);");
                    // Unlike the account-scoped tables, this one has no aid column.
                    // getFriendplazaMessageUnreadCount therefore counts over every row.
                    db.execSQL("CREATE TABLE friendplaza_message (" + id +
                            "userId INTEGER," +
                            "user TEXT," +
                            "body TEXT," +
                            "extra TEXT," +
                            "uuid TEXT," +
                            "mid TEXT," +
                            "type INTEGER NOT NULL DEFAULT 0," +
                            "datetime TEXT," +
                            "send INTEGER NOT NULL DEFAULT 0," +
                            "read INTEGER NOT NULL DEFAULT 0);");
                    db.execSQL("CREATE TABLE friendplaza_user (" + id +
                            "userId INTEGER," +
                            "username TEXT," +
                            "nickname TEXT," +
                            "sex TEXT," +
                            "age INTEGER NOT NULL DEFAULT 0," +
                            "message TEXT," +
                            "country TEXT," +
                            "prefectures INTEGER NOT NULL DEFAULT 0," +
                            "area INTEGER NOT NULL DEFAULT 0," +
                            "photo_binary BLOB," +
                            "photo TEXT," +
                            "is_deleted INTEGER NOT NULL DEFAULT 0," +
                            "is_block INTEGER NOT NULL DEFAULT 0," +
                            "is_myaccount INTEGER NOT NULL DEFAULT 0," +
                            "feeling TEXT," +
                            "category_names TEXT);");
                    db.execSQL("CREATE TABLE import (" + id +
                            "aid INTEGER," +
                            "user TEXT," +
                            "country TEXT," +
                            "number TEXT);");
                    db.execSQL("CREATE TABLE latest_message (" + id +
                            "aid INTEGER," +
                            "user TEXT," +
                            "party TEXT," +
                            "call_id INTEGER," +
                            "type INTEGER," +
                            "body TEXT," +
                            "extra TEXT," +
                            "datetime TEXT," +
                            "uuid TEXT," +
                            "guser TEXT," +
                            "biz INTEGER," +
                            "mid TEXT);");
                    db.execSQL("CREATE TABLE mask (" + id +
                            "maskid INTEGER NOT NULL," +
                            "status INTEGER NOT NULL DEFAULT 0," +
                            "sort INTEGER NOT NULL DEFAULT 0," +
                            "thumb TEXT," +
                            "path TEXT);");
                    // datetime here is an INTEGER defaulting to 0, not the UTC text that
                    // getStringFromDate writes into the other datetime columns.
                    db.execSQL("CREATE TABLE payments (" + id +
                            "itentifier TEXT," +
                            "developer_payload TEXT," +
                            "logid INTEGER NOT NULL DEFAULT 0," +
                            "receipt TEXT," +
                            "price TEXT," +
                            "itemtype TEXT," +
                            "signature TEXT," +
                            "consumed INTEGER NOT NULL DEFAULT 0," +
                            "canceled INTEGER NOT NULL DEFAULT 0," +
                            "datetime INTEGER NOT NULL DEFAULT 0);");
                    db.execSQL("CREATE TABLE person (" + id +
                            "aid INTEGER," +
                            "user TEXT," +
                            "nickname TEXT," +
                            "photo1 BLOB," +
                            "photo2 BLOB," +
                            "datetime TEXT," +
                            "ahash TEXT," +
                            "customname TEXT);");
                    db.execSQL("CREATE TABLE secret_album (" + id +
                            "fid TEXT," +
                            "category TEXT," +
                            "mimetype TEXT," +
                            "path TEXT," +
                            "size INTEGER," +
                            "thumb TEXT);");
                    db.execSQL("CREATE TABLE stamp_entry (" + id +
                            "key TEXT," +
                            "code TEXT," +
                            "file TEXT," +
                            "density INTEGER NOT NULL DEFAULT 0," +
                            "sort INTEGER NOT NULL DEFAULT 0);");
                    db.execSQL("CREATE TABLE stamp_pack (" + id +
                            "code TEXT," +
                            "status INTEGER NOT NULL DEFAULT 0," +
                            "version INTEGER NOT NULL DEFAULT 0," +
                            "sort INTEGER NOT NULL DEFAULT 0," +
                            "type INTEGER NOT NULL DEFAULT 0);");
                }
            }
    };


    private DbHelper(Context context) {
        // SQLiteOpenHelper compares the stored version with MIGRATIONS.length. A new file gets
        // onCreate, and an older one gets onUpgrade with its stored version as oldVersion.
        super(context, "teamnote.db", null, MIGRATIONS.length);
        mContext = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // getStackTrace()[0] is the frame where the Throwable was made, so the method name logged
        // is this method's own.
        Log.d(TAG_LC, getClass().getSimpleName() +
                "#" + (new Throwable()).getStackTrace()[0].getMethodName());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG_LC, getClass().getSimpleName() +
                "#" + (new Throwable()).getStackTrace()[0].getMethodName());

        // テーブルを作成
        for (int i = 0; i < MIGRATIONS.length; i++) {
            // Starting at index 0 gives a new file the same steps an upgraded one went through, so
            // both end up with the same schema.
            MIGRATIONS[i].up(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG_LC, getClass().getSimpleName() +
                "#" + (new Throwable()).getStackTrace()[0].getMethodName());

        while (oldVersion < newVersion) {
            // oldVersion indexes the step that leaves that version. For example, going from 1 to 3
            // runs MIGRATIONS[1] and then MIGRATIONS[2].
            MIGRATIONS[oldVersion].up(db);
            oldVersion++;
        }
    }

    /**
     * Deletes every row of every table in one transaction (account reset and withdrawal).
     */
    public static void clearDatabase() {
        // Reads mInstance directly, so getInstance must already have been called.
        final SQLiteDatabase db = mInstance.getWritableDatabase();
        db.beginTransaction();
        // If any delete throws, setTransactionSuccessful is skipped and endTransaction rolls back,
        // leaving every table as it was.
        try {
            for (String table : TABLES) {
                // A null where clause deletes every row of the table.
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static long queryNumEntries(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
        // Counts the rows of table that match selection with its bound arguments. A null selection
        // counts every row.
        return DatabaseUtils.queryNumEntries(db, table, selection, selectionArgs);
    }

    /**
     * @return the text stored for date, or null for null
     */
    public static String getStringFromDate(Date date) {
        if (date == null) {
            return null;
        }
        // The text is zero-padded UTC down to milliseconds, so comparing the strings orders the
        // dates.
        return dateFormat().format(date);
    }

    /**
     * @return the date of text made by getStringFromDate, or null for null, empty or other text
     */
    public static Date getDateFromString(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // Parses with the same pattern in UTC, so a value written by getStringFromDate comes
            // back as the same instant, milliseconds included.
            return dateFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat dateFormat() {
        // A new formatter per call, because SimpleDateFormat keeps state while it parses and is
        // not safe to share across threads. Locale.US keeps the digits ASCII whatever the device
        // locale is.
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @return one "?" per item, comma separated, e.g. "?,?,?" for three items
     */
    public static String createPlaceholder(Iterable<?> items) {
        final StringBuilder holders = new StringBuilder();
        for (Object ignored : items) {
            // Adds a comma before every placeholder except the first: two items give "?" then
            // "?,?". With no items the result holds no placeholder.
            holders.append(holders.length() == 0 ? "?" : ",?");
        }
        return holders.toString();
    }

    /**
     * @return the items as bind arguments, in list order
     */
    public static String[] createStringArray(List<?> items) {
        final String[] args = new String[items.size()];
        for (int i = 0; i < args.length; i++) {
            // String.valueOf turns a null item into the text "null".
            args[i] = String.valueOf(items.get(i));
        }
        return args;
    }

    /**
     * The name of a user or group: the contact's name, else the person's nickname, else the
     * no-name text.
     */
    public static String getNameByUser(SQLiteDatabase db, Long aid, String user) {
        // The default comes from the resources of mInstance.mContext, so this overload also needs
        // getInstance to have run.
        return getNameByUser(db, aid, user, mInstance.mContext.getString(R.string.name_noName));
    }

    /**
     * Same order as the loaders' COALESCE(contact.name, person.nickname), with empty names skipped.
     * @return the name, or defaultName when neither is set
     */
    public static String getNameByUser(SQLiteDatabase db, Long aid, String user, String defaultName) {
        // Each scalar subquery yields NULL when no row matches, and NULLIF turns an empty name
        // into NULL too, so COALESCE falls through to the nickname. The outer SELECT always
        // returns exactly one row, so stringForQuery gets a value (possibly null) even when
        // neither table has the user.
        final String name = DatabaseUtils.stringForQuery(db,
                "SELECT COALESCE("
                        + "(SELECT NULLIF(name, '') FROM contact WHERE aid = ? AND user = ? LIMIT 1),"
                        + "(SELECT NULLIF(nickname, '') FROM person WHERE aid = ? AND user = ? LIMIT 1))",
                new String[]{String.valueOf(aid), user, String.valueOf(aid), user});
        return (name != null) ? name : defaultName;
    }

    /**
     * @return the name the user gave this person, or null if none
     */
    public static String getCustomNameByUser(SQLiteDatabase db, Long aid, String user) {
        // Wrapped like getNameByUser, so a missing person row gives null. Unlike that method, an
        // empty customname is returned as it is.
        return DatabaseUtils.stringForQuery(db,
                "SELECT (SELECT customname FROM person WHERE aid = ? AND user = ? LIMIT 1)",
                new String[]{String.valueOf(aid), user});
    }

    /**
     * @return the number of entries in the account's ":biz" contact group
     */
    public static long getBizGroupCount(SQLiteDatabase db, Long aid) {
        // Counts every ":biz" group row of the account, one per member user.
        return queryNumEntries(db, DbContactGroup.TABLE_NAME, "aid = ? AND gname = ?",
                new String[]{String.valueOf(aid), ":biz"});
    }

    /**
     * Unread received messages (type 2, read 0) of the account, and of the public accounts kept
     * under aid 0, in business mode (biz = 1) or the other mode.
     */
    public static long getUnreadCount(SQLiteDatabase db, Long aid, boolean biz) {
        // The biz flag picks the clause. true gives "... AND COALESCE(biz,0) = 1" and false gives
        // "... AND NOT COALESCE(biz,0) = 1", so a row with NULL biz counts only in the
        // non-business total.
        return queryNumEntries(db, DbExchange.TABLE_NAME,
                "aid IN (?, 0) AND type = ? AND read = 0 AND" + (biz ? "" : " NOT") + " COALESCE(biz,0) = 1",
                new String[]{String.valueOf(aid), String.valueOf(DbExchange.TYPE_ANOTHER)});
    }

    /**
     * @return the unread received friend plaza messages (type 2, read 0)
     */
    public static long getFriendplazaMessageUnreadCount(SQLiteDatabase db) {
        // Counts over all accounts, since the table has no aid column.
        return queryNumEntries(db, DbFriendplazaMessage.TABLE_NAME, "type = 2 AND read = 0", null);
    }
}
