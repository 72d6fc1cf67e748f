/*
 * Downloads one secret-album item from the server into the app's private "secret" directory and
 * records it in the local database, reporting progress through in-app broadcasts. doInBackground
 * first checks the database and network, then POSTs the item's fid with an OAuth header, streams
 * the response into a file named after the fid, and finally calls saveDatabase to store metadata
 * and a thumbnail. The result is one of the RESTORE_STATUS codes below. Download progress runs
 * from 0 to 96, and 100 is broadcast only when the item is already stored, no longer exists, or
 * was saved successfully.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbSecretAlbum;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.SecretAlbumItemInfo;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * シークレットアルバム復元タスク
 */
public class SecretAlbumRestoreTask extends AsyncTask<Void, Integer, Integer> {

    public static final int RESTORE_STATUS_PROCESSING  = 1;
    public static final int RESTORE_STATUS_COMPLETE    = 2;

    /**
     * Negative values are failures returned from doInBackground; each maps to one cause so the
     * caller can tell network, storage, database and missing-data errors apart.
     */
    public static final int RESTORE_STATUS_ERROR_SERVER = -1;
    public static final int RESTORE_STATUS_ERROR_NETWORK  = -2;
    public static final int RESTORE_STATUS_ERROR_STORAGE  = -3;
    public static final int RESTORE_STATUS_ERROR_OTHER    = -4;
    public static final int RESTORE_STATUS_ERROR_DATABASE  = -5;
    public static final int RESTORE_STATUS_ERROR_NO_DATA  = -6;
    public static final int RESTORE_STATUS_CANCELED = -7;

    private App mApp;
    private String mOAuthToken;
    private SecretAlbumItemInfo mSecretAlbumItemInfo;
    private URL mUrl;
    /**
     * Kept as a field so the finally block can disconnect it whichever step failed; it stays null
     * when the item is already stored or the network is down.
     */
    private HttpURLConnection conn;
    private SQLiteDatabase mDb;

    private File mFile;

