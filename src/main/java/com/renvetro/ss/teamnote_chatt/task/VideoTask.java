/*
 * Downloads the video for a ScrapInfo to a new cache file and returns that file, or null on
 * failure. doInBackground builds a form-encoded body from the stored username, password and the
 * item's tid sent as "fid". prepareForLoading then creates an empty "videopreview-<millis>.mp4"
 * file, and loadVideo POSTs the body and streams the response into that file. mVideoFile is shared
 * between these steps: prepareForLoading sets it, and loadVideo writes it and clears it to null on
 * an I/O failure.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VideoTask extends AsyncTask<ScrapInfo, Void, File> {

    Activity mActivity;
    App mApp;

    protected ProgressDialog mProgressDialog;
    protected File mVideoFile;

    private String mBody;

    public VideoTask(Activity activity, App app) {
        mActivity = activity;
        mApp = app;
    }

    @Override
    protected File doInBackground(ScrapInfo...  params) {

        // With no ScrapInfo there is nothing to request, so the task yields null without touching
        // the network or the cache.
        if (params[0] == null) {
            return null;
        }

        // Uri.Builder is used only to produce a percent-encoded query string such as
        // "mode=get&username=...&password=...&fid=...", which becomes the POST body.
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("mode", "get")
                .appendQueryParameter("username", mApp.getUsername())
                .appendQueryParameter("password", mApp.getPassword())
                .appendQueryParameter("fid", params[0].getTid());

        try {
            // The encoded query is ASCII only, so this round trip through bytes and UTF-8 leaves
            // the text unchanged.
            mBody = new String(builder.build().getEncodedQuery().getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // loadVideo clears mVideoFile when the download fails, so a failure returns null.
        if (prepareForLoading()) {
            loadVideo();
            return mVideoFile;
        } else {
            return null;
        }
    }

    /**
     * If the URL cannot be built, nothing is sent and mVideoFile keeps pointing at the empty file
     * from prepareForLoading.
     */
    public void loadVideo() {

        URL url = null;
        try {
            url = new URL(Api.toServer("https://api.example/api/001/movie.php"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        byte[] byte_param = null;
        try {
            byte_param = mBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        HttpURLConnection conn = null;
        BufferedInputStream inputStream = null;
        FileOutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        if (url != null) {
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is written after connect, but HttpURLConnection sends the request only
                // when the output is closed and the response is read by getInputStream.
                conn.connect();

                // POSTパラメータの設定
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(byte_param);
                os.close();

                // レスポンスを取得
                inputStream = new BufferedInputStream(conn.getInputStream());
                outputStream = new FileOutputStream(mVideoFile);
                bufferedOutputStream = new BufferedOutputStream(outputStream);

                byte[] buffer = new byte[4096];
                int size = 0;

                // Copies the response in chunks of up to 4096 bytes until the stream reports end
                // of data (-1).
                while (-1 != (size = inputStream.read(buffer))) {
                    bufferedOutputStream.write(buffer, 0, size);
                }
                // Pushes the last buffered chunk into the file; without it, up to one buffer of
                // data could be missing from the video.
                bufferedOutputStream.flush();

            } catch (IOException e) {
                e.printStackTrace();
                // A dropped connection or an error response leaves no file to play.
                mVideoFile = null;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prefers the external cache directory and falls back to the internal one, returning false
     * only when neither exists. The timestamp in the name keeps each download in its own file. A
     * failure from createNewFile is only logged and still returns true, because FileOutputStream
     * in loadVideo creates the file anyway.
     */
    protected boolean prepareForLoading() {

        File dir = mActivity.getExternalCacheDir();

        if (dir == null) {
            dir = mActivity.getCacheDir();
        }
        if (dir == null) {
            return false;
        }

        File file = new File(dir, "videopreview-" + System.currentTimeMillis() + ".mp4");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mVideoFile = file;
        return true;
    }
}
