/*
 * Opens one shared SQLite database, invite.db, and builds its schema from an ordered list of
 * migration steps. The schema version equals the number of steps. onCreate runs every step, and
 * onUpgrade runs only the steps between the stored version and the new one.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbInviteHelper extends SQLiteOpenHelper {

    protected static final String TAG_LC = "lifecycle-db";

    private static DbInviteHelper mInstance = null;

    /**
     * Keeps the first instance it creates; the context passed on any later call is not used.
     */
    public static DbInviteHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DbInviteHelper(context);
        }
        return mInstance;
    }

    /**
     * Base step whose up does nothing; each entry of MIGRATIONS overrides it.
     */
    private static class Migration {
        public void up(SQLiteDatabase db) {
        }
    }

    /**
     * Entry i upgrades version i to version i+1. Appending an entry raises the version, and
     * existing databases then run that entry in onUpgrade.
     */
    private static final Migration[] MIGRATIONS = {
            new Migration() {
                @Override
                public void up(SQLiteDatabase db) {
                    // mail テーブル
                    db.execSQL("DROP TABLE IF EXISTS mail;");

                    db.execSQL("CREATE TABLE mail (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "hash TEXT UNIQUE NOT NULL," +
                            "freq INTEGER NOT NULL" +
                            ");"
                    );
                }
            }
    };


    private DbInviteHelper(Context context) {
        super(context, "invite.db", null, MIGRATIONS.length);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Frame 0 of a fresh Throwable is the current method, so the log line names the class and
        // the method.
        Log.d(TAG_LC, getClass().getSimpleName() +
                "#" + (new Throwable()).getStackTrace()[0].getMethodName());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG_LC, getClass().getSimpleName() +
                "#" + (new Throwable()).getStackTrace()[0].getMethodName());

        // テーブルを作成
        for (int i = 0; i < MIGRATIONS.length; i++) {
            MIGRATIONS[i].up(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG_LC, getClass().getSimpleName() +
                "#" + (new Throwable()).getStackTrace()[0].getMethodName());

        // Example: stored version 1 and new version 3 run MIGRATIONS[1] and then MIGRATIONS[2],
        // which leaves oldVersion at 3.
        while (oldVersion < newVersion) {
            MIGRATIONS[oldVersion].up(db);
            oldVersion++;
        }
    }


}
