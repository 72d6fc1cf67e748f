/*
 * Fetches the greeting images from the server and reads them back by name. download starts one
 * background task, which is shared by all instances through the static sTask. The task posts the
 * common API fields with the login, saves the zip reply to a cache file, unpacks it into the
 * greeting folder and deletes the cache file. Along the way it sends progress and a final status
 * as local broadcasts. After that, loadGreetingImage and isExistFile find each image as
 * "<name>.png" under that folder.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Keeps the greeting card images (backgrounds, calligraphy, character and other animation frames,
 * named in GreetingRes) under the "greeting" folder of internal files. download() fetches them as
 * one zip from greeting.php and reports on ACTION_GREETING_DOWNLOAD_UPDATED; loadGreetingImage
 * reads one image by name.
 */
public class GreetingManager {

    /** ファイル ルート */
    public static final String FILES_ROOT = "greeting";

    /** ダウンロード中 */
    public static final int DOWNLOAD_STATUS_PROCESSING = 1;
    /** ダウンロード完了 */
    public static final int DOWNLOAD_STATUS_COMPLETE = 2;
    /** エラー: サーバー */
    public static final int DOWNLOAD_STATUS_ERROR_SERVER = -1;
    /** エラー: ネットワーク切断 */
    public static final int DOWNLOAD_STATUS_ERROR_NETWORK = -2;
    /** エラー: 容量不足 */
    public static final int DOWNLOAD_STATUS_ERROR_STORAGE = -3;
    /** エラー: その他 */
    public static final int DOWNLOAD_STATUS_ERROR_OTHER = -4;

    /** One download at a time for the whole app; cancelDownload stops it from any instance. */
    private static DownloadGreetingTask sTask;

    /**
     * The application supplies the files and cache dirs, network state, login and the broadcaster
     * for both the manager and its task.
     */
    private App mApp;

    /** 挨拶画像 読み込みリスナー */
    public interface OnLocalGreetingLoadListener {
        void onLocalGreetingLoaded(boolean success, Bitmap bitmap);
    }

    public GreetingManager(Context context) {
        mApp = (App) context.getApplicationContext();
    }

    private File getFile(String name) {
        // For example, the name "bg01" maps to filesDir/greeting/bg01.png.
        return new File(mApp.getFilesDir() + "/" + FILES_ROOT, name + ".png");
    }

    public boolean isExistFile(String name) {
        // A null name counts as missing, so it is not looked up as "null.png".
        return name != null && getFile(name).exists();
    }

    /**
     * Reads the named image on the calling thread. It is set on imageView when one is given, and
     * handed to listener with false and null when the image is not there.
     */
    public void loadGreetingImage(String name, ImageView imageView, OnLocalGreetingLoadListener listener) {
        // decodeFile can also give null for a file it cannot decode. The listener then sees that
        // as a failure, the same as a missing file.
        Bitmap bitmap = isExistFile(name) ? BitmapFactory.decodeFile(getFile(name).getPath()) : null;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (listener != null) {
            listener.onLocalGreetingLoaded(bitmap != null, bitmap);
        }
    }

    public synchronized void download() {
        // A pending or running task is left alone, so repeated calls start nothing new. A finished
        // task is replaced.
        if (sTask != null && sTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        sTask = new DownloadGreetingTask();
        AsyncTaskExecutionHelper.executeParallel(sTask, new Void[0]);
    }

    public synchronized void cancelDownload() {
        if (sTask != null) {
            // cancel(true) interrupts the worker and makes isCancelled true, so the copy loop
            // stops. AsyncTask then calls onCancelled instead of onPostExecute, so no final status
            // is broadcast.
            sTask.cancel(true);
            sTask = null;
        }
    }

    /**
     * progress is a percentage from 0 to 100.
     */
    private void sendBroadcast(int status, int progress) {
        Intent intent = new Intent(App.ACTION_GREETING_DOWNLOAD_UPDATED);
        intent.putExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, status);
        intent.putExtra(Intents.INTENT_KEY_PROGRESS, progress);
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
    }

