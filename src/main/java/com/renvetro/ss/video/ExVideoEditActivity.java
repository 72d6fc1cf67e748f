/*
 * Customizes the library's video edit screen. It supplies ExFFMPEGDownloader as the ffmpeg source
 * and closes the screen when the app-wide finish broadcast arrives. It also builds the download
 * progress dialog and maps download error codes to messages. The finish receiver is registered in
 * onCreate and must be unregistered in onDestroy.
 */
package com.renvetro.ss.video;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

import library.video.activity.VideoEditActivity;
import library.video.utils.FFMPEGDownloader;

public class ExVideoEditActivity extends VideoEditActivity {
    private BroadcastReceiver mFinishReceiver;

    @Override
    protected FFMPEGDownloader getFFMPEGDownloader() {
        // A new downloader is built on the application context each time the library asks for one.
        return new ExFFMPEGDownloader(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 終了リスナーを登録
        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent arg1) {
                finish();
            }
        };
        // Any local broadcast of App.ACTION_APPLICATION_FINISH closes this screen; the matching
        // unregister is in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFinishReceiver,
                new IntentFilter(App.ACTION_APPLICATION_FINISH));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 終了リスナーを解除
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(mFinishReceiver);
    }

    @Override
    protected void createProgressDialogWithRate() {
        // Dialog work is posted through mViewAcionHandl rather than run directly, so it runs on
        // that handler's thread.
        mViewAcionHandl.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is built once and reused. Each call resets progress to 0 and shows it
                // again. The max of 100 makes progress a percentage, and the user cannot dismiss
                // the dialog by cancel or an outside touch.
                if (mDownloadProgressDialog == null) {
                    mDownloadProgressDialog = new ProgressDialog(ExVideoEditActivity.this);
                    mDownloadProgressDialog.setMessage(getString(R.string.msg_downloading_ffmpeg));
                    mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mDownloadProgressDialog.setMax(100);
                    mDownloadProgressDialog.setCancelable(false);
                    mDownloadProgressDialog.setCanceledOnTouchOutside(false);
                }
                mDownloadProgressDialog.setProgress(0);
                mDownloadProgressDialog.show();
            }
        });
    }

    @Override
    protected String getDownloadErrorMessage(int errorNo) {
        String errorMsg = "";
        // -2 means connection, -3 means storage, and -1 and -4 mean server error. Any other code,
        // including success code 2, yields an empty message.
        switch (errorNo) {
            case -2:
                errorMsg = getString(R.string.msg_err_checkConnection);
                break;
            case -3:
                errorMsg = getString(R.string.msg_err_insufficient_storage);
                break;
            case -1:
            case -4:
                errorMsg = getString(R.string.msg_err_server_error);
                break;
            default:
                break;
        }
        return errorMsg;
    }

}
