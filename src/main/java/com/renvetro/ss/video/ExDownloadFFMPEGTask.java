/*
 * Adapts the library's ffmpeg download task to this app by using the application's network check
 * and by building the download API address from the device's SDK level.
 */
package com.renvetro.ss.video;

import android.content.Context;
import android.os.Build;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;

import java.net.MalformedURLException;
import java.net.URL;

import library.video.utils.DownloadFFMPEGTask;

public class ExDownloadFFMPEGTask extends DownloadFFMPEGTask {
    private Context mContext;

    public ExDownloadFFMPEGTask(Context context) {
        super(context);
        this.mContext = context;
    }


    /**
     * インターネット接続状態を確認します。
     * 接続中の場合は「true」を返します。
     *
     * @return true:接続中 false:非接続
     */
    @Override
    protected boolean isNetworkAvailable() {
        // Requires the application context to be the App class; any other class makes this cast
        // throw.
        App app = (App) mContext.getApplicationContext();
        return app.isNetworkAvailable();
    }


    /**
     * FFMPEGのリソースファイルをダウンロードするAPIサーバのURL
     *
     * @return URL
     */
    @Override
    protected URL getApiUrl() {
        try {
            // The version query is "1" on Lollipop and later and "0" before it, and the string
            // goes through Api.toServer. A malformed result returns null instead of throwing.
            return new URL(Api.toServer("https://service.example/service/v1/users/andffmpeg?version="
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "1" : "0")));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

}
