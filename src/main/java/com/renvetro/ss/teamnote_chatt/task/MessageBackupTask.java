/*
 * Builds a JSON backup of locally stored messages and party memberships, writes it to a per-user
 * file in the app cache directory, and uploads it as a multipart POST while a horizontal progress
 * dialog is shown. onPreExecute creates the dialog. doInBackground then runs createJsonFile, which
 * reads the database, writes the file through createFile and checks its size. It stops with that
 * status unless it is COMPLETE; otherwise it posts the file and feeds upload progress back through
 * publishProgress. The result is one of the UPLOAD_STATUS constants, and onPostExecute deletes the
 * file and closes the dialog whatever the outcome.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.task.handler.ResponseHandlerImplWithStatus;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.MessageInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.RestoreInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MessageBackupTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Result codes returned from doInBackground: positive values mean progress or success, and
     * negative values name the kind of failure.
     */
    public static final int UPLOAD_STATUS_PROCESSING = 1;
    public static final int UPLOAD_STATUS_COMPLETE = 2;
    public static final int UPLOAD_STATUS_ERROR_SERVER = -1;
    public static final int UPLOAD_STATUS_ERROR_NETWORK = -2;
    public static final int UPLOAD_STATUS_ERROR_STORAGE = -3;
    public static final int UPLOAD_STATUS_ERROR_OTHER = -4;
    public static final int UPLOAD_STATUS_ERROR_DATABASE = -5;
    public static final int UPLOAD_STATUS_ERROR_MAX_FILE_SIZE = -6;
    public static final int UPLOAD_STATUS_ERROR_NO_DATA = -7;

    /**
     * Upload limit of 10 × 1024 × 1024 = 10485760 bytes; checkMaxFileSize rejects a file of this
     * length or more.
     */
    private final static long MAX_FILE_SIZE = 10 * 1024 * 1024;
    private Context mActivity;
    private ProgressDialog mProgressDialog;

    private App mApp;
    private boolean isIncludeThumb;
    private Gson mGson;
    /**
     * Byte length of the whole multipart body. It is set before the request runs so the progress
     * listener can turn cumulative byte counts into a percentage.
     */
    private long totalSize = 0;
    private File mFile;

    private String mUrl;
    private String mOAuthToken;

    public MessageBackupTask(Activity activity, String oauth_token, boolean include_thumb) {
        mActivity = activity;
        mApp = (App) activity.getApplicationContext();
        // The backup file sits in the cache directory under the user's name, so each run
        // overwrites it, and onPostExecute removes it again.
        mFile = new File(mApp.getCacheDir(), mApp.getUsername());
        mUrl = "https://chat-service.example/service/v1/backup/upload";
        mOAuthToken = oauth_token;
        isIncludeThumb = include_thumb;
        GsonBuilder builder = new GsonBuilder();
        // Pretty printing adds whitespace to the written file, and that whitespace counts toward
        // MAX_FILE_SIZE.
        mGson = builder.setPrettyPrinting().create();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMessage(mApp.getResources().getString(R.string.msg_data_restore_uploading));
        mProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // 创建json文件
        int jsonResult = createJsonFile();
        // No upload happens when building the file failed; the error code, such as
        // UPLOAD_STATUS_ERROR_NO_DATA for an empty table, passes straight to onPostExecute.
        if (jsonResult != UPLOAD_STATUS_COMPLETE) {
            return jsonResult;
        }

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(Api.toServer(mUrl));

        post.setHeader("Authorization", "OAuth " + mOAuthToken);

        HttpParams httpParams = client.getParams();
        // Allows 8 seconds to connect and 20 seconds of socket inactivity; exceeding either raises
        // an exception that is mapped to a network error below.
        HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        // Stays a server error unless the response body is JSON with http_status 200.
        int uploadResult = UPLOAD_STATUS_ERROR_SERVER;
        try {
            NotifyMultiPartEntity entity = new NotifyMultiPartEntity(
                    new NotifyMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            // Example: 5 MB written of a 10 MB body gives (5 / 10) * 100 = 50.
                            int progress = (int) ((num / (float) totalSize) * 100);
                            // Values of 0 and 1 are skipped, which leaves the 1 set by
                            // createJsonFile on the bar until real progress arrives.
                            if (progress > 1) {
                                publishProgress(progress);
                            }
                        }
                    });

            entity.addPart("file", new FileBody(mFile));

            // Must be read after the file part is added and before execute, because writeTo calls
            // the listener during execute; with totalSize still 0 the float division would not
            // yield a percentage.
            totalSize = entity.getContentLength();

            post.setEntity(entity);

            String result = client.execute(post, new ResponseHandlerImplWithStatus());

            if (!TextUtils.isEmpty(result)) {
                JsonObject jsonObject = new Gson().fromJson(result.toString(), JsonObject.class);
                if (jsonObject != null && jsonObject.has("http_status")
                        && jsonObject.get("http_status").getAsInt() == 200) {
                    // jsonResult is UPLOAD_STATUS_COMPLETE here, since any other value returned
                    // earlier.
                    uploadResult = jsonResult;
                }
            }
        } catch (SSLException e) {
            e.printStackTrace();
            uploadResult = UPLOAD_STATUS_ERROR_NETWORK;
        } catch (SocketException e) {
            e.printStackTrace();
            uploadResult = UPLOAD_STATUS_ERROR_NETWORK;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            uploadResult = UPLOAD_STATUS_ERROR_NETWORK;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            uploadResult = UPLOAD_STATUS_ERROR_NETWORK;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            uploadResult = UPLOAD_STATUS_ERROR_NETWORK;
        } catch (IOException e) {
            e.printStackTrace();
            uploadResult = UPLOAD_STATUS_ERROR_SERVER;
        } catch (JsonParseException e) {
            e.printStackTrace();
            uploadResult = UPLOAD_STATUS_ERROR_SERVER;
        } finally {
            // Shutting down the connection manager releases the connection on every path,
            // including the error paths.
            client.getConnectionManager().shutdown();
        }
        return uploadResult;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // The temporary backup file is removed whether or not the upload succeeded; the status
        // code is not otherwise used here.
        if (mFile.exists()) {
            mFile.delete();
        }
        mProgressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        mProgressDialog.setProgress(values[0]);
    }

    /**
     * Turns every backup exchange row into a MessageInfo, groups party rows into a party-to-users
     * map, writes the RestoreInfo JSON through createFile and then applies checkMaxFileSize.
     * Returns UPLOAD_STATUS_COMPLETE only when all of these succeed. No rows gives NO_DATA, and a
     * timestamp that cannot be parsed gives DATABASE.
     */
    private int createJsonFile() {
        mProgressDialog.setProgress(1);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HHmmss");
        fmt.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat utcFmt = new SimpleDateFormat("yyyyMMdd HHmmss");
        utcFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        SQLiteDatabase db = DbHelper.getInstance(mApp).getReadableDatabase();
        List<DbExchange> exchangeList = DbExchange.getBackupExchangeList(db);
        if (exchangeList == null || exchangeList.size() == 0) {
            return UPLOAD_STATUS_ERROR_NO_DATA;
        }
        RestoreInfo restoreInfo = new RestoreInfo();
        restoreInfo.agent = "android";
        restoreInfo.messages = new ArrayList<>();
        restoreInfo.parties = new HashMap<>();
        MessageInfo info;
        for (DbExchange sd : exchangeList) {
            info = new MessageInfo();
            info.user = sd.user;
            info.party = sd.party;
            info.guser = sd.guser;
            info.body = sd.body;
            info.extra = sd.extra;
            info.mid = sd.mid;
            info.uuid = sd.uuid;
            if (!TextUtils.isEmpty(sd.readers)) {
                Type mapType = new TypeToken<HashMap<String, Long>>() {
                }.getType();
                HashMap<String, Long> map = mGson.fromJson(sd.readers,
                        mapType);
                Set<Map.Entry<String, Long>> entitySet = map.entrySet();
                for (Map.Entry<String, Long> entry : entitySet) {
                    try {
                        // Each reader timestamp is written as UTC wall-clock text and read back as
                        // local time, so it shifts by the local zone offset. For example, in UTC+8
                        // a value of 0 becomes "19700101 000000" read as local midnight, which is
                        // -28800000. The pattern has no milliseconds, so those are dropped.
                        Date date = fmt.parse(utcFmt.format(entry.getValue()));
                        map.put(entry.getKey(), date.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return UPLOAD_STATUS_ERROR_DATABASE;
                    }
                }
                info.readers = mGson.toJson(map);
            } else {
                info.readers = "";
            }
            info.type = sd.type;
            info.read = sd.read;
            info.send = sd.send;
            try {
                // The message time goes through the same UTC-text-to-local conversion as the
                // reader timestamps.
                Date date = fmt.parse(utcFmt.format(sd.datetime));
                info.datetime = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                return UPLOAD_STATUS_ERROR_DATABASE;
            }
            // Without thumbnails, a non-null thumb entry in the extra JSON is blanked to an empty
            // string rather than removed. When extra has no thumb, it is left as stored.
            if (!isIncludeThumb && !TextUtils.isEmpty(info.extra)) {
                boolean hasThumb = false;
                Type mapType = new TypeToken<HashMap<String, Object>>() {
                }.getType();
                HashMap<String, Object> map = mGson.fromJson(info.extra,
                        mapType);
                if (map.get("thumb") != null) {
                    hasThumb = true;
                }
                if (hasThumb) {
                    map.put("thumb", "");
                    info.extra = mGson.toJson(map);
                }

            }
            restoreInfo.messages.add(info);
        }

        // Party rows are grouped by runs of equal party value: a new list starts whenever the
        // party changes, and the last run is stored after the final row. For example,
        // (A,u1),(A,u2),(B,u3) gives {A:[u1,u2], B:[u3]}. A party that appears again after another
        // party replaces its earlier list.
        List<DbExchangeParty> exchangePartyList = DbExchangeParty.getExchangePartyList(db);
        String party = null;
        Map<String, List<String>> partyMap = new HashMap<>();
        List<String> strings = null;
        if (exchangePartyList != null && exchangePartyList.size() > 0) {
            strings = new ArrayList<>();
            int size = exchangePartyList.size();
            for (int i = 0; i < size; i++) {
                DbExchangeParty exchangeParty = exchangePartyList.get(i);
                // The first row has no previous party, and a previous empty party never closes its
                // run, so users under an empty party are carried into the next party's list.
                if (!exchangeParty.party.equals(party) && !TextUtils.isEmpty(party) && strings.size() > 0) {
                    partyMap.put(party, strings);
                    strings = new ArrayList<>();
                }
                strings.add(exchangeParty.user);
                party = exchangeParty.party;
                if (i == size -1) {
                    partyMap.put(party, strings);
                }
            }
            // With no party rows, parties stays the empty map set earlier.
            restoreInfo.parties = partyMap;
        }

        String json = mGson.toJson(restoreInfo);

        int result = createFile(json);

        if (result == UPLOAD_STATUS_COMPLETE) {
            result = checkMaxFileSize();
        }
        return result;
    }

    private int createFile(String json) {
        int result = UPLOAD_STATUS_COMPLETE;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(mFile));
            bw.write(json);
            bw.flush();
        } catch (IOException e) {
            // A failed write counts as a storage error only when less than 10 MB of cache space is
            // left.
            if (getFreeSize() < 10) {
                result = UPLOAD_STATUS_ERROR_STORAGE;
            } else {
                result = UPLOAD_STATUS_ERROR_OTHER;
            }
            e.printStackTrace();
        } finally {
            // Close failures are ignored because the status already reflects the outcome of the
            // write.
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private int checkMaxFileSize() {
        int result = UPLOAD_STATUS_COMPLETE;
        if (mFile.length() >= MAX_FILE_SIZE) {
            result = UPLOAD_STATUS_ERROR_MAX_FILE_SIZE;
        }
        return result;
    }

    /**
     * 獲取本地端目錄的剩餘空間
     *
     * @return 剩餘空間（MB）
     */
    private long getFreeSize() {
        // Integer division truncates, so 10485759 free bytes gives 9.
        return mApp.getCacheDir().getFreeSpace() / (1024 * 1024);
    }
}