    public SecretAlbumRestoreTask(Context context, String token, SecretAlbumItemInfo info) {
        mApp = (App) context.getApplicationContext();
        mOAuthToken = token;
        mSecretAlbumItemInfo = info;

        // The writable database is opened on the constructing thread and reused by both the
        // existence check and saveDatabase.
        mDb = DbHelper.getInstance(mApp).getWritableDatabase();
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        if (isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }

        // mkdir creates only this one level, which is enough because getFilesDir already exists.
        File dir = new File(mApp.getFilesDir(), "secret");
        if (!dir.exists()) {
            dir.mkdir();
        }

        mFile = new File(dir, String.valueOf(mSecretAlbumItemInfo.fid));
        // The target path is written into the caller's info object before any download, so
        // saveDatabase can store it as the row's path.
        mSecretAlbumItemInfo.path = mFile.getAbsolutePath();
        
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int status = RESTORE_STATUS_COMPLETE;

        try {
            // すでにカバンに入っていたら保存しない
            if (DbSecretAlbum.getDbSecretAlbum(mDb, mSecretAlbumItemInfo.fid) != null) {
                // An item already in the database counts as complete: 100 is broadcast and the
                // method returns from inside the try, skipping the download, the later cancel
                // check and saveDatabase.
                sendBroadcastProgress(100);
                return status;
            }
            if (!mApp.isNetworkAvailable()) {
                return RESTORE_STATUS_ERROR_NETWORK;
            }

            long totalLength = 0;

            mUrl = new URL(Api.toServer("https://api.example/service/v1/secret/download"));
            conn = (HttpURLConnection) mUrl.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "OAuth " + mOAuthToken);
            conn.setDoOutput(true);

            Bundle params = new Bundle();
            params.putString("fid", mSecretAlbumItemInfo.fid);

            // The body is plain "key=value" pairs, e.g. "fid=123" for a single fid.
            String postParam = new String(getPostParameter(params));
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            // POSTパラメータの設定
            out.print(postParam);
            out.close();

            conn.connect();

            // 404が返ってきたらデータがなくなっている
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 still broadcasts 100 so a progress display can finish, but returns
                // NO_DATA, so nothing is saved.
                sendBroadcastProgress(100);
                return RESTORE_STATUS_ERROR_NO_DATA;
            }

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return RESTORE_STATUS_ERROR_SERVER;
            }

            if (isCancelled()) {
                return RESTORE_STATUS_CANCELED;
            }

            // getContentLength is -1 when the server sends no length; then no progress is
            // published during the download.
            int contentLength = conn.getContentLength();

            byte[] buffer = new byte[4096];
            totalLength = 0;
            int size = 0;

            inputStream = conn.getInputStream();
            outputStream = new FileOutputStream(mFile);

            // Cancellation is checked before each read, so a cancel stops the copy within one
            // 4096-byte chunk.
            while (!isCancelled() && (size = inputStream.read(buffer)) != -1) {
                if (isCancelled()) {
                    break;
                }
                totalLength += size;
                // ダウンロード中の進捗は96%までとする
                if (contentLength > 0) {
                    // totalLength is a long, so 96 * totalLength cannot overflow int. With
                    // contentLength 10000 and 5000 bytes read, progress is 96 * 5000 / 10000 = 48.
                    // The cap keeps it at 96 if the server sends more bytes than announced.
                    int progress = (int) (96 * totalLength / contentLength);
                    if (progress > 96) {
                        progress = 96;
                    }
                    publishProgress(progress);
                }
                outputStream.write(buffer, 0, size);
            }

        } catch (SSLException e) {
            e.printStackTrace();
            status = RESTORE_STATUS_ERROR_NETWORK;
        } catch (SocketException e) {
            e.printStackTrace();
            status = RESTORE_STATUS_ERROR_NETWORK;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            status = RESTORE_STATUS_ERROR_NETWORK;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            status = RESTORE_STATUS_ERROR_NETWORK;
        } catch (IOException e) {
            // A failed write with under 10 MB free is reported as a storage error. For example,
            // 5,242,880 free bytes gives 5 MB, which selects STORAGE.
            if (getFreeSize() < 10L) {
                status = RESTORE_STATUS_ERROR_STORAGE;
            } else {
                status = RESTORE_STATUS_ERROR_OTHER;
            }
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch(IOException e){
                e.printStackTrace();
                status = RESTORE_STATUS_ERROR_OTHER;
            }
        }

        // A cancel during the download returns here, before saveDatabase, so no database row is
        // written for a partial file.
        if (isCancelled()) {
            return RESTORE_STATUS_CANCELED;
        }

        // 保存
        if (status == RESTORE_STATUS_COMPLETE) {
            if (saveDatabase()) {
                sendBroadcastProgress(100);
            } else {
                status = RESTORE_STATUS_ERROR_DATABASE;
            }
        }

        return status;
    }

    /**
     * Converts the free bytes in the "secret" directory to whole megabytes using integer division,
     * so anything below 1 MB reads as 0.
     */
    private long getFreeSize() {
        return mFile.getParentFile().getFreeSpace() / 1024 / 1024;
    }

    /**
     * データベースに保存
     */
    private boolean saveDatabase() {
        // Reuses an existing row for the fid if one appeared meanwhile; otherwise builds a new
        // one. Either way, save decides the result.
        DbSecretAlbum dbSecretAlbum = DbSecretAlbum.getDbSecretAlbum(mDb, mSecretAlbumItemInfo.fid);
        if (dbSecretAlbum == null) {
            dbSecretAlbum = new DbSecretAlbum();
        }
        dbSecretAlbum.fid = mSecretAlbumItemInfo.fid;
        dbSecretAlbum.mimetype = mSecretAlbumItemInfo.file_type;
        dbSecretAlbum.category = mSecretAlbumItemInfo.category;
        dbSecretAlbum.path = mSecretAlbumItemInfo.path;
        dbSecretAlbum.size = mSecretAlbumItemInfo.size;
        // Only "video/mp4" gets a video thumbnail; every other mimetype is decoded as an image
        // file and passed to ImageUtil.getThumb with 200.
        if ("video/mp4".equals(dbSecretAlbum.mimetype)) {
            VideoManager videoManager = new VideoManager(mApp);
            dbSecretAlbum.thumb = videoManager.getVideoThumbnailData(dbSecretAlbum.path);
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(dbSecretAlbum.path);
            dbSecretAlbum.thumb = ImageUtil.getThumb(bitmap, 200);
        }

        return dbSecretAlbum.save(mDb);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread with the values passed to publishProgress, and forwards only the
        // first value.
        super.onProgressUpdate(values);

        sendBroadcastProgress(values[0]);
    }

    /**
     * 進捗をブロードキャストで送信
     *
     * @param progress 進捗率(0-100%)
     */
    private void sendBroadcastProgress(int progress) {
        // The broadcast is local to the app, so only receivers registered with
        // LocalBroadcastManager for this action see the progress.
        Intent intent = new Intent(App.ACTION_PREMIUM_SECRET_ALBUM_RESTORE_PROGRESS);
        intent.putExtra(App.EXTRA_SECRET_ALBUM_RESTORE_PROGRESS, progress);
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
    }

    /**
     * Joins the bundle's entries as "key=value" separated by "&", appending values as they are
     * without URL encoding. The "&" is added only once the builder already holds text.
     */
    private String getPostParameter(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key: bundle.keySet()) {
            if (!TextUtils.isEmpty(sb.toString())) {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(bundle.get(key));
        }
        return sb.toString();
    }
}