    /** 挨拶データ ダウンロードタスク */
    private class DownloadGreetingTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Checked before any request, so being offline reports the network error without
            // trying to connect.
            if (!mApp.isNetworkAvailable()) {
                return DOWNLOAD_STATUS_ERROR_NETWORK;
            }
            File zip = null;
            HttpURLConnection conn = null;
            // true only while a buffer is being written to the zip file. An IOException at that
            // moment is reported as a storage error, and any other IOException as a network error.
            boolean local = false;
            try {
                Bundle bundle = CtxUtil.getCommonApiParam(mApp);
                bundle.putString("mode", "download");
                bundle.putString("username", mApp.getUsername());
                bundle.putString("password", mApp.getPassword());
                StringBuilder body = new StringBuilder();
                // Builds a form body of key=value pairs joined by "&", with each value URL-encoded
                // as UTF-8, in the bundle's key order.
                for (String key : bundle.keySet()) {
                    body.append(body.length() > 0 ? "&" : "").append(key).append('=')
                            .append(URLEncoder.encode(String.valueOf(bundle.get(key)), "UTF-8"));
                }
                conn = (HttpURLConnection) new URL(Api.toServer(Api.PATH_GREETING)).openConnection();
                conn.setConnectTimeout(8 * 1000);
                conn.setReadTimeout(20 * 1000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                PrintWriter writer = new PrintWriter(conn.getOutputStream());
                writer.print(body);
                // Closing the writer flushes the body before the response code is read.
                writer.close();
                // An error is answered as JSON ({"status":"error",...}), the images as a zip.
                String type = conn.getContentType();
                // A non-200 code or a JSON content type both mean the zip did not come, and both
                // give the server error.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || (type != null && type.contains("json"))) {
                    return DOWNLOAD_STATUS_ERROR_SERVER;
                }
                // getContentLength is -1 when the server sends no length, and then both the space
                // check and progress are skipped. When a length is given, a 30 MB zip needs 60 MB
                // usable.
                long total = conn.getContentLength();
                // The zip and its extracted images both need room.
                if (total > 0 && mApp.getFilesDir().getUsableSpace() < total * 2) {
                    return DOWNLOAD_STATUS_ERROR_STORAGE;
                }
                // Temp file in the cache dir. The outer finally deletes it on every path, whether
                // the download succeeded or failed.
                zip = File.createTempFile(FILES_ROOT, ".zip", mApp.getCacheDir());
                InputStream is = conn.getInputStream();
                OutputStream os = new FileOutputStream(zip);
                try {
                    byte[] buffer = new byte[4096];
                    long present = 0;
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        if (isCancelled()) {
                            // Returning here still runs both finally blocks, which close the
                            // streams, disconnect and delete the partial zip.
                            return DOWNLOAD_STATUS_ERROR_OTHER;
                        }
                        local = true;
                        os.write(buffer, 0, read);
                        local = false;
                        present += read;
                        if (total > 0) {
                            // For example, 4096 of 16384 bytes gives 25. The 100L keeps the
                            // product a long before the division.
                            publishProgress((int) (100L * present / total));
                        }
                    }
                } finally {
                    is.close();
                    os.close();
                }
                // Unpacks into the greeting folder under the files dir. A failed unzip gives the
                // other-error status.
                if (!FileUtil.unZipFile(zip, new File(mApp.getFilesDir(), FILES_ROOT))) {
                    return DOWNLOAD_STATUS_ERROR_OTHER;
                }
                return DOWNLOAD_STATUS_COMPLETE;
            } catch (IOException e) {
                e.printStackTrace();
                return local ? DOWNLOAD_STATUS_ERROR_STORAGE : DOWNLOAD_STATUS_ERROR_NETWORK;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (zip != null) {
                    zip.delete();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread for each publishProgress call and sends the processing
            // status with the percentage.
            sendBroadcast(DOWNLOAD_STATUS_PROCESSING, values[0]);
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Success reports 100 and every error reports 0.
            sendBroadcast(status, status == DOWNLOAD_STATUS_COMPLETE ? 100 : 0);
        }
    }
}
