/*
 * Maps rows of the exchange table to a mutable object and back, and provides static lookup, count
 * and delete helpers over that table. Data flows through ContentValues in both directions: finders
 * copy the first (or every) cursor row into ContentValues with DatabaseUtils and pass it to
 * fromContentValues, while save builds its values with toContentValues. Dates are converted by
 * DbHelper on the way in and on the way out. Every method that opens a cursor closes it in a
 * finally block, so it is released even when the query throws. The instance methods save, destroy
 * and delete all key on the id field, which save fills in after an insert.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//投稿情報(やりとり)
public class DbExchange {
    /**
     * Column names shared by the queries below and by the ContentValues keys, so a row read with
     * cursorRowToContentValues maps straight back onto these fields.
     */
    public static final String TABLE_NAME = "exchange";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_AID = "aid";
    public static final String FIELD_PARTY = "party";
    public static final String FIELD_USER = "user";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_EXTRA = "extra";
    public static final String FIELD_SEND = "send";
    public static final String FIELD_DATETIME = "datetime";
    public static final String FIELD_READ = "read";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_GUSER = "guser";
    public static final String FIELD_BIZ = "biz";
    public static final String FIELD_MID = "mid";
    public static final String FIELD_READERS = "readers";
    public static final String FIELD_CALL_ID = "call_id";
    public static final String FIELD_DENYPUSH = "denypush";

    /**
     * Values stored in the type column. The hidden value is filtered out by getBackupExchangeList
     * and matched together with TYPE_SELF by getExchangeByUUIDAndType.
     */
    public static final int TYPE_HIDDEN     = -1; //非表示情報
    public static final int TYPE_SYSTEM     = 0; //システム
    public static final int TYPE_SELF       = 1; //自分の情報
    public static final int TYPE_ANOTHER    = 2; //別の情報


    /**
     * Boxed types let a null or absent column stay null after fromContentValues. A null id means
     * the object has no row yet, which is what save uses to choose between update and insert.
     */
    public Long id;
    public Long aid;
    public String party;
    public String user;
    public Integer type;
    public String body;
    public String extra;
    public Integer send;
    public Date datetime;
    public Integer read;
    public String uuid;
    public String guser;
    /**
     * Stored through ContentValues as a Boolean; the queries below compare the column against 1 or
     * 0 and treat null as 0 through COALESCE.
     */
    public Boolean biz;
    public String mid;
    public String readers;
    public Long callId;

    /**
     * Primitive, so it defaults to 0 and is always written by toContentValues; fromContentValues
     * leaves it unchanged when the column is null or absent.
     */
    public int denypush; //denypushの状態

    public DbExchange() {
    }

    /**
     * ContentValues Instance
     *
     * @param includeID $_idを含める場合はtrue
     * @return ContentValues
     */
    public ContentValues toContentValues(boolean includeID) {
        // Builds the column map used for insert and update; every field is put even when null, so
        // a null field writes NULL to its column.
        ContentValues v = new ContentValues();
        // save passes false so the row id is never part of the update set or the replace values;
        // passing true with a null id puts a null _id.
        if (includeID) {
            v.put(FIELD_ID, this.id);
        }
        v.put(FIELD_AID, this.aid);
        v.put(FIELD_PARTY, this.party);
        v.put(FIELD_USER, this.user);
        v.put(FIELD_TYPE, this.type);
        v.put(FIELD_BODY, this.body);
        v.put(FIELD_EXTRA, this.extra);
        v.put(FIELD_SEND, this.send);
        // The Date is stored as the string produced by DbHelper, and fromContentValues reverses it
        // with getDateFromString.
        v.put(FIELD_DATETIME, DbHelper.getStringFromDate(this.datetime));
        v.put(FIELD_READ, this.read);
        v.put(FIELD_UUID, this.uuid);
        v.put(FIELD_GUSER, this.guser);
        v.put(FIELD_BIZ, this.biz);
        v.put(FIELD_MID, this.mid);
        v.put(FIELD_READERS, this.readers);
        v.put(FIELD_CALL_ID, this.callId);
        v.put(FIELD_DENYPUSH, this.denypush);

        // 公式アカウント以外の public. ユーザーのやり取りはアカウントIDを 0 にする
        if (this.user.contains("public.") && !this.user.contains("public.fivetalk_official")) {
            // Overwrites the aid put earlier under the same key, because ContentValues keeps only
            // the last value per key.
            v.put(FIELD_AID, 0L);
        }

        return v;
    }

    /**
     * ContentValues#set
     *
     * @param v
     */
    public void fromContentValues(ContentValues v) {
        // The getAs accessors return null when a key is absent or cannot be converted, so missing
        // columns leave the boxed fields null.
        this.id = v.getAsLong(FIELD_ID);
        this.aid = v.getAsLong(FIELD_AID);
        this.party = v.getAsString(FIELD_PARTY);
        this.user = v.getAsString(FIELD_USER);
        this.type = v.getAsInteger(FIELD_TYPE);
        this.body = v.getAsString(FIELD_BODY);
        this.extra = v.getAsString(FIELD_EXTRA);
        this.send = v.getAsInteger(FIELD_SEND);
        this.datetime = DbHelper.getDateFromString(v.getAsString(FIELD_DATETIME));
        this.read = v.getAsInteger(FIELD_READ);
        this.uuid = v.getAsString(FIELD_UUID);
        this.guser = v.getAsString(FIELD_GUSER);
        this.biz = v.getAsBoolean(FIELD_BIZ);
        this.mid = v.getAsString(FIELD_MID);
        this.readers = v.getAsString(FIELD_READERS);
        this.callId = v.getAsLong(FIELD_CALL_ID);
        // Checked first because unboxing a null Integer into the primitive field would throw; a
        // null column keeps the current denypush value.
        if (v.get(FIELD_DENYPUSH) !=null){
            this.denypush = v.getAsInteger(FIELD_DENYPUSH);
        }
    }


    /**
     * やりとり情報の取得
     *
     * @param db   DB
     * @param eid  やりとり情報のID
     * @return やりとり情報オブジェト
     */
    public static DbExchange getExchangeById(SQLiteDatabase db, long eid) {
        DbExchange exchange = null;
        Cursor c = null;
        try {
            // A null column list selects every column; the id is bound as a string argument.
            c = db.query(TABLE_NAME, null,
                    String.format("%s = ?", FIELD_ID),
                    new String[]{String.valueOf(eid)},
                    null, null, null);
            // Only the first row is read; with no match the method returns null.
            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;
    }

    /**
     * やりとり情報の取得　アカウントID、UUIDを利用する
     *
     * @param db   DB
     * @param aid  アカウントID
     * @param uuid　UUID
     * @param type type
     * @return やりとり情報オブジェト
     */
    public static DbExchange getExchangeByUUIDAndType(SQLiteDatabase db, long aid, String uuid, int type) {
        DbExchange exchange = null;
        Cursor c = null;
        try {
            String where;
            String[] value;
            where = String.format("%s = ? and %s = ? and %s = ?", FIELD_AID, FIELD_UUID, FIELD_TYPE);
            value = new String[]{String.valueOf(aid), uuid, String.valueOf(type)};
            // Own messages also match hidden rows. Example: type 1 yields "type = 1 or type = -1",
            // while type 2 matches type 2 only.
            if (type == TYPE_SELF) {
                // 自分のやり取りは非表示のものも対象にする
                where = String.format("%s = ? and %s = ? and (%s = ? or %s = ?)", FIELD_AID, FIELD_UUID, FIELD_TYPE, FIELD_TYPE);
                value = new String[]{String.valueOf(aid), uuid, String.valueOf(type), String.valueOf(TYPE_HIDDEN)};
            }
            c = db.query(TABLE_NAME, null,
                    where,
                    value,
                    null, null, null);
            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;
    }


    /**
     * Filters on uuid alone and returns the first matching row of any type, or null when none
     * match.
     */
    public static DbExchange getTypeTwoExchangeByUUID(SQLiteDatabase db, String uuid) {
        DbExchange exchange = null;
        Cursor c = null;
        try {
            String where;
            String[] value;
            where = String.format("%s = ? ", FIELD_UUID);
            value = new String[]{uuid};
            c = db.query(TABLE_NAME, null,
                    where,
                    value,
                    null, null, null);
            // With no orderBy the row chosen among several matches is whatever SQLite returns
            // first.
            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;

    }

    public static DbExchange getExchangeByMid(SQLiteDatabase db, String mid) {
        DbExchange exchange = null;
        Cursor c = null;
        try {
            String where;
            String[] value;
            where = String.format("%s = ? ", FIELD_MID);
            value = new String[]{mid};
            // Exact match on mid; only the first row is used.
            c = db.query(TABLE_NAME, null,
                    where,
                    value,
                    null, null, null);
            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;
    }

    public static DbExchange getExchangeByExtra(SQLiteDatabase db, String extra) {
        DbExchange exchange = null;
        Cursor c = null;
        try {
            String where;
            String[] value;
            where = String.format("%s = ? ", FIELD_EXTRA);
            value = new String[]{extra};
            // Exact match on the extra column; only the first row is used.
            c = db.query(TABLE_NAME, null,
                    where,
                    value,
                    null, null, null);
            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;
    }

    //List 指定されたIDと一致するやり取りを取得する
    public static List<DbExchange> getExchangeByIdList(SQLiteDatabase db, List<Integer> idList) {
        // Example: idList [3, 7, 9] builds the clause "_id in (3,7,9) ". The ids are concatenated
        // into the SQL rather than bound.
        List<DbExchange> result = new ArrayList<>();
        Cursor c = null;
        StringBuilder whereid = new StringBuilder();
        int len = idList.size();
        for (int i = 0; i < len; i++) {
            whereid.append(idList.get(i));
            if(i<len-1){
                whereid.append(",");
            }
        }
        try {
            // An empty idList gives "_id in () ", which SQLite accepts and which matches no rows,
            // so an empty list is returned.
            String sql = new StringBuilder().append("_id in (").append(whereid.toString()).append(") ").toString();
            c = db.query(TABLE_NAME, null, sql, null, null, null, null);
            if (c.moveToFirst()) {
                // Unlike the single-row finders, every matching row is converted and added in
                // cursor order.
                do {
                    ContentValues v = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, v);
                    DbExchange exchange = new DbExchange();
                    exchange.fromContentValues(v);
                    result.add(exchange);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    /**
     * CallIDに対応するやり取りを取得する
     * @param db
     * @param CallID
     * @return
     */
    public static DbExchange getExchangeByCallId(SQLiteDatabase db, Long CallID) {
        DbExchange exchange = null;
        Cursor c = null;

        // A null or zero call id returns null without querying, so zero is treated as no call.
        if(CallID == null || CallID == 0) { return null; }

        try {
            String where = String.format("%s = ?", FIELD_CALL_ID);
            String[] value = new String[]{String.valueOf(CallID)};

            c = db.query(TABLE_NAME, null, where, value, null, null, null);
            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;
    }

    /**
     * やりとり情報の最新データの取得　ユーザを指定する
     *
     * @param db   DB
     * @param user  ユーザ名
     * @return やりとり情報オブジェト
     */
    public static DbExchange getLatestExchangeByUser(SQLiteDatabase db, String user) {
        // Null or empty user returns null without querying.
        if(TextUtils.isEmpty((user))) {
            return null;
        }
        DbExchange exchange = null;
        Cursor c = null;
        try {
            String where = String.format("%s = ?", FIELD_USER);
            String[] value = new String[]{user};

            // Sorts on the stored datetime text in descending order with a limit of 1, so only the
            // top row is fetched.
            c = db.query(TABLE_NAME, null, where, value, null, null, FIELD_DATETIME + " DESC","1");

            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;
    }

    /**
     * やりとり情報の最新データの取得　グループ名を指定する
     *
     * @param db   DB
     * @param guser  グループ名
     * @return やりとり情報オブジェト
     */
    public static DbExchange getLatestExchangeByGroup(SQLiteDatabase db, String guser) {
        // Null or empty group name returns null without querying.
        if(TextUtils.isEmpty((guser))) {
            return null;
        }
        DbExchange exchange = null;
        Cursor c = null;
        try {
            String where = String.format("%s = ?", FIELD_GUSER);
            String[] value = new String[]{guser};

            // Same newest-first, limit 1 query as getLatestExchangeByUser, filtered on guser
            // instead.
            c = db.query(TABLE_NAME, null,
                    where,
                    value,
                    null, null, FIELD_DATETIME + " DESC","1");

            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;
    }

    /**
     * やりとり情報の最新データの取得　相手を指定する
     *
     * @param db   DB
     * @param party  相手
     * @return やりとり情報オブジェト
     */
    public static DbExchange getLatestExchangeByParty(SQLiteDatabase db, String party) {
        // Null or empty party returns null without querying.
        if(TextUtils.isEmpty((party))) {
            return null;
        }
        DbExchange exchange = null;
        Cursor c = null;
        try {
            String where = String.format("%s = ?", FIELD_PARTY);
            String[] value = new String[]{party};

            // Same newest-first, limit 1 query, filtered on party.
            c = db.query(TABLE_NAME, null,
                    where,
                    value,
                    null, null, FIELD_DATETIME + " DESC","1");

            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;
    }

    /**
     * システムメッセージのデータの取得　相手を指定する
     *
     * @param db   DB
     * @param party  相手
     * @return やりとり情報オブジェト
     */
    public static DbExchange getPartySystemExchangePartyUsername(SQLiteDatabase db, String party) {
        // Null or empty party returns null without querying.
        if(TextUtils.isEmpty((party))) {
            return null;
        }
        DbExchange exchange = null;
        Cursor c = null;
        try {
            // Selects rows of the party whose uuid and body are both null or empty, along with the
            // clause on extra; there is no ordering, so the first returned row is used.
            String where = String.format("%s = ? and (%s is not null or %s <> '') and (%s is null or %s = '') and (%s is null or %s = '')",
                    FIELD_PARTY, FIELD_EXTRA, FIELD_EXTRA,
                    FIELD_UUID, FIELD_UUID,
                    FIELD_BODY, FIELD_BODY);
            String[] value = new String[]{party};

            c = db.query(TABLE_NAME, null,
                    where,
                    value,
                    null, null, null);

            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;
    }

    /**
     * システムメッセージの差分データ一番古いの取得　相手を指定する
     *
     * @param db   DB
     * @param party  相手
     * @return やりとり情報オブジェト
     */
    public static DbExchange getOldestPartySystemExchangePartyUsername(SQLiteDatabase db, String party) {
        if(TextUtils.isEmpty((party))) {
            return null;
        }
        DbExchange exchange = null;
        Cursor c = null;
        try {
            // Requires the party match plus the clauses on uuid and body as written.
            String where = String.format("%s = ? and (%s is not null or %s <> '') and (%s is not null or %s <> '')",
                    FIELD_PARTY, FIELD_UUID, FIELD_UUID, FIELD_BODY, FIELD_BODY);
            String[] value = new String[]{party};

            // The orderBy argument carries " limit 1", so SQLite receives "ORDER BY datetime limit
            // 1": ascending order by the stored text, and the single first row.
            c = db.query(TABLE_NAME, null,
                    where,
                    value,
                    null, null, FIELD_DATETIME + " limit 1");

            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                exchange = new DbExchange();
                exchange.fromContentValues(v);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exchange;
    }

    //DB内に登録されているすべてのやりとり情報を取得する
    public static List<DbExchange> getExchangeList(SQLiteDatabase db) {
        List<DbExchange> result = new ArrayList<DbExchange>();
        Cursor c = null;

        try {
            // No filter: every row is loaded into memory at once.
            c = db.query(TABLE_NAME, null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    ContentValues v = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, v);
                    DbExchange exchange = new DbExchange();
                    exchange.fromContentValues(v);
                    result.add(exchange);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    //DB非表示データを除く全てを取得する
    public static List<DbExchange> getBackupExchangeList(SQLiteDatabase db) {
        List<DbExchange> result = new ArrayList<DbExchange>();
        Cursor c = null;

        try {
            String where;
            String[] value;
            where = String.format("%s <> ? ", FIELD_TYPE);
            value = new String[]{String.valueOf(TYPE_HIDDEN)};

            c = db.query(TABLE_NAME, null, where, value, null, null, null);
            if (c.moveToFirst()) {
                do {
                    ContentValues v = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, v);
                    DbExchange exchange = new DbExchange();
                    exchange.fromContentValues(v);
                    result.add(exchange);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }
    /**
     * 相手ごとのやり取り件数のカウント
     *
     * @param party 相手
     * @param biz     true/false
     * @return 該当レコードの件数
     */
    public static int countByParty(SQLiteDatabase db, Long aid, String party, boolean biz) {
        Cursor c = null;
        try {
            // biz is passed as "1" or "0", so rows whose biz is NULL never match. aid is unboxed
            // by Long.toString, so a null aid throws.
            c = db.query(TABLE_NAME, null,
                    String.format("%s = ? AND %s = ? AND %s = ?", FIELD_AID, FIELD_PARTY, FIELD_BIZ),
                    new String[]{Long.toString(aid), party, Long.toString(biz ? 1L : 0L)},
                    null, null, null);
            // The count comes from loading the matching cursor rather than from a COUNT query.
            return c.getCount();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * 同じ件名のPartyAnnounceがないか検索
     *
     * @param db      SQLiteDatabase
     * @param aid     アカウント
     * @param party   案件
     * @param extra   extra
     * @return 該当レコードが1つ以上あればtrueを返す
     */
    public static boolean isDuplicatePartyAnnounce(SQLiteDatabase db, long aid, String party, String extra) {
        Cursor c = null;
        try {
            // Exact match on all three of aid, party and extra; any match at all returns true.
            c = db.query(TABLE_NAME, null,
                    String.format("%s = ? AND %s = ? AND %s = ?", FIELD_AID, FIELD_PARTY, FIELD_EXTRA),
                    new String[]{Long.toString(aid), party, extra},
                    null, null, null);
            return c.getCount() > 0;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * 同じタイトルのGroupAnnounceがないか検索
     *
     * @param db      SQLiteDatabase
     * @param aid     アカウント
     * @param guser   グループ
     * @param extra   extra
     * @return 該当レコードが1つ以上あればtrueを返す
     */
    public static boolean isDuplicateGroupAnnounce(SQLiteDatabase db, long aid, String guser, String extra) {
        Cursor c = null;
        try {
            // Same duplicate check keyed on guser instead of party.
            c = db.query(TABLE_NAME, null,
                    String.format("%s = ? AND %s = ? AND %s = ?", FIELD_AID, FIELD_GUSER, FIELD_EXTRA),
                    new String[]{Long.toString(aid), guser, extra},
                    null, null, null);
            return c.getCount() > 0;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }
    //やりとりの削除　idを指定して削除する
    public static int deleteByIdList(SQLiteDatabase db, List<Integer> idList) {
        // Example: [4, 5] becomes "4,5", giving "_id in(4,5)". The ids are concatenated, not
        // bound, and the count of deleted rows is returned.
        StringBuilder whereid = new StringBuilder();
        int len = idList.size();
        for (int i = 0; i < len; i++) {
            whereid.append(String.valueOf(idList.get(i)));
            if (i != len - 1) {
                whereid.append(",");
            }
        }
        return db.delete(TABLE_NAME, FIELD_ID + " in(" + whereid.toString() + ")", null);
    }

    //やりとりの削除 UUID群から削除する
    public static int deleteByUuidList(SQLiteDatabase db, List<String> uuidList) {
        StringBuilder whereuuid = new StringBuilder();
        int len = uuidList.size();
        for (int i = 0; i < len; i++) {
            // Each uuid is quoted and its single quotes doubled by sqlEscapeString. Example: ["a",
            // "b'c"] becomes 'a','b''c'. A null element turns into the text 'null'.
            whereuuid.append(DatabaseUtils.sqlEscapeString(String.valueOf(uuidList.get(i))));
            if (i != len - 1) {
                whereuuid.append(",");
            }
        }
        return db.delete(TABLE_NAME, FIELD_UUID + " in(" + whereuuid.toString() + ")", null);
    }
    //やり取り削除メソッド　アカウント毎
    public static int deleteByUser(SQLiteDatabase db, long aid,String user, boolean biz) {
        // COALESCE(LENGTH(party),0) < 1 restricts the delete to rows whose party is NULL or empty.
        String where = String.format("%s = ? AND COALESCE(LENGTH(%s),0) < 1 AND %s = ?", FIELD_AID, FIELD_PARTY, FIELD_USER);
        // biz true appends "AND COALESCE(biz,0) = 1", and false appends "AND NOT COALESCE(biz,0) =
        // 1". As a result, rows with a NULL biz count as non-business and are removed only when
        // biz is false.
        return db.delete(TABLE_NAME, where + " AND"+ (biz ? "" : " NOT") + " COALESCE(" + FIELD_BIZ + ",0) = 1",new String[]{Long.toString(aid), user});
    }

    //やり取り削除メソッド　アカウント毎
    public static int deleteByGroup(SQLiteDatabase db, long aid,String group, boolean biz) {
        String where = String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_GUSER);
        // Same biz toggle as deleteByUser, applied to rows of the account with the given guser.
        db.delete(TABLE_NAME, where + " AND"+ (biz ? "" : " NOT") + " COALESCE(" + FIELD_BIZ + ",0) = 1",new String[]{Long.toString(aid), group});
        return 0;
    }


    //やり取り削除メソッド　アカウント毎
    public static int deleteByParty(SQLiteDatabase db, long aid,String party, boolean biz) {
        String where = String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_PARTY);
        // Same biz toggle, applied to rows of the account with the given party.
        db.delete(TABLE_NAME, where + " AND"+ (biz ? "" : " NOT") + " COALESCE(" + FIELD_BIZ + ",0) = 1",new String[]{Long.toString(aid), party});
        return 0;
    }


    //インスタンスの保存 新規作成 or 更新
    public boolean save(SQLiteDatabase db) {
        // Values are built without _id so the primary key itself is never rewritten.
        ContentValues v = this.toContentValues(false);
        if (this.id != null) {
            // With an id set this only updates; it returns false when no row has that id and does
            // not fall back to inserting.
            int rows = db.update(TABLE_NAME, v, FIELD_ID + " = ?", new String[]{String.valueOf(this.id)});
            return (rows > 0);
        } else {
            // replace is SQLite INSERT OR REPLACE and returns -1 on error; on success the new row
            // id is stored, so a later save updates that row.
            long rowId = db.replace(TABLE_NAME, null, v);
            if (rowId == -1) {
                return false;
            } else {
                this.id = rowId;
                return true;
            }
        }
    }

    //インスタンスの削除 成功時はidをクリアする
    public boolean destroy(SQLiteDatabase db) {
        // Deletes by id; on success the id is cleared so a later save inserts a fresh row. It
        // returns false when the id is null or no row was removed.
        if (this.id != null && db.delete(TABLE_NAME, FIELD_ID + " = ?", new String[]{String.valueOf(this.id)}) > 0) {
            id = null;
            return true;
        }
        return false;
    }

    //削除メソッド
    public boolean delete(SQLiteDatabase db) {
        // Same delete as destroy, but the id is kept on the object after success.
        if (this.id != null && db.delete(TABLE_NAME, FIELD_ID + " = ?", new String[]{String.valueOf(this.id)}) > 0) {
            return true;
        }
        return false;
    }

    /**
     * やりとり情報の全削除
     *
     * @param db DB
     * @return 成功可否
     */
    public static boolean deleteAll(SQLiteDatabase db) {
        // After deleting every row, the table is counted again with queryNumEntries, and the
        // method returns true only when zero rows remain.
        db.delete(TABLE_NAME, null, null);
        long rows = DbHelper.queryNumEntries(db, TABLE_NAME, null, null);
        if (rows == 0) {
            return true;
        }
        return false;
    }

}
