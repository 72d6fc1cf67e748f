/*
 * Installs stamp packs in the background as a started service: each start intent carries a pack
 * code and name, and a code listed in the preset basic stamps is copied from the app's assets,
 * while any other is fetched by HTTP POST as a zip, unpacked and stored through StampManager.
 * Codes of running downloads are kept as a JSON list in App and guarded by one lock, so a repeated
 * start for a listed code is ignored. Progress and results go out as local broadcasts through
 * sendBroadcast. A finishing task stops the service once the list is empty.
 */
package com.renvetro.ss.teamnote_chatt.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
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

/**
 * スタンプダウンロードサービス
 */
public class DownloadStampService extends BaseService {
    private static final String TAG ="DownloadService";

    // 実行中ステータス
    public static final int DOWNLOAD_STATUS_PROCESSING = 1;
    // 完了ステータス
    public static final int DOWNLOAD_STATUS_COMPLETE = 2;
    // エラーステータス
    public static final int DOWNLOAD_STATUS_ERROR = -1;
    /**
     * Static, so every instance shares it; it makes each read-modify-write of the persisted list
     * atomic, so two tasks finishing together cannot overwrite each other's change.
     */
    private static final Object mLock = new Object();

    private StampManager mStampManager;
    private AssetManager mAssetManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 26 and later the service is promoted to foreground here, before onStartCommand
        // starts any task, using a minimum-importance channel and a notification that sets only
        // the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "teamnote.stamp.service";
            String channelName = "teamnote system";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
            chan.enableLights(true);
            chan.setLightColor(Color.RED);
            chan.setShowBadge(true);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            Notification notification = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
            .build();
            startForeground(101, notification);
        }

        Log.d(TAG, DownloadStampService.class.getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Resets the persisted list on every creation, so codes left by an earlier process that
        // ended mid-download cannot make isDwonloading reject those codes for good.
        List<String> list = new ArrayList<String>();
        saveTaskList(list);

        mStampManager = new StampManager(mApp);
        mAssetManager = getApplicationContext().getAssets();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, DownloadStampService.class.getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        String code = intent.getStringExtra(Intents.INTENT_KEY_STAMP_CODE);
        String name = intent.getStringExtra(Intents.INTENT_KEY_STAMP_NAME);

        // ２重ダウンロード防止
        if (!isDwonloading(code)) {
            // Preset codes are not added to the task list, so the duplicate check does not apply
            // to them and isAnyDwonloading does not count them.
            if (StampManager.PRESETS_BASIC_STAMPS.contains(code)) {
                AsyncTaskExecutionHelper.executeParallel(new CopyAssetsTask(code, name), new String[0]);
            } else {
                // ダウンロード中として登録
                saveTaskStart(code);
                // スタンプダウンロードタスクを実行
                AsyncTaskExecutionHelper.executeParallel(new DownloadStampTask(code, name) , new Void[0]);
            }
        }
        // If the process is killed, the system does not recreate the service to redeliver this
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Called from both tasks' onPostExecute to decide whether the service can stop.
     */
    private boolean isAnyDwonloading() {
        synchronized(mLock){
            return getTaskList().size() > 0;
        }
    }

    private boolean isDwonloading(String code) {
        synchronized(mLock){
            return getTaskList().contains(code);
        }
    }

    /**
     * Callers first check isDwonloading; this add does not check again, so a code could be listed
     * twice if called directly.
     */
    private void saveTaskStart(String code) {
        synchronized(mLock){
            List<String> list = getTaskList();
            list.add(code);
            saveTaskList(list);
        }
    }

    /**
     * List.remove(Object) drops only the first match, so a code listed twice would stay listed
     * once.
     */
    private void saveTaskFinish(String code) {
        synchronized(mLock){
            List<String> list = getTaskList();
            list.remove(code);
            saveTaskList(list);
        }
    }

    /**
     * Each call decodes a fresh list, so callers must pass their changed copy to saveTaskList for
     * it to persist; a null or empty stored string yields an empty list.
     */
    private List<String> getTaskList() {
        String json = mApp.getDownloadTaskList();
        if (!TextUtils.isEmpty(json)) {
            return  new Gson().fromJson(json, new ArrayList<String>().getClass());
        }
        return new ArrayList<String>();
    }

    private void saveTaskList(List<String> list) {
        mApp.setDownloadTaskList(new Gson().toJson(list));
    }

    /**
     * スタンプダウンロードタスク
     */
    private class DownloadStampTask extends AsyncTask<Void, Integer, Integer>  {
        // HTTP接続
        private HttpURLConnection conn;

        // 対象となるスタンプコード
        private String mStampCode;
        private String mStampName;
        // urlオブジェクト
        private URL mUrl;
        // ダウンロードファイル
        private File mFile;

        /**
         * Time in ms of the last throttled progress broadcast; 0 means none has been sent yet.
         */
        private long mProgressSendTime;

        public DownloadStampTask(String code, String name) {
            this.mStampCode = code;
            this.mStampName = name;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Bundle bundle;
            mFile = new File(mStampManager.getCacheZipFilePath(mStampCode));
            InputStream is = null;
            OutputStream os = null;
            // 後始末に失敗した場合はエラーとする
            int status = DOWNLOAD_STATUS_COMPLETE;
            try {
                // パラメータBundleの生成
                bundle = new Bundle();

                // 共通パラメータの追加
                bundle.putAll(CtxUtil.getCommonApiParam(mApp));
                // モード(download)
                bundle.putString("mode", "download");
                // ユーザー名
                bundle.putString("username", mApp.getUsername());
                // パスワード
                bundle.putString("password", mApp.getPassword());
                // 取得対象(pack)
                bundle.putString("object", "pack");
                // スタンプコード
                bundle.putString("code", mStampCode);

                String fullParam;
                mUrl = new URL(Api.toServer("https://api.example/api/001/stamp.php"));
                conn = (HttpURLConnection) mUrl.openConnection();
                // Connect timeout 8 s and read timeout 20 s; exceeding either raises
                // SocketTimeoutException, caught below as an error.
                conn.setConnectTimeout(8 * 1000);
                conn.setReadTimeout(20 * 1000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // POST パラメータの設定
                fullParam = new String(getPostParameter(bundle));

                // Getting the output stream already opens the connection, so the connect() call
                // after it adds nothing.
                PrintWriter writer = new PrintWriter(conn.getOutputStream());
                writer.print(fullParam);
                writer.close();

                // 接続
                conn.connect();

                // 応答確認
                Log.d(TAG, DownloadStampTask.class.getSimpleName() + "# response code" + conn.getResponseCode());
                // Any status other than 200 is an error; finally still disconnects.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return DOWNLOAD_STATUS_ERROR;
                }

                // ファイルダウンロード

                int totalSize = conn.getContentLength();
                byte buffer[] = new byte[4096];
                int readSize = 0;
                long present = 0;
                // データ読み出し
                is = conn.getInputStream();
                os = new FileOutputStream(mFile);
                while((readSize = is.read(buffer)) != -1){
                    present += readSize;
                    if (totalSize > 0) {
                        // The long literal keeps 100 * present from overflowing int for files over
                        // about 21 MB; e.g. totalSize 10000 after 4096 bytes gives 409600 / 10000
                        // = 40.
                        int progress = (int)((100l * present) / totalSize);
                        publishProgress(progress);
                    }
                    os.write(buffer, 0, readSize);
                }
                // Published even when the length is unknown, and onProgressUpdate forwards 100
                // without throttling.
                publishProgress(100);
                File folder = new File(mStampManager.getFileRoot(mStampCode));
                // mkdir creates one level only, so the parent is made first and then the pack
                // folder.
                if (!folder.getParentFile().exists()) folder.getParentFile().mkdir();
                if (!folder.exists()) folder.mkdir();

                // ファイル解凍
                if (!FileUtil.unZipFile(mFile, folder)) {
                    Log.e(TAG, DownloadStampService.class.getSimpleName() + "# File UnZip Error");
                    return DOWNLOAD_STATUS_ERROR;
                }

                StampEntity.PackResult packResult = mStampManager.loadJson(mStampCode);
                if (packResult == null) {
                    Log.e(TAG, DownloadStampService.class.getSimpleName() + "# File UnZip no Json Error");
                    return DOWNLOAD_STATUS_ERROR;
                }
                // Stores the pack read from the unpacked JSON; a false return fails the whole
                // task.
                if (!mStampManager.saveDatabase(packResult, DOWNLOAD_STATUS_PROCESSING, true)) {
                    Log.e(TAG, DownloadStampService.class.getSimpleName() + "# SaveDatabase Error");
                    return DOWNLOAD_STATUS_ERROR;
                }

                // ダウンロードしたスタンプ群をキャッシュから削除
                mStampManager.deleteCacheStampFile(mStampCode);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return DOWNLOAD_STATUS_ERROR;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return DOWNLOAD_STATUS_ERROR;
            } catch ( IOException e ) {
                e.printStackTrace();
                // 例外コードをセット
                return DOWNLOAD_STATUS_ERROR;
            } finally {
                try {
                    // 接続を解除
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if(is != null){
                        is.close();
                    }
                    if(os != null){
                        os.flush();
                        os.close();
                    }

                } catch ( IOException e2 ) {
                    e2.printStackTrace();
                    status = DOWNLOAD_STATUS_ERROR;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Removes the code first so the isAnyDwonloading check below no longer counts this
            // task.
            saveTaskFinish(mStampCode);
            // On error the pack's files are deleted and an error notice is raised, and progress 0
            // is broadcast; otherwise the result is COMPLETE with progress 100, which also
            // triggers the stamp-updated broadcast.
            if (result.intValue() == DOWNLOAD_STATUS_ERROR) {
                mStampManager.deleteStampFiles(mStampCode);
                mStampManager.notifyError(mStampCode, mStampName);
                sendBroadcast(mStampCode, result.intValue(), 0);
            } else {
                sendBroadcast(mStampCode, result.intValue(),100);
            }
            if (!isAnyDwonloading()) {
                stopForeground(true);
                stopSelf();
            }
        }

        @Override
        protected void onProgressUpdate(Integer ...values){
            long now = System.currentTimeMillis();
            // Other values are sent only for the first update or when over 100 ms have passed
            // since the last one; e.g. last sent at 1000, an update at 1080 is dropped and one at
            // 1101 is sent.
            if (values[0].intValue() == 100) {
                sendBroadcast(mStampCode, DOWNLOAD_STATUS_PROCESSING, values[0].intValue());
            } else if (mProgressSendTime == 0 || mProgressSendTime + 100 < now) {
                // A 0 is raised to 1, so processing broadcasts never carry progress 0.
                if (values[0].intValue() == 0) {
                    values[0] = 1;
                }
                sendBroadcast(mStampCode, DOWNLOAD_STATUS_PROCESSING, values[0].intValue());
                mProgressSendTime = now;
            }
        }

        /**
         * POSTパラメータ文字列の作成.
         * @param bundle    追加文字列.
         * @return POSTリクエストで使用する文字列.
         */
        private String getPostParameter(Bundle bundle) {
            // Builds key=value pairs joined by "&" in Bundle key order; only values are
            // percent-encoded, and a null value becomes the text "null" through String.valueOf.
            final StringBuilder buf = new StringBuilder();
            for (String key : bundle.keySet()) {
                // A non-empty buffer means a pair already exists, so a separator is needed before
                // the next one.
                if (!TextUtils.isEmpty(buf.toString())) {
                    buf.append("&");
                }
                buf.append(key);
                buf.append("=");
                buf.append(Uri.encode(String.valueOf(bundle.get(key))));
            }
            return buf.toString();
        }
    }

    /**
     * アセットからスタンプをコピーするタスク
     */
    private class CopyAssetsTask extends AsyncTask<String, Integer, Boolean>  {

        // 対象となるスタンプコード
        private String mCode;
        /**
         * Used only for the error notice in onPostExecute.
         */
        private String mName;

        protected CopyAssetsTask(String code, String name) {
            this.mCode = code;
            this.mName = name;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String ...params) {
            return doCopy(mCode);
        }
        @Override
        protected void onProgressUpdate(Integer ...values){
            // Unlike the download task there is no time throttle: one broadcast per copied asset,
            // with 0 raised to 1.
            if (values[0].intValue() == 0) values[0] = 1;
            sendBroadcast(mCode, DOWNLOAD_STATUS_PROCESSING, values[0].intValue());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // doCopy returns a primitive, so the result is never null here.
            if (result) {
                sendBroadcast(mCode, DOWNLOAD_STATUS_COMPLETE,100);
            } else {
                sendBroadcast(mCode, DOWNLOAD_STATUS_ERROR,0);
                mStampManager.notifyError(mCode, mName);
            }
            if (!isAnyDwonloading()) {
                stopForeground(true);
                stopSelf();
            }
        }

        /**
         * Progress is 100 * copied / total; e.g. 8 assets give 12, 25, 37 (37.5 truncated) and so
         * on up to 100. An empty asset folder gives size 0, the loop does not run and no division
         * happens.
         */
        private boolean doCopy(String packCode) {
            int current = 0;
            try {
                String packPath = "stamp/" + packCode;
                // The folder is listed twice, once for the count and once to iterate, so both rely
                // on the assets not changing between calls.
                int size = mAssetManager.list(packPath).length;
                for (String stampCode : mAssetManager.list(packPath)) {
                    mStampManager.copyAssetsFile(packCode, stampCode);
                    publishProgress( (int)((100f * (float)++current) / size));
                }
                // スタンプシートjsonの読み込み
                StampEntity.PackResult packResult = mStampManager.loadJson(mCode);
                if (packResult == null) {
                    return false;
                }
                // 読み込んだjsonの内容をデータベースに格納する
                return mStampManager.saveDatabase(packResult, 1, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the foreground notification.
        stopForeground(true);
        Logger.dbg(TAG, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
    }

    /**
     * Sends a download-updated broadcast carrying code, status and progress; on COMPLETE it also
     * sends a stamp-updated broadcast without progress. LocalBroadcastManager delivers only to
     * receivers in this process.
     */
    public void sendBroadcast(String code, int status, int progress) {
        Intent intent = new Intent(App.ACTION_DOWNLOAD_UPDATED);
        intent.putExtra(Intents.INTENT_KEY_PROGRESS, progress);
        intent.putExtra(Intents.INTENT_KEY_STAMP_CODE, code);
        intent.putExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, status);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        if (DOWNLOAD_STATUS_COMPLETE == status) {
            Intent stampIntent = new Intent(App.ACTION_STAMP_UPDATED);
            stampIntent.putExtra(Intents.INTENT_KEY_STAMP_CODE, code);
            stampIntent.putExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, status);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stampIntent);
        }
    }
}
