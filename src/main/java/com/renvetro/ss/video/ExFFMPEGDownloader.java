/*
 * Ensures the ffmpeg binary is present and executable before video editing. If it is missing, a
 * token is fetched first and then used to run ExDownloadFFMPEGTask. On completion the task either
 * removes the file or marks it executable, then reports a success flag and code to the listener.
 * The task is created on every call because its mFile is also needed on the already-present path.
 */
package com.renvetro.ss.video;

import android.content.Context;
import android.text.TextUtils;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;

import library.video.utils.DownloadFFMPEGTask;
import library.video.utils.FFMPEGDownloader;

public class ExFFMPEGDownloader extends FFMPEGDownloader {
    private Context mContext;
    private App mApp;
    private ExDownloadFFMPEGTask mExDownloadFFMPEGTask;

    public ExFFMPEGDownloader(Context context) {
        super(context);
        this.mContext = context;
        mApp = (App) mContext.getApplicationContext();
    }


    /**
     * FFMPEGが存在しない場合はダウンロードします。
     */
    @Override
    public void dowmnloadFFMPEG(final OnFinishDeployFFMPEGListener listener) {
        // Built before the existence check because the else branch below uses this task's mFile.
        mExDownloadFFMPEGTask = new ExDownloadFFMPEGTask(mContext) {
            @Override
            protected void onPostExecute(Integer errorNo) {
                super.onPostExecute(errorNo);

                // Negative codes mean failure, and the downloaded file is removed. Zero or
                // positive codes mark the file executable.
                if (errorNo <= -1) {
                    mExDownloadFFMPEGTask.removeFFMPEGP();
                } else {
                    mExDownloadFFMPEGTask.mFile.setExecutable(true);
                }
                if (listener != null) {
                    // Success is reported only for code 2; other non-negative codes are reported
                    // as false with the code passed through.
                    listener.onFinishDeploy((errorNo == 2) ? true : false,
                            errorNo);
                }
            }
        };

        if (!DownloadFFMPEGTask.existFFMPEG(mContext)) {
            TokenManager.getToken(mApp, new TokenManager.TokenCallback() {
                @Override
                public void onLoadFinished(String token) {
                    // A null or empty token skips the download and reports -2, which
                    // ExVideoEditActivity maps to the check-connection message.
                    if (!TextUtils.isEmpty(token)) {
                        mExDownloadFFMPEGTask.execute(token);
                    } else {
                        if (listener != null) {
                            listener.onFinishDeploy(false, -2);
                        }
                    }
                }
            });
        } else {
            // When the binary already exists, the executable bit is set only if a listener was
            // given, and success is reported as code 2.
            if (listener != null) {
                mExDownloadFFMPEGTask.mFile.setExecutable(true);
                listener.onFinishDeploy(true, 2);
            }

        }
    }


}
