/*
 * Downloads a mask archive from the server for a given mask id, unzips it into the mask folder and
 * marks the mask row as downloaded, reporting progress and the result through local broadcasts.
 * onStartCommand starts one AsyncTask for each id that is not already running. The running ids are
 * kept as a JSON list through App's getter and setter and guarded by a static lock. doInBackground
 * does the network, unzip and database steps, onProgressUpdate throttles the progress broadcasts,
 * and onPostExecute removes the id, undoes the mask on error and stops the service once no id
 * remains.
 */
package com.renvetro.ss.teamnote_chatt.service;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbMask;
import com.renvetro.ss.teamnote_chatt.manager.MaskManager;
import com.renvetro.ss.teamnote_chatt.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class DownloadMaskService extends BaseService {
    
    private static final String TAG = DownloadMaskService.class.getSimpleName();

    /**
     * Values sent as the download status extra: PROCESSING goes with in-flight progress, while
     * COMPLETE and ERROR go with the final broadcast.
     */
    public static final int DOWNLOAD_STATUS_ERROR = -1;
    public static final int DOWNLOAD_STATUS_PROCESSING = 1;
    public static final int DOWNLOAD_STATUS_COMPLETE = 2;

    private MaskManager mMaskManager;

    /**
     * Static, so it covers the stored list across service instances; every read-modify-write of
     * the task list happens inside it.
     */
    private static final Object mLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.dbg(TAG, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Clearing the stored list when the service is created means ids left over from an earlier
        // instance cannot make isDwonloading block new downloads.
        saveTaskList(new ArrayList<Integer>());
        mMaskManager = new MaskManager(mApp);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.dbg(TAG, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        int maskId = intent.getIntExtra(Intents.INTENT_KEY_MASKID, 0);
        String token = intent.getStringExtra(Intents.INTENT_KEY_TOKEN);
        // A repeat start for an id already in the list is ignored, so one mask never has two tasks
        // writing the same zip file. Different ids run in parallel through executeParallel.
        if(!isDwonloading(maskId)){
            Log.d(TAG, "DownloadMaskService#onStartCommand::Start DownloadMaskTask maskid = " + maskId);
            // The id is recorded on the main thread before the task runs, so a repeat start that
            // arrives before the task begins already sees it.
            saveTaskStart(maskId);
            AsyncTaskExecutionHelper.executeParallel(new DownloadMaskTask(maskId, token));
        }
        return START_NOT_STICKY;
    }

    private class DownloadMaskTask extends AsyncTask<Void, Integer, Integer> {
        private URL mUrl;
        private int mMaskId;
        private String mToken;
        private File mFile;
        private HttpURLConnection conn;
        private long mProgressSendTime;

        public DownloadMaskTask(int maskId, String token) {
            mMaskId = maskId;
            mToken = token;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The zip is written to this id's cache path. It is deleted after a successful
            // registration, or in onPostExecute on error.
            mFile = new File(MaskManager.getCacheZipFilePath(mApp, mMaskId));

            // The id was recorded in onStartCommand. Every return path reaches onPostExecute, which
            // removes it again.

            InputStream is = null;
            OutputStream os = null;
            // 後始末に失敗した場合はエラー扱いにする
            int status = DOWNLOAD_STATUS_COMPLETE;

            try {
                // ネットワークチェック
                if(!mApp.isNetworkAvailable()){
                    return DOWNLOAD_STATUS_ERROR;
                }
                Logger.dbg(TAG, "DownloadMaskService#doInBackground::Start Download");
                mUrl = new URL(Api.toServer("https://teamnote.example/service/v1/ulsee/mask_download"));
                conn = (HttpURLConnection) mUrl.openConnection();
                // タイムアウトを設定
                conn.setConnectTimeout(8000);
                // The limits are 8 s to connect and 20 s between reads; exceeding either throws
                // SocketTimeoutException, which is handled below as an error.
                conn.setReadTimeout(20000);
                // リクエストメソッドを設定
                conn.setRequestMethod("POST");
                // 認証ヘッダーを設定
                conn.setRequestProperty("Authorization", "OAuth " + mToken);
                // リクエストボディの送信を許可する
                conn.setDoOutput(true);

                // body生成
                Bundle data = new Bundle();
                data.putInt("id", mMaskId);
                data.putString("agent", "android");
                byte[] rawParams = getPostParameter(data).getBytes();

                // Writing the body through getOutputStream already opens the connection, so the
                // later connect() call has no further effect.
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(new String(rawParams));
                out.close();
                conn.connect();

                // ステータスコードを取得
                Log.d(TAG, DownloadMaskService.class.getSimpleName() + "# response code" + conn.getResponseCode());
                // Any status other than 200, including other 2xx codes, is treated as an error.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // レスポンスボディを取得
                    int size = conn.getContentLength();
                    byte[] buff = new byte[4096];
                    long total = 0;
                    is = conn.getInputStream();
                    os = new FileOutputStream(mFile);
                    int read;
                    // download
                    while ((read = is.read(buff)) != -1) {
                        total += read;
                        if (size > 0) {
                            // The percentage is computed in long to avoid overflow. With size
                            // 8192, after the first 4096-byte read total is 4096, and
                            // 4096*100/8192 = 50. Without a Content-Length header, size is -1 and
                            // no progress is published.
                            publishProgress((int) (total * 100 / size));
                        }
                        os.write(buff, 0, read);
                    }
                    Logger.dbg(TAG, "DownloadMaskService#doInBackground::End Download");

                    Logger.dbg(TAG, "DownloadMaskService#doInBackground::Start Unzip");
                    // ZIP解凍
                    File unZipPath = new File(MaskManager.getPath(mApp, mMaskId));
                    // mkdir creates only one level, so the parent is created first and then the
                    // mask folder itself.
                    if (unZipPath.getParentFile().exists() == false) {
                        unZipPath.getParentFile().mkdir();
                    }
                    if (unZipPath.exists() == false) {
                        unZipPath.mkdir();
                    }
                    boolean ans = FileUtil.unZipFile(mFile, unZipPath);
                    if (!ans) {
                        Log.e(TAG, DownloadMaskService.class.getSimpleName() + "# File UnZip Error");
                        return DOWNLOAD_STATUS_ERROR;
                    }
                    Logger.dbg(TAG, "DownloadMaskService#doInBackground::End Unzip");
                    
                    Logger.dbg(TAG, "DownloadMaskService#doInBackground::Start Register Database");
                    // DB登録
                    DbHelper dbHelper = DbHelper.getInstance(mApp);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // The mask row must already exist; this task only updates it and treats a
                    // missing row as an error.
                    DbMask mask = DbMask.getMask(db, mMaskId);
                    if (mask == null) {
                        Log.e(TAG, DownloadMaskService.class.getSimpleName() + "# Database regist Error");
                        return DOWNLOAD_STATUS_ERROR;
                    }
                    // Status 1 is set only after a full download and unzip; the error path in
                    // onPostExecute writes 0 back.
                    mask.status = 1;
                    mask.save(db);
                    Logger.dbg(TAG, "DownloadMaskService#doInBackground::End Register Database");

                    // zipファイル削除
                    mFile.delete();
                } else {
                    return DOWNLOAD_STATUS_ERROR;
                }
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                return DOWNLOAD_STATUS_ERROR;
            } catch (UnknownHostException uhe) {
                uhe.printStackTrace();
                return DOWNLOAD_STATUS_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return DOWNLOAD_STATUS_ERROR;
            } finally {
                // Runs after every return above. A close failure turns the result into ERROR only
                // when the try block finished normally; a result already returned from inside the
                // try is kept.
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

                } catch (IOException e) {
                    e.printStackTrace();
                    status = DOWNLOAD_STATUS_ERROR;
                }
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            long currentTime = System.currentTimeMillis();
            // 送信間隔取る
            if (values[0] == 100) {
                sendBroadcast(mMaskId, DOWNLOAD_STATUS_PROCESSING, values[0]);
            } else if (mProgressSendTime == 0 || mProgressSendTime + 100 < currentTime) {
                // 0%で送信されることを回避
                if (values[0] == 0) {
                    values[0] = 1;
                }
                sendBroadcast(mMaskId, DOWNLOAD_STATUS_PROCESSING, values[0]);
                mProgressSendTime = currentTime;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Runs on the main thread, like onStartCommand, so the id is gone from the list before
            // the stop check below.
            saveTaskFinish(mMaskId);
            // エラーなら失敗されるマスクのリソースを破棄
            if (integer == DOWNLOAD_STATUS_ERROR) {
                // On error the partial zip is removed and the row is set back to 0, then a final
                // broadcast goes out with progress 0. On success the final broadcast carries
                // progress 100.
                mFile.delete();
                mMaskManager.notifyError(mMaskId);

                // 再度DB更新
                DbHelper dbHelper = DbHelper.getInstance(mApp);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                DbMask mask = DbMask.getMask(db, mMaskId);
                if (mask != null) {
                    mask.status = 0;
                    mask.save(db);
                }

                sendBroadcast(mMaskId, integer, 0);
            } else {
                sendBroadcast(mMaskId, integer, 100);
            }

            // The service stops only when the last running id has finished; while other downloads
            // are active it keeps running.
            if (!isAnyDwonloading()) {
                Logger.dbg(TAG, "DownloadMaskService#onPostExecute::stopSelf");
            	stopSelf();
            }
        }

        /**
         * Joins each key and value as key=value with & between pairs, in the bundle's key order.
         * For example, id 12 and agent android give id=12&agent=android or the reverse order.
         */
        private String getPostParameter(Bundle params) {
            StringBuilder postParam = new StringBuilder();
            for (String key : params.keySet()) {
                if (!TextUtils.isEmpty(postParam.toString())) {
                    postParam.append("&");
                }
                postParam.append(key).append("=").append(params.get(key));
            }
            return postParam.toString();
        }
    }

    /**
     * いずれかのマスクのダウンロードが実行中かチェックします。
     * @return boolean true ダウンロード中 / false それ以外
     */
    private boolean isAnyDwonloading() {
        synchronized (mLock) {
            return getTaskList().size() > 0;
        }
    }

    /**
     * 対象のマスクIDのダウンロードが実行中かチェックします。
     * @param maskId マスクID
     * @return boolean true ダウンロード中 / false それ以外
     */
    private boolean isDwonloading(int maskId) {
        synchronized (mLock) {
            return getTaskList().contains(maskId);
        }
    }

    /**
     * ダウンロード開始したことを記録する
     * @param maskId マスクID
     */
    private void saveTaskStart(int maskId) {
        synchronized (mLock) {
            List<Integer> tasklist = getTaskList();
            tasklist.add(maskId);
            saveTaskList(tasklist);
        }
    }

    /**
     * ダウンロード終了(成功/失敗)したことを記録する
     * @param maskId マスクID
     */
    private void saveTaskFinish(int maskId) {
        synchronized (mLock) {
            List<Integer> tasklist = getTaskList();
            // Integer.valueOf selects remove(Object), which removes the id itself; remove(int)
            // would treat maskId as an index.
            tasklist.remove(Integer.valueOf(maskId));
            saveTaskList(tasklist);
        }
    }

    /**
     * An empty or null string gives a new empty list. Callers edit the returned list and must
     * write it back with saveTaskList.
     */
    private List<Integer> getTaskList(){
        String listStr = mApp.getDownloadMaskTaskList();
        if (!TextUtils.isEmpty(listStr)) {
            // 要素をIntegerとして復元する
            return new Gson().fromJson(listStr, new TypeToken<ArrayList<Integer>>(){}.getType());
        } else {
            return new ArrayList<Integer>();
        }
    }

    /**
     * Stores the list as a JSON string such as [3,7] through App.
     */
    private void saveTaskList(List<Integer> taskList){
        mApp.setDownloadMaskTaskList(new Gson().toJson(taskList));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * ダウンロードの進捗をActivityに送信する
     * @param maskId マスクID
     * @param status ダウンロード状態
     * @param progress 進捗Progress(パーセント)
     */
    public void sendBroadcast(int maskId, int status, int progress) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // for App.ACTION_MASK_DOWNLOAD get it.
        Intent intent = new Intent(App.ACTION_MASK_DOWNLOAD);
        intent.putExtra(Intents.INTENT_KEY_PROGRESS, progress);
        intent.putExtra(Intents.INTENT_KEY_MASKID, maskId);
        intent.putExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, status);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
