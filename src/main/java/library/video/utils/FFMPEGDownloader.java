/*
 * Holds a context and defines the callback that reports whether deploying ffmpeg succeeded,
 * together with a download status code.
 */
package library.video.utils;

import android.content.Context;

public class FFMPEGDownloader {

    private Context mContext;

    public FFMPEGDownloader(Context context) {
        mContext = context;
    }

    public interface OnFinishDeployFFMPEGListener {
        void onFinishDeploy(boolean success , int downloadStatus);
    }

    public void dowmnloadFFMPEG(final OnFinishDeployFFMPEGListener listener) {
    }

}
