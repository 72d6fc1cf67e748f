/*
 * Downloads a backed-up message archive from the backup service on a background thread, writes it
 * to a cache file, then replays its JSON into the local chat database. doInBackground posts the
 * file name with an OAuth header and streams the response to mFile, reporting 0–60% progress as it
 * goes. Only when the download completes does it call restoreData, which reads the file back
 * through readFile and writes messages, latest-message rows, party memberships and synthetic entry
 * system messages through addSystemMessage. Progress values go out as local broadcasts, and the
 * outcome is one of the RESTORE_STATUS codes. isCancelled is checked between stages so that a
 * cancel returns RESTORE_STATUS_CANCELED.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.MessageInfo;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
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

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask whose progress type carries a percentage for broadcasts and whose result is one of the
 * RESTORE_STATUS codes below.
 */
public class PremiumMessageRestoreTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Positive codes mean in progress or done and negative codes are failures; doInBackground and
     * restoreData return these values.
     */
    public static final int RESTORE_STATUS_PROCESSING = 1;
    public static final int RESTORE_STATUS_COMPLETE = 2;
    public static final int RESTORE_STATUS_ERROR_NETWORK = -2;
    public static final int RESTORE_STATUS_ERROR_SERVER = -1;
    public static final int RESTORE_STATUS_ERROR_STORAGE = -3;
    public static final int RESTORE_STATUS_ERROR_OTHER = -4;
    public static final int RESTORE_STATUS_ERROR_DATABASE = -5;
    public static final int RESTORE_STATUS_ERROR_NO_DATA = -6;
    public static final int RESTORE_STATUS_CANCELED = -7;

    private final static String TAG = PremiumMessageRestoreTask.class.getSimpleName();
    private static final int BUFFER_SIZE = 1024 * 4;
    private URL mUrl;
    private static final int DOWNLOAD_READ_BYTES = 1024 * 4;
    private static final int DOWNLOAD_CONNECT_TIMEOUT = 40000;
    private static final int DOWNLOAD_READ_TIMEOUT = 8000;
    private Context mActivity;
    private HttpURLConnection conn;
    private String mFileName;
    /**
     * Download target under the cache "message" folder; readFile reads it back and onPostExecute
     * deletes it.
     */
    private File mFile;
    private App mApp;
    private String mOAuthToken;
    private Gson mGson;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The Activity's application context must be the App class, or the cast throws
     * ClassCastException. The local file takes the same name that is sent to the server, so one
     * task instance maps to one backup file.
     */
    public PremiumMessageRestoreTask(Activity activity, String OAuthToken, String fileName) {
        mActivity = activity;
        mApp = (App) mActivity.getApplicationContext();
        mOAuthToken = OAuthToken;
        mGson = new Gson();
        mFileName = fileName;

        File cachePath = new File(mApp.getCacheDir(), "message");
        if (!cachePath.exists()) {
            cachePath.mkdir();
        }
        mFile = new File(cachePath, fileName);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Logs the current method's own name, taken from the first stack frame.
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if(isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }
        InputStream in = null;
        OutputStream out = null;
        int result;
        try {
            // Fails fast with the network code before any connection is opened.
            if (!mApp.isNetworkAvailable()) {
                return RESTORE_STATUS_ERROR_NETWORK;
            }
            mUrl = new URL(Api.toServer("https://backup-service.example/service/v1/backup/split_download"));
            conn = (HttpURLConnection) mUrl.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "OAuth " + mOAuthToken);
            conn.setDoOutput(true);
            Bundle parameter = new Bundle();
            parameter.putString("filename", mFileName);
            // The body is the single form pair filename=<name>.
            String str = new String(getPostParameter(parameter));
            PrintWriter pw = new PrintWriter(conn.getOutputStream());
            pw.print(str);
            pw.close();
            conn.connect();
            // A 404 means the server has no backup for this name; progress is still pushed to 100
            // so listeners see the operation end.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                sendBroadcastProgress(100);
                return RESTORE_STATUS_ERROR_NO_DATA;
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return RESTORE_STATUS_ERROR_SERVER;
            }

            if(isCancelled()) {
                return RESTORE_STATUS_CANCELED;
            }
            // getContentLength returns -1 when the length is unknown, and then the loop below
            // publishes no progress at all.
            int resultLength =  conn.getContentLength();
            byte[] bytes = new byte[DOWNLOAD_READ_BYTES];
            int len;
            long downloadSize = 0;
            in = conn.getInputStream();
            out = new FileOutputStream(mFile);
            int progress;
            while (!isCancelled() && (len = in.read(bytes)) != -1) {
                if(isCancelled()) {
                    break;
                }
                downloadSize += len;
                if (resultLength > 0) {
                    // The download owns the first 60% of the bar: 2048 of 8192 bytes gives
                    // 60*2048/8192 = 15. The clamp guards against a body longer than the announced
                    // length.
                    progress = (int)(60 * downloadSize / resultLength);
                    if(progress > 60) {
                        progress = 60;
                    }
                    publishProgress(progress);
                }
                out.write(bytes, 0, len);
            }
            if(isCancelled()) {
                return RESTORE_STATUS_CANCELED;
            }
            result = RESTORE_STATUS_COMPLETE;
        } catch (SSLException e) {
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
            if(getFreeSize() < 10) {
                result = RESTORE_STATUS_ERROR_STORAGE;
            } else {
                result = RESTORE_STATUS_ERROR_OTHER;
            }
        } finally {
            // Releases the connection and both streams on every path; a failure while closing
            // overrides the result with the other code, even after a complete download.
            try {
                if (conn != null) {
                    conn.disconnect();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = RESTORE_STATUS_ERROR_OTHER;
            }
        }
        if(isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }
        // The archive is parsed only after the download fully succeeded, so restoreData never sees
        // a partial file from an error path.
        if (result == RESTORE_STATUS_COMPLETE) {
            result = restoreData();
        }
        if(isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }
        // 100 is sent here because restoreData's own steps stop near 94%.
        if (result == RESTORE_STATUS_COMPLETE) {
            sendBroadcastProgress(100);
        }
        return result;
    }

    /**
     * AsyncTask calls this on the UI thread only for tasks that were not cancelled; it removes the
     * downloaded archive whatever the status.
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if(mFile.exists()) {
            mFile.delete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread after publishProgress and forwards the first value as a broadcast.
        sendBroadcastProgress(values[0]);
    }

    /**
     * Broadcasts stay inside the app through LocalBroadcastManager; the receiver reads the
     * percentage from App.EXTRA_MESSAGE_RESTORE_PROGRESS.
     */
    private void sendBroadcastProgress(int progress) {
        Intent intent = new Intent(App.ACTION_PREMIUM_MESSAGE_RESTORE_PROGRESS);
        intent.putExtra(App.EXTRA_MESSAGE_RESTORE_PROGRESS, progress);
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
    }

    /**
     * Joins the bundle into key=value pairs separated by '&', appending each value's string form
     * as it is. A separator is added only once the builder is non-empty.
     */
    private String getPostParameter(Bundle parameter) {
        StringBuilder sendMsg = new StringBuilder();
        for (String key : parameter.keySet()) {
            if (!TextUtils.isEmpty(sendMsg.toString())) {
                sendMsg.append("&");
            }
            sendMsg.append(key);
            sendMsg.append("=");
            sendMsg.append(parameter.get(key));
        }
        return sendMsg.toString();
    }

    /**
     * Expects a JSON object with an optional "messages" array and an optional "parties" object
     * mapping party names to arrays of user names. Failures on single records mark the result as a
     * database error but let the loop go on. A file that cannot be parsed ends the restore at
     * once.
     */
    private int restoreData() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if(isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }
        sendBroadcastProgress(60);
        String contents = readFile();
        if(isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }
        // Null from readFile, caused by a read failure or a cancel, lands here as a database
        // error.
        if (TextUtils.isEmpty(contents)) {
            return RESTORE_STATUS_ERROR_DATABASE;
        }
        JSONObject obj;
        JSONObject jsonPartyUsers;
        SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
        int retVal = RESTORE_STATUS_COMPLETE;
        // Each of the two stages, messages and parties, adds about 17 points on top of the 60 from
        // the download, so the bar reaches roughly 94 here.
        final float defaultProgress = 17f; // progress share of each restore step
        float progress = 0;
        int currentProgress = 60; //default 60%. After fetching data, progress will start with 60
        List<String> typeTwoList = new ArrayList<>();
        // Both formats use the same pattern but different zones. Formatting with the first and
        // parsing with the second moves a timestamp by the device's UTC offset.
        final SimpleDateFormat dfWithHunMill = new SimpleDateFormat("yyyyMMdd HHmmssSSS");
        dfWithHunMill.setTimeZone(TimeZone.getDefault());
        final SimpleDateFormat dfLocalWithHunMill = new SimpleDateFormat("yyyyMMdd HHmmssSSS");
        dfLocalWithHunMill.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            obj = new JSONObject(contents);
            if (obj.has("messages")) {
                JSONArray array = obj.getJSONArray("messages");
                final float total = array.length();
                // With 10 messages each one is worth 1.7 points. An empty array gives an infinite
                // unit, but the loop then never runs.
                float progressUnit = defaultProgress / total;
                for (int i = 0; i < total; i++) {
                    try {
                        if(isCancelled()) {
                            return RESTORE_STATUS_CANCELED;
                        }
                        JSONObject jsonMsg = (JSONObject) array.get(i);
                        MessageInfo messageInfo = new MessageInfo();
                        // Absent fields become 0 or the empty string, so the lookups and inserts
                        // below never receive null from this message.
                        messageInfo.datetime = jsonMsg.has("datetime") ? jsonMsg.getLong("datetime") : 0;
                        messageInfo.readers = jsonMsg.has("readers") ? jsonMsg.getString("readers") : "";
                        messageInfo.body = jsonMsg.has("body") ? jsonMsg.getString("body") : "";
                        messageInfo.mid = jsonMsg.has("mid") ? jsonMsg.getString("mid") : "";
                        messageInfo.uuid = jsonMsg.has("uuid") ? jsonMsg.getString("uuid") : "";
                        messageInfo.user = jsonMsg.has("user") ? jsonMsg.getString("user") : "";
                        messageInfo.party = jsonMsg.has("party") ? jsonMsg.getString("party") : "";
                        messageInfo.guser = jsonMsg.has("guser") ? jsonMsg.getString("guser") : "";
                        messageInfo.extra = jsonMsg.has("extra") ? jsonMsg.getString("extra") : "";
                        messageInfo.type = jsonMsg.has("type") ? jsonMsg.getInt("type") : 0;
                        messageInfo.send = jsonMsg.has("send") ? jsonMsg.getInt("send") : 0;
                        messageInfo.read = jsonMsg.has("read") ? jsonMsg.getInt("read") : 0;
                        // With the device in UTC+9, datetime 0 formats as "19700101 090000000" and
                        // parses as UTC to 32,400,000 ms, nine hours later.
                        String messageTime = dfWithHunMill.format(messageInfo.datetime);
                        try {
                            final Date utcDate = dfLocalWithHunMill.parse(messageTime);
                            messageInfo.datetime = utcDate.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            retVal = RESTORE_STATUS_ERROR_DATABASE;
                            // A message whose time cannot be converted is skipped entirely and
                            // marks the restore as a database error.
                            continue;
                        }
                        if (!TextUtils.isEmpty(messageInfo.readers)) {
                            Type type = new TypeToken<HashMap<String, Long>>() {
                            }.getType();
                            // readers is a JSON map from user to read time in milliseconds; each
                            // value is shifted like the message time and then serialized back.
                            HashMap<String, Long> readMap = mGson.fromJson(messageInfo.readers, type);
                            for (Map.Entry<String, Long> entry : readMap.entrySet()) {
                                try {
                                    // Shifted the same way as the message time above. Replacing
                                    // the value of an existing key is not a structural change to
                                    // the HashMap, so iterating entrySet stays valid.
                                    Date readTime = dfLocalWithHunMill.parse(dfWithHunMill.format(entry.getValue()));
                                    long items = readTime.getTime();
                                    readMap.put(entry.getKey(), items);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    retVal = RESTORE_STATUS_ERROR_DATABASE;
                                }
                            }
                            messageInfo.readers = mGson.toJson(readMap);
                        }
                        // Remember bodiless type 2 messages to clean them up afterwards
                        if (TextUtils.isEmpty(messageInfo.body) && messageInfo.type == DbExchange.TYPE_ANOTHER) {
                            // The uuid is recorded before the duplicate check, so the cleanup pass
                            // covers messages that were skipped as duplicates as well.
                            typeTwoList.add(messageInfo.uuid);
                        }
                        // Messages already present locally are not inserted again and do not
                        // advance the progress counter.
                        if (isDuplicateMessage(db, messageInfo)) {
                            continue;
                        }
                        DbExchange exchange = new DbExchange();
                        exchange.aid = mApp.getAID();
                        exchange.user = messageInfo.user;
                        exchange.biz = Boolean.FALSE;
                        exchange.callId = 0L;
                        exchange.body = messageInfo.body;
                        exchange.datetime = new Date(messageInfo.datetime);
                        exchange.extra = messageInfo.extra;
                        exchange.guser = messageInfo.guser;
                        exchange.party = messageInfo.party;
                        exchange.read = messageInfo.read;
                        exchange.send = messageInfo.send;
                        exchange.readers = messageInfo.readers;
                        exchange.type = messageInfo.type;
                        exchange.uuid = messageInfo.uuid;
                        exchange.mid = messageInfo.mid;
                        boolean saved = exchange.save(db);
                        if (saved) {
                            DbLatestMessage latestMessage = new DbLatestMessage();
                            String sql;
                            String value;
                            // Picks the conversation key for the latest_message row: party first,
                            // then guser, and otherwise a one-to-one row for the user that has
                            // neither party nor guser.
                            if (!TextUtils.isEmpty(messageInfo.party)) {
                                sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.party = ?";
                                value = messageInfo.party;
                            } else if (!TextUtils.isEmpty(messageInfo.guser)) {
                                sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.guser = ?";
                                value = messageInfo.guser;
                            } else {
                                sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                                value = messageInfo.user;
                            }
                            Cursor cursor = db.rawQuery(sql, new String[]{Long.toString(mApp.getAID()), value});
                            if (cursor != null && cursor.moveToFirst()) {
                                // When a row exists its id is passed on to the save; otherwise the
                                // id stays as the new object set it.
                                latestMessage.id = cursor.getLong(0);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            latestMessage.aid        = exchange.aid;
                            latestMessage.party      = exchange.party;
                            latestMessage.user       = exchange.user;
                            latestMessage.type       = exchange.type;
                            latestMessage.body       = exchange.body;
                            latestMessage.extra      = exchange.extra;
                            latestMessage.datetime   = exchange.datetime;
                            latestMessage.uuid       = exchange.uuid;
                            latestMessage.guser      = exchange.guser;
                            latestMessage.biz        = exchange.biz;
                            // A failed latest_message write does not undo the saved exchange; it
                            // only marks the result as an error.
                            boolean saveLiveMessage = latestMessage.save(db);
                            if(!saveLiveMessage) {
                                retVal = RESTORE_STATUS_ERROR_DATABASE;
                            }
                        } else {
                            retVal = RESTORE_STATUS_ERROR_DATABASE;
                        }
                        // currentProgress is an int, so the compound addition truncates. With a
                        // unit of 1.7, the second message gives 3.4 > 2, and 60 + 3.4 becomes 63.
                        progress += progressUnit;
                        if(progress > 2 && currentProgress < 100) {
                            currentProgress  += progress;
                            progress = 0;
                            sendBroadcastProgress(currentProgress);
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                        retVal = RESTORE_STATUS_ERROR_DATABASE;
                    }
                }
                // For each collected uuid, the type 2 exchange is deleted only when no type 1
                // exchange shares that uuid.
                for (String uuid : typeTwoList) {
                    DbExchange exchangeTemp = DbExchange.getExchangeByUUIDAndType(db, mApp.getAID(), uuid, 1);
                    if (exchangeTemp == null) {
                        exchangeTemp = DbExchange.getExchangeByUUIDAndType(db, mApp.getAID(), uuid, 2);
                        if (exchangeTemp != null) {
                            exchangeTemp.delete(db);
                        }
                    }
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
            return RESTORE_STATUS_ERROR_DATABASE;
        }
        try {
            // When there was no "messages" array the list is empty and this loop does nothing.
            for (String uuid : typeTwoList) {
                DbExchange exchangeTemp = DbExchange.getExchangeByUUIDAndType(db, mApp.getAID(), uuid, 1);
                if (exchangeTemp == null) {
                    exchangeTemp = DbExchange.getExchangeByUUIDAndType(db, mApp.getAID(), uuid, 2);
                    if (exchangeTemp != null) {
                        exchangeTemp.delete(db);
                    }
                }
            }
            if(isCancelled()) {
                return RESTORE_STATUS_CANCELED;
            }

            // Without a "parties" object the restore ends after the message stage.
            if (obj.has("parties")) {
                jsonPartyUsers = obj.getJSONObject("parties");
            } else {
                jsonPartyUsers = null;
            }

            if (jsonPartyUsers != null) {
                // Store chat parties
                final float total = jsonPartyUsers.length();
                // Parties share the second 17-point slice of the bar, split evenly among them.
                float progressUnit = defaultProgress / total;
                progress = 0;
                Iterator iterator = jsonPartyUsers.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Each party's value must be a JSON array of user-name strings.
                    JSONArray items = (JSONArray) jsonPartyUsers.get(key);
                    Set<String> partyUsersSet = new HashSet<>();
                    for (int j = 0; j < items.length(); j++) {
                        String user = (String) items.get(j);
                        partyUsersSet.add(user);
                        //If user is not in party, add new record to db
                        DbExchangeParty joinPartyInDb = DbExchangeParty.findByParty(db, mApp.getAID(), key, user);
                        if (joinPartyInDb == null) {
                            DbExchangeParty joinParty = new DbExchangeParty();
                            joinParty.aid = mApp.getAID();
                            joinParty.party = key;
                            joinParty.user = user;
                            boolean saved = joinParty.save(db);
                            if(!saved) {
                                retVal = RESTORE_STATUS_ERROR_DATABASE;
                            }
                        }
                    }
                    for (int m = 0; m < items.length(); m++) {
                        String username = (String) items.get(m);
                        partyUsersSet.add(username);
                    }
                    // The synthetic entry message is added only when the party's oldest system
                    // exchange has an empty extra.
                    DbExchange oldestPartyExchange = DbExchange.getOldestPartySystemExchangePartyUsername(db, key);
                    if (oldestPartyExchange != null && TextUtils.isEmpty(oldestPartyExchange.extra)) {
                        // One millisecond earlier places the entry message just before that oldest
                        // exchange in time order.
                        Date date = new Date(oldestPartyExchange.datetime.getTime() - 1);
                        String sendUsername = UserUtil.parseUsername(mApp.getUsername());
                        if (!TextUtils.isEmpty(oldestPartyExchange.user)) {
                            sendUsername = UserUtil.parseUsername(oldestPartyExchange.user);
                        }
                        addSystemMessage(date, sendUsername, key, partyUsersSet, Boolean.FALSE);
                    }
                    progress += progressUnit;
                    if(progress > 2 && currentProgress < 100) {
                        currentProgress  += progress;
                        progress = 0;
                        sendBroadcastProgress(currentProgress);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Stores a system exchange whose extra is {"type":"entry","operator":...,"users":[...]}, then
     * points the party's latest_message row at it.
     */
    private void addSystemMessage(Date messageTime, String sendUsername, String partyName, Set<String> partyUsersNew, Boolean biz) {
        SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();

        String extraMessage = null;
        try {
            JSONObject messageEntry = new JSONObject();
            JSONArray jsons = new JSONArray();
            ArrayList<String> partyUsersOld = new ArrayList<>(partyUsersNew.size());
            //Current user is Entry people
            if(UserUtil.parseUsername(mApp.getUsername()).equals(sendUsername)) {
                for(String user : partyUsersNew) {
                    partyUsersOld.add(StringUtils.parseName(user));
                }
                //Current user is Original people
            } else {
                // Otherwise the operator is left out and the current user is appended. For current
                // user userA, operator userB and members {userB, userC}, users becomes [userC,
                // userA].
                for(String user : partyUsersNew) {
                    String username = StringUtils.parseName(user);
                    if(!sendUsername.equals(username)) {
                        partyUsersOld.add(username);
                    }
                }
                partyUsersOld.add(UserUtil.parseUsername(mApp.getUsername()));
            }
            for (String user : partyUsersOld) {
                jsons.put(user);
            }
            messageEntry.put("type", "entry");
            messageEntry.put("operator", sendUsername);
            messageEntry.put("users", jsons);
            extraMessage = messageEntry.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DbExchange exchange = new DbExchange();
        exchange.id = null;
        exchange.aid = mApp.getAID();
        exchange.party = partyName;
        exchange.user = "";
        exchange.type = DbExchange.TYPE_SYSTEM;
        exchange.body = "";
        exchange.extra = extraMessage;
        exchange.send = 1;
        exchange.datetime = messageTime;
        exchange.read = 0;
        exchange.uuid = "";
        exchange.guser = null;
        exchange.biz = biz;
        exchange.save(db);

        DbLatestMessage latestMessage = new DbLatestMessage();
        // Looks up the party's existing latest_message row so that its id goes to the save; the
        // party key is the only match used here.
        Cursor cursorTemp = db.rawQuery("SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.party = ?", new String[]{Long.toString(mApp.getAID()), partyName});
        if (cursorTemp != null && cursorTemp.moveToFirst()) {
            latestMessage.id = cursorTemp.getLong(0);
        }
        if (cursorTemp != null) {
            cursorTemp.close();
        }
        latestMessage.aid        = exchange.aid;
        latestMessage.party      = exchange.party;
        latestMessage.user       = exchange.user;
        latestMessage.type       = exchange.type;
        latestMessage.body       = exchange.body;
        latestMessage.extra      = exchange.extra;
        latestMessage.datetime   = exchange.datetime;
        latestMessage.uuid       = exchange.uuid;
        latestMessage.guser      = exchange.guser;
        latestMessage.biz        = exchange.biz;
        latestMessage.save(db);
    }

    /**
     * Only the first non-empty key is checked, in the order uuid, mid, extra. A message with none
     * of them is never a duplicate.
     */
    private boolean isDuplicateMessage(SQLiteDatabase db, MessageInfo info) {
        if (!TextUtils.isEmpty(info.uuid)) {
            return DbExchange.getTypeTwoExchangeByUUID(db, info.uuid) != null;
        } else if (!TextUtils.isEmpty(info.mid)) {
            return DbExchange.getExchangeByMid(db, info.mid) != null;
        } else if (!TextUtils.isEmpty(info.extra)) {
            return DbExchange.getExchangeByExtra(db, info.extra) != null;
        }
        return false;
    }

    /**
     * Rebuilds the file with '\n' after each line. It returns null when the task is cancelled
     * mid-read or on an IOException.
     */
    private String readFile() {
        BufferedReader readIn = null;
        try {
            readIn = new BufferedReader(new FileReader(mFile));
            String line;
            StringBuilder result = new StringBuilder();
            while ((line = readIn.readLine()) != null) {
                if(isCancelled()) {
                    return null;
                }
                result.append(line);
                result.append('\n');
            }
            readIn.close();
            // Setting the reader to null after a normal close keeps the finally block from closing
            // it a second time.
            readIn = null;
            return result.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (readIn != null) {
                    readIn.close();
                }
            } catch (Exception e) {
                // Do nothing
            } finally {
                readIn = null;
            }
        }
    }

    /**
     * Free space in whole mebibytes via integer division: 15,728,640 bytes gives 15.
     */
    private long getFreeSize() {
        return mApp.getCacheDir().getFreeSpace() / 1024 / 1024 ;
    }

}
