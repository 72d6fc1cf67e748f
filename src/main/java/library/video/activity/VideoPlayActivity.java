/*
 * Plays a video from a local path straight away. Otherwise it downloads the video on a background
 * AsyncTask into the cache, with a progress bar shown, and then plays it. mCacheFile holds the
 * file once it exists, and both menu actions work from it: copying to the public Movies directory
 * with a media scan, or sharing through a content URI.
 */
package library.video.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.Api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import library.video.R;
import library.video.utils.Utils;
import library.video.utils.VideoConstants;
import library.video.view.HSVideoView;

/**
 * Plays a video: a local file (EXTRA_KEY_LOCAL_PATH), or one that is first fetched into the cache
 * by posting EXTRA_KEY_POST_BODY to EXTRA_KEY_API_PATH. The menu saves it to the gallery or
 * attaches it to an e-mail.
 */
public class VideoPlayActivity extends Activity {

    protected String mLocalPath;
    protected String mMode;
    protected String mFid;
    /** The file being played */
    protected File mCacheFile;
    protected ProgressBar myProgressBar;

    private HSVideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        myProgressBar = findViewById(R.id.myProgressBar);
        mVideoView = findViewById(R.id.videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);

        Intent intent = getIntent();
        mLocalPath = intent.getStringExtra(VideoConstants.EXTRA_KEY_LOCAL_PATH);
        mMode = intent.getStringExtra(VideoConstants.EXTRA_KEY_MODE);
        mFid = intent.getStringExtra(VideoConstants.EXTRA_KEY_FID);

        // A non-empty local path skips the network entirely.
        if (!TextUtils.isEmpty(mLocalPath)) {
            mCacheFile = new File(mLocalPath);
            play();
        } else {
            myProgressBar.setVisibility(View.VISIBLE);
            // The result comes back in onPostExecute on the main thread.
            new LoadTask(intent.getStringExtra(VideoConstants.EXTRA_KEY_API_PATH),
                    intent.getStringExtra(VideoConstants.EXTRA_KEY_POST_BODY)).execute();
        }
    }

    /**
     * Expects mCacheFile to be set.
     */
    private void play() {
        mVideoView.setVideoURI(Uri.fromFile(mCacheFile));
        mVideoView.start();
    }

    /** Posts the body to the api path and keeps the reply in the cache; null when that fails. */
    private class LoadTask extends AsyncTask<Void, Void, File> {
        private final String mApiPath;
        private final String mPostBody;

        LoadTask(String apiPath, String postBody) {
            mApiPath = apiPath;
            mPostBody = postBody;
        }

        @Override
        protected File doInBackground(Void... params) {
            // Falls back to the internal cache when getExternalCacheDir gives null.
            File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            // The name depends only on mFid, so the same id overwrites the same file. A null id
            // yields "video-null.mp4".
            File file = new File(dir, "video-" + mFid + ".mp4");
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Api.toServer(mApiPath)).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(VideoConstants.DOWNLOAD_CONNECT_TIMEOUT);
                conn.setReadTimeout(VideoConstants.DOWNLOAD_READ_TIMEOUT);
                try (OutputStream out = conn.getOutputStream()) {
                    // A null body is sent as an empty one.
                    out.write((mPostBody == null ? "" : mPostBody).getBytes("UTF-8"));
                }
                // Any status other than 200 counts as failure, and onPostExecute then shows the
                // server error and closes.
                if (conn.getResponseCode() != 200) {
                    return null;
                }
                try (InputStream in = conn.getInputStream()) {
                    copy(in, file);
                }
                // An empty reply is also treated as a failure.
                return file.length() > 0 ? file : null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Disconnects on every path, including errors.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // The progress bar is hidden in both outcomes.
            myProgressBar.setVisibility(View.GONE);
            if (file == null) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_server_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            mCacheFile = file;
            play();
        }
    }

    /**
     * Overwrites the target and copies in chunks of DOWNLOAD_READ_BYTES until end of stream. It
     * leaves the input open for the caller's try-with-resources to close.
     */
    private static void copy(InputStream in, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[VideoConstants.DOWNLOAD_READ_BYTES];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Before a file is ready, both actions are consumed and do nothing.
        if (mCacheFile == null && (id == R.id.action_save_to_gallery || id == R.id.action_attach_on_email)) {
            return true;
        }
        if (id == R.id.action_save_to_gallery) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            // Uses the current time in milliseconds when no id is given. With an id, saving again
            // overwrites the earlier copy.
            File saved = new File(dir, "VID_" + (TextUtils.isEmpty(mFid) ? System.currentTimeMillis() : mFid) + ".mp4");
            try (InputStream in = new FileInputStream(mCacheFile)) {
                // Creates the Movies directory if needed, after the source has opened.
                dir.mkdirs();
                copy(in, saved);
                // The media scan makes the new file appear in gallery apps.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{saved.getPath()},
                        new String[]{"video/mp4"}, null);
                Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSave, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (id == R.id.action_attach_on_email) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("video/mp4");
            // The file goes out as a content URI from Utils, and the read grant lets the receiving
            // app open it.
            send.putExtra(Intent.EXTRA_STREAM, Utils.getUriForFile(this, mCacheFile));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A null chooser title leaves the system's default text.
            startActivity(Intent.createChooser(send, null));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
