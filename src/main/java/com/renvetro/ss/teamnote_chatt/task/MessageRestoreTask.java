/*
 * Downloads the user's message backup from the server into a cache file named after the username,
 * then parses that file as JSON and writes its messages, latest-message rows and party memberships
 * into the local SQLite database. As an AsyncTask, onPreExecute shows a horizontal progress
 * dialog, doInBackground downloads (0 to 80 percent) and then calls restoreData (81 percent
 * onward), onProgressUpdate moves the bar, and onPostExecute deletes the cache file and dismisses
 * the dialog. The downloaded file is the state handed from the download phase to the restore
 * phase. The task's result is one of the RESTORE_STATUS codes, and cancellation is checked between
 * steps so that RESTORE_STATUS_CANCELED can be returned early.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.MessageInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageRestoreTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * Failure and cancel codes are negative, while processing and complete are positive, so
     * callers can test the sign of the result.
     */
    public static final int RESTORE_STATUS_ERROR_SERVER = -1;
    public static final int RESTORE_STATUS_ERROR_NETWORK = -2;
    public static final int RESTORE_STATUS_ERROR_STORAGE = -3;
    public static final int RESTORE_STATUS_ERROR_OTHER = -4;
    public static final int RESTORE_STATUS_ERROR_DATABASE = -5;
    public static final int RESTORE_STATUS_ERROR_NO_DATA = -6;
    public static final int RESTORE_STATUS_CANCELED = -7;
    public static final int RESTORE_STATUS_PROCESSING = 1;
    public static final int RESTORE_STATUS_COMPLETE = 2;

    private String mOAuthToken;
    private File mFile;
    /**
     * Held as a field so the finally block in doInBackground can disconnect it whichever path left
     * the try.
     */
    private HttpURLConnection conn = null;
    private URL mUrl;
    private Context mActivity;
    private App mApp;
    private ProgressDialog mProgressDialog;
    private Gson mGson;

    public MessageRestoreTask(Activity activity, String oAuthToken) {
        mActivity = activity;
        mApp = (App) activity.getApplicationContext();
        // The same path is overwritten by each download and deleted in onPostExecute.
        mFile = new File(mApp.getCacheDir(), mApp.getUsername());
        mOAuthToken = oAuthToken;

        mGson = new Gson();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        // With cancelable false the user cannot dismiss the dialog; it is closed only by dismiss
        // in onPostExecute.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMessage(mApp.getString(R.string.msg_data_restore_restoring));
        mProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }

        InputStream is = null;
        OutputStream os = null;
        int result = RESTORE_STATUS_COMPLETE;

        try {
            // Returning inside the try still runs the finally block, but conn, is and os are all
            // null there, so nothing is closed.
            if (!mApp.isNetworkAvailable()) {
                result = RESTORE_STATUS_ERROR_NETWORK;
                return result;
            }

            // The request is a POST authorised with an OAuth header; setDoOutput is enabled but no
            // request body is written before connect.
            mUrl = new URL(Api.toServer("https://chat-backup.example/service/v1/backup/download"));
            conn = (HttpURLConnection) mUrl.openConnection();
            // A connect or read timeout raises SocketTimeoutException, which the catch below maps
            // to RESTORE_STATUS_ERROR_NETWORK.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "OAuth " + mOAuthToken);
            conn.setDoOutput(true);
            conn.connect();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A 404 means there is nothing to restore, so it gets its own code; every other
                // non-200 status is reported as a server error.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return RESTORE_STATUS_ERROR_NO_DATA;
                }
                return RESTORE_STATUS_ERROR_SERVER;
            }

            if (isCancelled()) {
                return RESTORE_STATUS_CANCELED;
            }

            // getContentLength returns -1 when the length is unknown; in that case no progress is
            // published during the download.
            int fileLength = conn.getContentLength();
            byte[] data = new byte[4096];
            long total = 0;
            int count;
            is = conn.getInputStream();
            os = new FileOutputStream(mFile);
            // Cancellation is checked before each read and again after it, so a chunk read after
            // cancel is returned on without being written.
            while (!isCancelled()) {
                count = is.read(data);
                if (count == -1) {
                    break;
                }
                if (isCancelled()) {
                    return RESTORE_STATUS_CANCELED;
                }
                total += count;

                if (fileLength > 0) {
                    // The download fills 0 to 80 percent of the bar: with a 1,000,000 byte body,
                    // after 500,000 bytes this gives 500000 * 80 / 1000000 = 40. total is a long,
                    // so the product cannot overflow int, and the clamp keeps the value at 80 if
                    // more bytes arrive than declared.
                    int progress = (int) (total * 80 / fileLength);
                    if (progress > 80) {
                        progress = 80;
                    }
                    publishProgress(progress);
                }
                os.write(data, 0, count);
            }

        } catch (SSLException e) {
            // These catch clauses must come before IOException, since SSLException,
            // SocketException, SocketTimeoutException and UnknownHostException are all IOException
            // subclasses.
            e.printStackTrace();
            result = RESTORE_STATUS_ERROR_NETWORK;
        } catch (SocketException e) {
            e.printStackTrace();
            result = RESTORE_STATUS_ERROR_NETWORK;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result = RESTORE_STATUS_ERROR_NETWORK;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            result = RESTORE_STATUS_ERROR_NETWORK;
        } catch (IOException e) {
            e.printStackTrace();
            // Any other I/O failure counts as a storage error when fewer than 10 MiB are free in
            // the cache directory, and as an other error otherwise.
            if (getFreeSize() < 10) {
                result = RESTORE_STATUS_ERROR_STORAGE;
            } else {
                result = RESTORE_STATUS_ERROR_OTHER;
            }
        } finally {
            // An IOException while closing or flushing replaces whatever result was set before,
            // including COMPLETE, with RESTORE_STATUS_ERROR_OTHER.
            try {
                if (conn != null) {
                    conn.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.flush();
                    os.close();
                }
            } catch (IOException ignore) {
                ignore.printStackTrace();
                result = RESTORE_STATUS_ERROR_OTHER;
            }
        }

        if (isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }

        // The database restore runs only when the download finished with no error, so a partial or
        // failed download is never parsed.
        if (result == RESTORE_STATUS_COMPLETE) {
            result = restoreData();
        }

        if (isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }

        if (result == RESTORE_STATUS_COMPLETE) {
            sendBroadcastProgress(100);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);

        // Removes the downloaded backup, whether it was complete or partial, so it does not stay
        // in the cache directory.
        if (mFile.exists()) {
            mFile.delete();
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the single percentage passed to publishProgress in doInBackground.
        sendBroadcastProgress(values[0]);
    }

    private void sendBroadcastProgress(int percent) {
        // Sets the bar to percent on the 0 to 100 scale set by setMax in onPreExecute; restoreData
        // and doInBackground also call it directly.
        mProgressDialog.setProgress(percent);
    }

    /**
     * Parses the downloaded JSON, which has "agent" and "messages" and may have "parties", and
     * writes it to the database. A failure on one message sets RESTORE_STATUS_ERROR_DATABASE but
     * the loop goes on, so rows already saved stay and the error is still reported.
     */
    private int restoreData() {
        if (isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }

        int result = RESTORE_STATUS_COMPLETE;
        // Restore progress starts at 81, just above the download phase's 80 percent cap.
        int progress = 81;
        float percent = 0;

        sendBroadcastProgress(progress);
        String jsonData = readFile();

        if (isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }

        // readFile returns null on a read error or on cancel, and cancel was checked just above,
        // so an empty result here means an unreadable or empty file.
        if (TextUtils.isEmpty(jsonData)) {
            result = RESTORE_STATUS_ERROR_DATABASE;
            return result;
        }

        SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();

        List<String> listExchangeId = new ArrayList<>();

        // Both formats share one pattern but differ in zone. Formatting epoch millis in the local
        // zone and parsing that text as UTC shifts each timestamp by the local offset: in UTC+9, 0
        // formats as "19700101 090000000" and parses back to 32,400,000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmssSSS");
        sdf.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyyMMdd HHmmssSSS");
        gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String agent = jsonObject.getString("agent");

            JSONArray arrMessages = jsonObject.getJSONArray("messages");
            int count = arrMessages.length();
            // Spreads about 17 percentage points (81 to roughly 98) across the messages. With zero
            // messages this is float division giving Infinity, not an exception, and the loop does
            // not run.
            float adjust = 17f / count;

            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    return RESTORE_STATUS_CANCELED;
                }

                JSONObject messageJson = (JSONObject) arrMessages.get(i);
                MessageInfo info = new MessageInfo();

                // Every missing field defaults to 0 or an empty string, so a sparse message object
                // is still stored.
                info.datetime = messageJson.has("datetime") ?
                        messageJson.getLong("datetime") : 0;

                boolean hasReaders = messageJson.has("readers");
                info.readers = hasReaders ? messageJson.getString("readers") : "";
                info.body = messageJson.has("body") ?
                        messageJson.getString("body") : "";
                info.mid = messageJson.has("mid") ?
                        messageJson.getString("mid") : "";
                info.uuid = messageJson.has("uuid") ?
                        messageJson.getString("uuid") : "";
                info.user = messageJson.has("user") ?
                        messageJson.getString("user") : "";
                info.party = messageJson.has("party") ?
                        messageJson.getString("party") : "";
                info.guser = messageJson.has("guser") ?
                        messageJson.getString("guser") : "";
                info.extra = messageJson.has("extra") ?
                        messageJson.getString("extra") : "";
                info.type = messageJson.has("type") ?
                        messageJson.getInt("type") : 0;
                info.send = messageJson.has("send") ?
                        messageJson.getInt("send") : 0;
                info.read = messageJson.has("read") ?
                        messageJson.getInt("read") : 0;

                // タイムゾーン変換 前処理
                String localeTime = sdf.format(info.datetime);
                try {
                    Date date = gmtFormat.parse(localeTime);
                    info.datetime = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                    result = RESTORE_STATUS_ERROR_DATABASE;
                    continue;
                }

                // 既読状況の時刻変換
                if (!TextUtils.isEmpty(info.readers)) {
                    // readers holds a JSON object mapping a key to a timestamp. Changing the value
                    // of an existing key while iterating entrySet is not a structural change to
                    // the HashMap, so no ConcurrentModificationException is raised. If one parse
                    // fails, that entry keeps its original value and the error is only recorded.
                    Type type = new TypeToken<HashMap<String, Long>>() {
                    }.getType();
                    HashMap<String, Long> readerMap = mGson.fromJson(info.readers, type);

                    for (Map.Entry<String, Long> entry : readerMap.entrySet()) {
                        try {
                            // Converted the same way as the message time above.
                            long date = gmtFormat.parse(sdf.format(entry.getValue())).getTime();
                            readerMap.put(entry.getKey(), date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            result = RESTORE_STATUS_ERROR_DATABASE;
                        }
                    }

                    info.readers = mGson.toJson(readerMap);
                }

                // 転送対応による拡張表示対応
                if (TextUtils.isEmpty(info.body)) {
                    if (info.type == DbExchange.TYPE_ANOTHER) {
                        // These uuids are checked after the loop, once every message has been
                        // saved.
                        listExchangeId.add(info.uuid);
                    }

                    // iosはExtraKeyその他がbodyに存在する
                    if ("ios".equals(agent)) {
                        info.body = " {\"type\":\"transfer\",\"tid\":\"\",\"tname\":\"\",\"ttype\":\"\",\"tsize\": \"\"}";
                        info.extra = " {\"thumb\":\"\"}";
                    }
                }

                // Duplicates are skipped entirely, so they also do not advance the progress bar.
                if (!isDuplicateMessage(db, info)) {
                    DbExchange exchange = new DbExchange();
                    exchange.aid = mApp.getAID();
                    exchange.user = info.user;
                    exchange.biz = false;
                    exchange.callId = 0L;
                    exchange.body = info.body;
                    exchange.datetime = new Date(info.datetime);
                    exchange.extra = info.extra;
                    exchange.guser = info.guser;
                    exchange.party = info.party;
                    exchange.read = info.read;
                    exchange.send = info.send;
                    exchange.readers = info.readers;
                    exchange.type = info.type;
                    exchange.uuid = info.uuid;
                    exchange.mid = info.mid;

                    boolean success = exchange.save(db);

                    if (success) {
                        DbLatestMessage latestMessage = new DbLatestMessage();
                        // The "1=1" lets each branch append its own AND clause. The conversation
                        // is matched by party if set, else by guser, else by user with no party or
                        // guser on the row.
                        String sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ?";
                        String selectionValue;

                        if (!TextUtils.isEmpty(info.party)) {
                            sql += " AND latest_message.party = ?";
                            selectionValue = info.party;
                        } else if (!TextUtils.isEmpty(info.guser)) {
                            sql += " AND latest_message.guser = ?";
                            selectionValue = info.guser;
                        } else {
                            sql += " AND latest_message.user = ?";
                            sql += " AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                            selectionValue = info.user;
                        }

                        // The aid is bound as a string. When a row matches, its _id is copied into
                        // latestMessage.id; otherwise id keeps its default.
                        Cursor cursor = db.rawQuery(sql, new String[]{Long.toString(mApp.getAID()), selectionValue});
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                latestMessage.id = cursor.getLong(0);
                            }
                            cursor.close();
                        }

                        latestMessage.aid = exchange.aid;
                        latestMessage.party = exchange.party;
                        latestMessage.user = exchange.user;
                        latestMessage.type = exchange.type;
                        latestMessage.body = exchange.body;
                        latestMessage.extra = exchange.extra;
                        latestMessage.datetime = exchange.datetime;
                        latestMessage.uuid = exchange.uuid;
                        latestMessage.guser = exchange.guser;
                        latestMessage.biz = exchange.biz;

                        success = latestMessage.save(db);
                        if (!success) {
                            result = RESTORE_STATUS_ERROR_DATABASE;
                        }
                    } else {
                        result = RESTORE_STATUS_ERROR_DATABASE;
                    }

                    // Fractions add up until they pass 2 points and are then added to the int
                    // progress, where the compound assignment truncates. With 170 messages adjust
                    // is 0.1, and after 21 saves percent is about 2.1, so progress goes from 81 to
                    // 83.
                    percent += adjust;
                    if (percent > 2f && progress < 100) {
                        progress += percent;
                        sendBroadcastProgress(progress);
                        percent = 0;
                    }
                }
            }

            for (String uuid : listExchangeId) {
                // For each uuid collected above, a type 2 exchange is deleted only when no type 1
                // exchange with the same uuid exists.
                DbExchange searchExchange = DbExchange.getExchangeByUUIDAndType(db, mApp.getAID(), uuid, 1);
                if (searchExchange == null) {
                    searchExchange = DbExchange.getExchangeByUUIDAndType(db, mApp.getAID(), uuid, 2);
                    if (searchExchange != null) {
                        searchExchange.delete(db);
                    }
                }
            }

            if (isCancelled()) {
                return RESTORE_STATUS_CANCELED;
            }

            JSONObject partyObj = null;
            // "parties" maps each party key to an array of user strings. Only (aid, party, user)
            // combinations not already stored are inserted, so running the restore again adds no
            // duplicate membership rows.
            if (jsonObject.has("parties")) {
                partyObj = jsonObject.getJSONObject("parties");
            }

            if (partyObj != null) {
                Iterator<String> iterator = partyObj.keys();
                while (iterator.hasNext()) {
                    String party = iterator.next();
                    JSONArray userListArray = (JSONArray) partyObj.get(party);
                    Set<String> userSet = new HashSet<>();
                    int len = userListArray.length();
                    for (int i = 0; i < len; i++) {
                        String user = (String) userListArray.get(i);
                        userSet.add(user);

                        DbExchangeParty find = DbExchangeParty.findByParty(db, mApp.getAID(), party, user);
                        if (find == null) {
                            DbExchangeParty exchangePartyInfo = new DbExchangeParty();
                            exchangePartyInfo.aid = mApp.getAID();
                            exchangePartyInfo.party = party;
                            exchangePartyInfo.user = user;

                            boolean execResult = exchangePartyInfo.save(db);
                            if (!execResult) {
                                result = RESTORE_STATUS_ERROR_DATABASE;
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Malformed JSON or a field of the wrong type stops the rest of the restore at that
            // point, but rows already saved are kept.
            e.printStackTrace();
            result = RESTORE_STATUS_ERROR_DATABASE;
        }

        return result;
    }

    /**
     * Only the first non-empty key among uuid, mid and extra is checked, in that order. A message
     * with all three empty is never treated as a duplicate.
     */
    private boolean isDuplicateMessage(SQLiteDatabase db, MessageInfo info) {
        boolean result = false;
        if (!TextUtils.isEmpty(info.uuid)) {
            result = DbExchange.getTypeTwoExchangeByUUID(db, info.uuid) != null;
        } else if (!TextUtils.isEmpty(info.mid)) {
            result = DbExchange.getExchangeByMid(db, info.mid) != null;
        } else if (!TextUtils.isEmpty(info.extra)) {
            result = DbExchange.getExchangeByExtra(db, info.extra) != null;
        }
        return result;
    }

    /**
     * Reads the cache file line by line and adds a '\n' after each line, so the text always ends
     * with a newline. Returns null on cancel or on any IOException, including a missing file,
     * since FileNotFoundException is an IOException.
     */
    private String readFile() {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        String line;
        try {
            reader = new BufferedReader(new FileReader(mFile));
            while ((line = reader.readLine()) != null) {
                if (isCancelled()) return null;

                builder.append(line);
                builder.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }

        return builder.toString();
    }

    private long getFreeSize() {
        // Free space on the cache directory's volume in whole MiB, rounded down by integer
        // division; doInBackground compares it to the 10 MiB threshold.
        return mApp.getCacheDir().getFreeSpace() / (1024 * 1024);
    }
}
