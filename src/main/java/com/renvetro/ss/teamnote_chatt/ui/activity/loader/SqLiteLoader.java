/*
 * Loads, on a background thread, the transfer and video messages of one conversation from the
 * local exchange table and turns them into ScrapInfo entries for a list screen. loadInBackground
 * reads the bundle and picks one of three SQL builders by whichever of user, party or group is
 * non-empty. It binds the login id, that key and a paging window from getLimit and getOffset, then
 * walks the cursor. Each row's body and extra are parsed, and the JSON helpers pull out the
 * transfer id, type and name. The result map returns the next_block flag together with the list.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteクエリ用のローダ
 *
 * <ul>
 * <li>引数として、以下のものが必要</li>
 * <li>1.user:(トーク画面の場合は、相手のユーザアドレス)</li>
 * <li>2.party:(トーク画面の場合は、相手がグループまたは自分自身の場合にグループID)</li>
 * <li>3.group:(トーク画面の場合は、グループ画面で一覧から開く場合のみグループID)</li>
 * <li>4.current_disp_count: 現在表示しているリストの数(次ブロック読み込みの場合に使う)</li>
 * <li>5.next_block(boolean) 読み込みボタンで次ブロック読み込みをトリガ 画面遷移で次ブロックの読み込みを行う場合はfalse</li>
 * <li>6.aid:ログインユーザID</li>
 * <li>7.biz:インフォメーションか、ビジネスか</li>
 * </ul>
 *
 * <ul>
 * <li>返ってくるレスポンス</li>
 * <li>next_block: 引数で渡されたnext_blockの値</li>
 * <li>info_list: 一覧を表示するためのリスト</li>
 * </ul>
 */
public class SqLiteLoader extends AsyncLoader<Map<String, Object>> {

    /** 一括で処理するリスト数 */
    public static final int ONCE_LOAD_COUNT = 60;

    /** 一覧リストのキー */
    public static final String KEY_INFO_LIST = "info_list";

    /** 現在のトークが表示しているカウント. */
    public static final String KEY_CURRENT_DISP_COUNT = "current_disp_count";

    /** 次のブロックか? */
    public static final String KEY_NEXT_BLOCK = "next_block";

    /**
     * Load arguments as described above; they are read afresh on every loadInBackground call.
     */
    private Bundle bundle;
    /**
     * Resolves a sender address to a display name for rows from other users; it is reset at the
     * start of each load, before any lookup.
     */
    private NameManager mNameManager;

    /**
     * コンストラクタ.
     */
    public SqLiteLoader(Context context, Bundle bundle) {
        super(context);
        this.bundle = bundle;
        mNameManager = new NameManager(context);
    }

    @Override
    public Map<String, Object> loadInBackground() {

        Map<String, Object> result = new HashMap<>();
        List<ScrapInfo> infoList = new ArrayList<>();

        String user = bundle.getString("user");
        String group = bundle.getString("group");
        String party = bundle.getString("party");
        // Missing keys fall back to 0 and false, so a bundle without current_disp_count gives
        // limit 60 and offset 0, the first 60 rows.
        int current_disp_count = bundle.getInt(KEY_CURRENT_DISP_COUNT);
        boolean is_next_block = bundle.getBoolean(KEY_NEXT_BLOCK, false);
        // getLong returns 0 when aid is absent, and that 0 is then bound as the string "0".
        Long aid = bundle.getLong("aid");
        boolean biz = bundle.getBoolean("biz");// これを元に、ビジネスのみ表示か、ユーザーのみ表示かを切り替える
        // The flag is returned unchanged even when no query runs.
        result.put(KEY_NEXT_BLOCK, is_next_block);

        mNameManager.reset();

        // Only the first non-empty key is used: user wins over party and party over group. If all
        // three are empty no query runs and an empty info_list is returned.
        boolean hasUser = !TextUtils.isEmpty(user);
        boolean hasparty = !TextUtils.isEmpty(party);
        boolean hasgroup = !TextUtils.isEmpty(group);

        SQLiteDatabase db = DbHelper.getInstance(getContext().getApplicationContext()).getWritableDatabase();

        // Example: a fresh load with 25 rows shown gives limit 60 and offset 0; a next-block load
        // with 150 shown gives limit 60 and offset 150.
        int limit = getLimit(is_next_block, current_disp_count);
        int offset = getOffset(is_next_block, current_disp_count);

        Cursor cursor = null;

        if (hasUser) {

            String sql = getUserSQL(biz);
            // Argument order must match the placeholder order in the SQL: aid, then the
            // conversation key, then LIMIT and OFFSET.
            String[] args = new String[] {String.valueOf(aid), user, String.valueOf(limit),
                    String.valueOf(offset) };
            cursor = db.rawQuery(sql, args);

        } else if (hasparty) {

            String sql = getPartySQL(biz);
            String[] args = new String[] {String.valueOf(aid), party, String.valueOf(limit),
                    String.valueOf(offset) };
            cursor = db.rawQuery(sql, args);

        } else if (hasgroup) {

            String sql = getGroupSQL(biz);
            String[] args = new String[] {String.valueOf(aid), group, String.valueOf(limit),
                    String.valueOf(offset) };
            cursor = db.rawQuery(sql, args);

        }

        if (cursor != null) {
            try {
                // An empty result skips the loop, leaving infoList empty.
                if (cursor.moveToFirst()) {

                    // Column indexes are looked up once before the loop, since every row has the
                    // same projection.
                    int userIndex = cursor.getColumnIndex("user");
                    int typeIndex = cursor.getColumnIndex("type");
                    int bodyIndex = cursor.getColumnIndex("body");
                    int extraIndex = cursor.getColumnIndex("extra");

                    do {
                        ChatInfo chatInfo = null;

                        final int chatType = cursor.getInt(typeIndex);
                        String body = null;
                        // Type 1 rows become the user's own message, and type 2 rows carry the
                        // sender address and resolved name. Any other type is skipped; continue
                        // inside do-while jumps to the moveToNext condition, so the loop still
                        // advances.
                        switch (chatType) {
                            case 1:
                                chatInfo = new TalkChatInfo.OneselfChatInfo();
                                break;
                            case 2:
                                final String user_address = cursor.getString(userIndex);
                                final String userName = mNameManager.getPriorityName(user_address);
                                chatInfo = new TalkChatInfo.AnotherChatInfo(user_address, userName);
                                break;
                            default:
                                continue;
                        }

                        if (chatInfo != null) {
                            // Rows with a null body or extra are dropped before any parsing.
                            if (cursor.isNull(bodyIndex) || cursor.isNull(extraIndex)) {
                                continue;
                            }

                            body = cursor.getString(bodyIndex);

                            final String extra = cursor.getString(extraIndex);

                            // BodyFactory chooses the Body subclass from the raw body text, and
                            // only TransferBody and VideoBody rows go on to produce entries.
                            ChatInfo.Body bodyObj = ChatInfo.BodyFactory.create(body);
                            ChatInfo.Extra extraObj = new ChatInfo.Extra(extra);
                            String thumbnail = null;
                            thumbnail = extraObj.getThumb();

                            ScrapInfo scrapInfo = new ScrapInfo();

                            if (bodyObj instanceof ChatInfo.TransferBody
                                    || bodyObj instanceof ChatInfo.VideoBody) {
                                // The thumbnail comes from the extra's Base64 text; the entry is
                                // kept only when getThumbnail() then returns non-null.
                                scrapInfo.setThumbnailBitmap(getThumbnailBytes(thumbnail));
                                scrapInfo.setTid(getTid(bodyObj));
                                scrapInfo.setType(getType(bodyObj));
                                scrapInfo.setToRawBody(body);
                                scrapInfo.setName(getName(bodyObj));
                                if (scrapInfo.getThumbnail() != null) {
                                    infoList.add(scrapInfo);
                                }
                            }

                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is released even when parsing or Base64 decoding throws; the
                // exception still propagates out of the method.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        // info_list is present whenever the method returns normally, possibly as an empty list.
        result.put(KEY_INFO_LIST, infoList);

        return result;

    }

    /**
     * getType, getTid and getName each re-parse the body's raw JSON and read one key. optString
     * yields an empty string when the key is missing, while a parse failure is logged and yields
     * null.
     */
    private String getType(ChatInfo.Body body) {

        if (body == null) {
            return null;
        }

        String ttype = null;
        try {
            JSONObject bodyObj = new JSONObject(body.toRawBody());
            ttype = bodyObj.optString("ttype");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ttype;
    }

    private String getTid(ChatInfo.Body body) {

        if (body == null) {
            return null;
        }

        String tid = null;
        try {
            JSONObject bodyObj = new JSONObject(body.toRawBody());
            tid = bodyObj.optString("tid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tid;
    }

    private String getName(ChatInfo.Body body) {

        if (body == null) {
            return null;
        }

        String tname = null;
        try {
            JSONObject bodyObj = new JSONObject(body.toRawBody());
            tname = bodyObj.optString("tname");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tname;
    }

    /**
     * Base64 のサムネイルをバイト型に変換する
     */
    public byte[] getThumbnailBytes(String tbi) {
        // Returns null for null or empty input; otherwise decodes with Base64.DEFAULT, and
        // malformed input raises IllegalArgumentException, which nothing here catches.
        byte[] tbiArray = null;
        if (!TextUtils.isEmpty(tbi)) {
            tbiArray = Base64.decode(tbi, Base64.DEFAULT);
        }
        return tbiArray;
    }

    /**
     * ユーザ指定で転送・動画メッセージを取得するSQL.
     */
    public String getUserSQL(boolean isbiz) {

        // Direct-conversation query: keeps rows whose party and guser are both null or empty and
        // whose user equals the second bound argument.
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT exchange._id, exchange.party, exchange.user, exchange.type, exchange.body, exchange.extra,");
        sql.append(" exchange.datetime, exchange.read, exchange.send");
        sql.append(" FROM exchange WHERE 1=1");

        // These LIKE filters narrow rows to bodies beginning with the literal prefix that mention
        // a transfer or movie key; BodyFactory then does the exact type check in Java.
        sql.append(" AND ("
                // transferまたはmovieがあるものだけ
                + "body LIKE ' {%' AND (body LIKE '%\"transfer\"%' or body LIKE '%\"movie\"%')"
                + ") ");

        sql.append(" AND exchange.aid = ? AND exchange.body IS NOT NULL");
        // Only an extra exactly equal to {"thumb":""} is excluded here; other forms of an empty
        // thumbnail are filtered in Java after decoding.
        sql.append(" AND exchange.extra <> '{\"thumb\":\"\"}'");// サムネイル画像がブランクでなければ

        // With isbiz true only rows with biz = 1 remain, and with false those rows are excluded;
        // COALESCE makes a null biz count as non-business.
        sql.append(" AND " + (isbiz ? "" : " NOT") + "(COALESCE(exchange.biz,0) = 1)");

        // The 1=0 seed lets the conversation condition be appended as an OR term.
        sql.append(" AND ( 1=0");

        sql.append(" OR (COALESCE(LENGTH(exchange.party),0) < 1 AND COALESCE(LENGTH(exchange.guser),0) < 1 AND exchange.user = ?)");

        // Unsent own messages (type 1, send 0) sort last; the rest run newest first, with mid and
        // then _id breaking ties for OFFSET paging.
        sql.append(" ) ORDER BY (CASE WHEN exchange.type = 1");
        sql.append(" AND exchange.send = 0");
        sql.append(" THEN 1 ELSE 0 END) ASC, exchange.datetime DESC,");
        sql.append("exchange.mid DESC, exchange._id DESC");
        sql.append(" LIMIT ? OFFSET ?");

        return sql.toString();
    }

    /**
     * パーティ指定で転送・動画メッセージを取得するSQL.
     */
    public String getPartySQL(boolean isbiz) {

        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT exchange._id, exchange.party, exchange.user, exchange.type, exchange.body, exchange.extra,");
        sql.append(" exchange.datetime, exchange.read, exchange.send");
        sql.append(" FROM exchange WHERE 1=1");

        sql.append(" AND ("
                // transferまたはmovieがあるものだけ
                + "body LIKE ' {%' AND (body LIKE '%\"transfer\"%' or body LIKE '%\"movie\"%')"
                + ") ");

        sql.append(" AND exchange.aid = ? AND exchange.body IS NOT NULL");
        sql.append(" AND exchange.extra <> '{\"thumb\":\"\"}'");

        sql.append(" AND " + (isbiz ? "" : " NOT") + "(COALESCE(exchange.biz,0) = 1)");

        sql.append(" AND (");
        sql.append(" 1=0");

        // Same query as getUserSQL except for this filter: rows with no guser whose party equals
        // the bound party id.
        sql.append(" OR (COALESCE(LENGTH(exchange.guser),0) < 1 AND exchange.party = ?)");

        sql.append(" ) ORDER BY (CASE WHEN exchange.type = 1");
        sql.append(" AND exchange.send = 0");
        sql.append(" THEN 1 ELSE 0 END) ASC, exchange.datetime DESC,");
        sql.append(" exchange.mid DESC, exchange._id DESC");
        sql.append(" LIMIT ? OFFSET ?");

        return sql.toString();
    }

    /**
     * グループ指定で転送・動画メッセージを取得するSQL.
     */
    public String getGroupSQL(boolean isbiz) {

        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT exchange._id, exchange.party, exchange.user, exchange.type, exchange.body, exchange.extra,");
        sql.append(" exchange.datetime, exchange.read, exchange.send");
        sql.append(" FROM exchange WHERE 1=1");

        sql.append(" AND ("
                // transferまたはmovieがあるものだけ
                + "body LIKE ' {%' AND (body LIKE '%\"transfer\"%' or body LIKE '%\"movie\"%')"
                + ") ");

        sql.append(" AND exchange.aid = ? AND exchange.body IS NOT NULL");
        sql.append(" AND exchange.extra <> '{\"thumb\":\"\"}'");

        sql.append(" AND " + (isbiz ? "" : " NOT") + "(COALESCE(exchange.biz,0) = 1)");

        sql.append(" AND ( 1=0");

        // Same query as the others except for this filter: rows with no party whose guser equals
        // the bound group id.
        sql.append(" OR (COALESCE(LENGTH(exchange.party),0) < 1 AND exchange.guser = ?)");

        sql.append(" ) ORDER BY (CASE WHEN exchange.type = 1");
        sql.append(" AND exchange.send = 0");
        sql.append(" THEN 1 ELSE 0 END) ASC, exchange.datetime DESC,");
        sql.append(" exchange.mid DESC, exchange._id DESC");
        sql.append(" LIMIT ? OFFSET ?");

        return sql.toString();
    }

    /**
     * 取得件数を取得.
     * 
     * @param is_next_block 次ブロックかどうか
     * @param current_disp_count 現在表示しているカウント
     * @return 取得件数
     */
    private static int getLimit(boolean is_next_block, int current_disp_count) {
        // A fresh load grows the window to cover everything already shown, at least 60 rows, so a
        // reload keeps the list length; a next block is capped at 60. Example: fresh with 150
        // shown gives 150, and next block with 30 shown gives 30.
        int limit;
        if (!is_next_block) {
            limit = current_disp_count < ONCE_LOAD_COUNT ? ONCE_LOAD_COUNT : current_disp_count;
        } else {
            limit = current_disp_count > ONCE_LOAD_COUNT ? ONCE_LOAD_COUNT : current_disp_count;
        }
        return limit;
    }

    /**
     * ブロック開始位置を取得.
     * 
     * @param is_next_block 次ブロックかどうか
     * @param current_disp_count 現在表示しているカウント
     * @return ブロック開始位置
     */
    private static int getOffset(boolean is_next_block, int current_disp_count) {
        // A fresh load always restarts at row 0; a next block starts right after the rows already
        // shown.
        int limit;
        if (!is_next_block) {
            limit = 0;
        } else {
            limit = current_disp_count;
        }
        return limit;
    }
}
