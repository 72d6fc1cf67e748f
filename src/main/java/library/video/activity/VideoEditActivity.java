/*
 * Lets the user choose a part of a video with a range bar and preview it in a player that loops
 * inside that part. It then trims and compresses the chosen part and returns the file path to the
 * caller. Once the player is prepared, onPrepared uses the duration to set the tick scale, seek
 * bar, time labels and buttons. Moving a thumb updates the labels and the playback position, and
 * the seek bar jumps back to the range start when playback passes its end. The trimming button
 * leads through confirm dialogs to trimVideo or compressVideo, which write into the app files
 * directory and may first download FFmpeg. Success ends in finishEditing with RESULT_OK and the
 * path, failures show dialogs posted through the main-thread handler, and the cancel button
 * returns RESULT_CANCELED.
 */
package library.video.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.edmodo.rangebar.RangeBar;

import java.io.File;
import java.util.HashMap;

import library.video.R;
import library.video.utils.DownloadFFMPEGTask;
import library.video.utils.FFMPEGDownloader;
import library.video.utils.UnsupportedFormatException;
import library.video.utils.VideoConstants;
import library.video.utils.VideoTranscoder;
import library.video.utils.VideoTrimmer;
import library.video.view.HSVideoView;

/**
 * Clicks on the cancel and trimming buttons come to onClick here; the play button has its own
 * listener.
 */
public class VideoEditActivity extends Activity implements View.OnClickListener {

    /**
     * Keys into currentThumbIndices, which remembers the last thumb positions so the range bar
     * listener can tell which thumb moved.
     */
    private static final String KEY_LEFT_THUMB_INDEX = "left_thumb_index";
    private static final String KEY_RIGHT_THUMB_INDEX = "right_thumb_index";

    /**
     * Milliseconds between seek bar refreshes while the video plays.
     */
    private static final int SEEK_BAR_UPDATE_INTERVAL = 500;
    /**
     * Number of range bar ticks, chosen from the duration in setupRangeBar. It is static so the
     * static nested VideoEditorUtils can read it in convertIndexToPosition, and it holds the value
     * set by the most recently prepared video.
     */
    private static int TICK_COUNT;

    /**
     * Video to edit, taken from the launching intent's data.
     */
    private Uri videoUri;
    /**
     * Request code passed by the caller as an extra, 0 when absent. It chooses how RequestCodeUtil
     * resolves the path and which cancel texts it shows, and it is sent back on cancel.
     */
    private int requestCode;

    private HSVideoView mVideoView;
    private RangeBar mRangeBar;
    private RangeBar mRangeIndicator;
    private SeekBar mSeekBar;
    protected TextView mLowerLimitText;
    protected TextView mUpperLimitText;
    private Button mCancelButton;
    private Button mTrimmingButton;
    private ImageButton mPlayButton;

    private RequestCodeUtil codeUtils;
    /**
     * Stays null until onPrepared because it needs the duration; all its callers run from
     * listeners or dialogs set up there or later.
     */
    private VideoEditorUtils videoUtils;
    /**
     * Last seen left and right thumb indices, seeded with 0 and overwritten in setupRangeBar with
     * the bar's real indices.
     */
    private HashMap<String, Integer> currentThumbIndices = new HashMap<String, Integer>() {
        {
            put(KEY_LEFT_THUMB_INDEX, 0);
            put(KEY_RIGHT_THUMB_INDEX, 0);
        }
    };

    private FFMPEGDownloader mFFMPEGDownloader;
    /**
     * Processing dialog shown while trimming or compressing; createProgressDialog creates it once
     * and reuses it.
     */
    protected ProgressDialog mProgressDialog;
    /**
     * Dialog for FFmpeg download progress, updated by the receiver while it is non-null and set
     * back to null by hideDownloadProgressDialog.
     */
    protected ProgressDialog mDownloadProgressDialog;

    /**
     * Registered in onResume and unregistered in onPause, so progress updates arrive only while
     * the activity is in the foreground.
     */
    private BroadcastReceiver mDownloadFFMPEGReceiver = new DownloadFFMPEGReceiver();

    /**
     * Receives local broadcasts with action ACTION_FFMPEG_DOWNLOAD_UPDATED and copies their
     * progress extra into the download dialog.
     */
    private class DownloadFFMPEGReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra sets the progress to 0.
            int progress = intent.getIntExtra("INTENT_KEY_PROGRESS", 0);
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.setProgress(progress);
            }
        }
    }

    /**
     * Created during activity construction, so it is bound to the main looper. The finish and
     * dialog methods post to it, which keeps their UI work on the main thread even when
     * transcoding callbacks call them. Any message it receives, such as the one
     * finishEditingWithError sends, resets the range bar to the full range.
     */
    protected Handler mViewAcionHandl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Indices run from 0 to TICK_COUNT - 1, so this selects every tick.
            mRangeBar.setThumbIndices(0, TICK_COUNT - 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        // Colouring the status bar needs API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        videoUri = getIntent().getData();
        requestCode = getIntent().getIntExtra("extra_key_request_code", 0);
        // Must exist before setupView, because setupVideoView asks it for the file path.
        codeUtils = new RequestCodeUtil(this, requestCode);

        mFFMPEGDownloader = new FFMPEGDownloader(getApplicationContext());

        setupView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_FFMPEG_DOWNLOAD_UPDATED");
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .registerReceiver(mDownloadFFMPEGReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .unregisterReceiver(mDownloadFFMPEGReceiver);
    }

    /**
     * Styles the two range bars. The upper one is transparent apart from its thumbs and takes the
     * user's drags. The lower indicator shows the selected span as a coloured line and only
     * mirrors the upper one.
     */
    private void setupView() {
        mVideoView = findViewById(R.id.videoView);
        mRangeBar = findViewById(R.id.videoRangeBar);
        mRangeBar.setTickHeight(0);
        mRangeBar.setBarColor(Color.TRANSPARENT);
        mRangeBar.setConnectingLineColor(Color.TRANSPARENT);
        mRangeBar.setThumbImageNormal(R.drawable.video_range_bar_thumb);
        mRangeBar.setThumbImagePressed(R.drawable.video_range_bar_thumb);

        mRangeIndicator = findViewById(R.id.videoRangeIndicator);
        mRangeIndicator.setTickHeight(0);
        mRangeIndicator.setConnectingLineColor(0x33B5E5);
        mRangeIndicator.setThumbImageNormal(R.drawable.video_indicator_bar_thumb);
        mRangeIndicator.setThumbImagePressed(R.drawable.video_indicator_bar_thumb);

        mSeekBar = findViewById(R.id.videoSeekBar);

        mLowerLimitText = findViewById(R.id.videoLowerLimitText);
        mUpperLimitText = findViewById(R.id.videoUpperLimitText);

        // The range bar, seek bar and labels are configured later, once the video is prepared.
        setupVideoView();
    }

    /**
     * Loads the video and wires up the player listeners; most of the setup waits for onPrepared
     * because it needs the duration.
     */
    private void setupVideoView() {
        mVideoView.setVideoURI(videoUri);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Order matters: setupRangeBar sets TICK_COUNT before setupTimeLabel converts
                // indices to positions, and setupButton creates mPlayButton before start triggers
                // onStartPlaying, which uses it.
                videoUtils = new VideoEditorUtils(mp.getDuration());
                setupRangeBar();
                setupSeekBar();
                setupTimeLabel();
                setupButton();

                mVideoView.seekTo(1);
                mVideoView.start();
            }
        });

        mVideoView.setOnPlayerStateChangeListener(new HSVideoView.OnPlayerStateChangeListener() {
            @Override
            public void onStartPlaying() {
                // Hides the play button and restarts the periodic seek bar refresh, which stops
                // rescheduling itself once playback stops.
                mPlayButton.setVisibility(View.INVISIBLE);
                mSeekBar.postDelayed(updateSeekBar, SEEK_BAR_UPDATE_INTERVAL);
            }

            @Override
            public void onPause() {
                // Shows the play button again and redraws the seek bar one second later.
                mPlayButton.setVisibility(View.VISIBLE);
                mSeekBar.postInvalidateDelayed(1000);
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                HSVideoView vv = (HSVideoView) v;
                // A tap on the video only pauses it, and the play button resumes it. Returning
                // false leaves the event to other handlers.
                if (vv.isPlaying()) {
                    vv.pause();
                }
                return false;
            }
        });

        // When no file path can be resolved, the unsupported-format dialog is shown and the
        // activity stays open.
        if (TextUtils.isEmpty(codeUtils.getRealPathFromURI(videoUri))) {
            finishEditingWithUnsupportedException();
        }
    }

    /**
     * Picks the tick count from the duration: under 1 s gives 10 ticks, under 5 s gives 50,
     * otherwise 100. For a 30,000 ms video with 100 ticks, each tick is 300 ms.
     */
    private void setupRangeBar() {
        int duration = mVideoView.getDuration();
        if (duration < 1000) {
            TICK_COUNT = 10;
        } else if (duration < 5000) {
            TICK_COUNT = 50;
        } else {
            TICK_COUNT = 100;
        }
        mRangeBar.setTickCount(TICK_COUNT);
        mRangeIndicator.setTickCount(TICK_COUNT);

        // Records the bar's starting indices so the first change callback compares against real
        // values.
        currentThumbIndices.put(KEY_LEFT_THUMB_INDEX, mRangeBar.getLeftIndex());
        currentThumbIndices.put(KEY_RIGHT_THUMB_INDEX, mRangeBar.getRightIndex());

        mRangeBar.setOnRangeBarChangeListener(rangeBarChangeListener);
        mRangeBar.setOnTouchListener(rangeBarOnTouchListener);
        mRangeIndicator.setOnTouchListener(rangeIndicatorOnTouchListener);
    }

    private void setupSeekBar() {
        // The seek bar works in milliseconds, so its maximum is the duration and its progress
        // compares directly with positions from convertIndexToPosition.
        mSeekBar.setMax(mVideoView.getDuration());
        mSeekBar.postDelayed(updateSeekBar, SEEK_BAR_UPDATE_INTERVAL);
        mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    /**
     * Labels show mm:ss, or HH:mm:ss from one hour on. On API 17 and lower, trimVideo reuses these
     * label texts as the trim bounds.
     */
    private void setupTimeLabel() {
        int leftPosition = videoUtils.convertIndexToPosition(mRangeBar.getLeftIndex());
        int rightPosition = videoUtils.convertIndexToPosition(mRangeBar.getRightIndex());

        setLowerLimitText(leftPosition);
        setUpperLimitText(rightPosition);
    }

    private void setLowerLimitText(int millSecond) {
        mLowerLimitText.setText(VideoEditorUtils.convertPositionToTimeString(millSecond));
    }

    private void setUpperLimitText(int millSecond) {
        mUpperLimitText.setText(VideoEditorUtils.convertPositionToTimeString(millSecond));
    }

    /**
     * Called from onPrepared, so the buttons get their listeners only once the video is ready. The
     * cancel text depends on the request code.
     */
    private void setupButton() {
        // cancel button
        mCancelButton = findViewById(R.id.videoCancelButton);
        mCancelButton.setOnClickListener(this);
        mCancelButton.setText(codeUtils.getCancelButtonText());

        // trimming button
        mTrimmingButton = findViewById(R.id.videoTrimmingButton);
        mTrimmingButton.setOnClickListener(this);

        // play button
        mPlayButton = findViewById(R.id.videoPlayButton);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoView.start();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Pauses playback before either action. Before trimming it checks the file path again,
        // because without a path neither trimVideo nor compressVideo has input.
        mVideoView.pause();
        int id = view.getId();
        if (id == R.id.videoCancelButton) {
            onCancelClick();
        } else if (id == R.id.videoTrimmingButton) {
            if (TextUtils.isEmpty(codeUtils.getRealPathFromURI(videoUri))) {
                finishEditingWithUnsupportedException();
                return;
            }
            onTrimmingClick();
        }
    }

    /**
     * Asks for confirmation. On OK it returns RESULT_CANCELED with the request code under the same
     * extra key it arrived in, then finishes.
     */
    private void onCancelClick() {
        new AlertDialog.Builder(this)
                .setMessage(codeUtils.getCancelDialogMessage())
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.putExtra("extra_key_request_code", requestCode);
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * First of up to three dialogs: confirm sending, then confirm an FFmpeg download if none
     * exists, then prepareToEdit runs.
     */
    private void onTrimmingClick() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.video_confirm))
                .setMessage(getString(R.string.video_confirmToSendMessage))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmFFMPEGDownload();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * Skips the download prompt when FFmpeg is already present. Saying yes does not download here;
     * it only goes on to prepareToEdit, and trimVideo or compressVideo download FFmpeg if it is
     * still missing.
     */
    private void confirmFFMPEGDownload() {
        boolean existFFMPEG = DownloadFFMPEGTask.existFFMPEG(getApplicationContext());
        if (existFFMPEG) {
            prepareToEdit();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.video_confirm))
                    .setMessage(getString(R.string.video_download_ffmpeg))
                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            prepareToEdit();
                        }
                    })
                    .setNegativeButton(getString(android.R.string.no), null)
                    .create()
                    .show();
        }
    }

    /**
     * Turns the thumb indices into milliseconds and picks the operation. Ranges longer than 91,000
     * ms are rejected with a dialog. If both thumbs are within 5 ticks of the ends, the whole file
     * is compressed without trimming; otherwise the range is trimmed first.
     */
    private void prepareToEdit() {
        int leftIndex = mRangeBar.getLeftIndex();
        int rightIndex = mRangeBar.getRightIndex();
        int lowerLimitMillis = videoUtils.convertIndexToPosition(leftIndex);
        int upperLimitMillis = videoUtils.convertIndexToPosition(rightIndex);

        // Example with a 120,000 ms video and 100 ticks: left 10 and right 90 give 12,000 to
        // 108,000 ms, which is 96,000 ms long and is rejected. The length test comes first, so
        // even a full selection of that video (0 to 99, 118,800 ms) is rejected.
        int trimRangeMillis = upperLimitMillis - lowerLimitMillis;
        if (trimRangeMillis <= 91000) {
            String videoPath = codeUtils.getRealPathFromURI(videoUri);
            // With 100 ticks this means a left index of 0 to 4 and a right index of 96 to 99.
            if (leftIndex < 5 && rightIndex > TICK_COUNT - 5) {
                compressVideo(videoPath);
            } else {
                trimVideo(videoPath, lowerLimitMillis, upperLimitMillis);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.video_error))
                    .setMessage(getString(R.string.video_promptToTrimmingMessage))
                    .setNegativeButton(getString(android.R.string.cancel), null)
                    .create()
                    .show();
        }
    }

    /**
     * Writes the chosen range to VID_CROPPED.mp4 in the app files directory, deleting any earlier
     * copy, then passes the result to compressVideo. On API 17 and lower it uses VideoTranscoder
     * with the label texts as bounds, so the precision is whole seconds. Newer versions use
     * VideoTrimmer with the millisecond bounds.
     */
    protected void trimVideo(String videoPath, int startMillis, int endMillis) {
        final File croppedVideo = new File(getFilesDir(), "VID_CROPPED.mp4");
        if (croppedVideo.exists()) {
            croppedVideo.delete();
        }

        // This branch checks the format up front. The newer branch relies on the exception from
        // VideoTrimmer and on the check in compressVideo.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            if (isUnsupportedFormat(videoPath)) {
                finishEditingWithUnsupportedException();
                return;
            }

            final VideoTranscoder transcoder = new VideoTranscoder(
                    getApplicationContext(),
                    videoPath,
                    croppedVideo.getPath()
            );

            FFMPEGDownloader ffmpegDownloader = getFFMPEGDownloader();
            boolean existFFMPEG = DownloadFFMPEGTask.existFFMPEG(getApplicationContext());
            // FFmpeg can still be missing here if the user accepted the download prompt. It is
            // fetched first, and trimming starts only after a successful deploy.
            if (!existFFMPEG) {
                createProgressDialogWithRate();

                ffmpegDownloader.dowmnloadFFMPEG(new FFMPEGDownloader.OnFinishDeployFFMPEGListener() {
                    @Override
                    public void onFinishDeploy(boolean wasSuccessful, int errorCode) {
                        if (wasSuccessful) {
                            transcoder.trimming(
                                    mLowerLimitText.getText().toString(),
                                    mUpperLimitText.getText().toString(),
                                    new VideoTranscoder.OnFinishTrimmingListener() {
                                        @Override
                                        public void onFinishTrimming(boolean wasSuccessful, String output) {
                                            if (wasSuccessful) {
                                                compressVideo(output);
                                            } else {
                                                finishEditingWithError();
                                            }
                                        }
                                    }
                            );
                        } else {
                            // A failed download shows the message for errorCode.
                            finishDownloadError(errorCode);
                        }
                    }
                });
            } else {
                createProgressDialog();
                transcoder.trimming(
                        mLowerLimitText.getText().toString(),
                        mUpperLimitText.getText().toString(),
                        new VideoTranscoder.OnFinishTrimmingListener() {
                            @Override
                            public void onFinishTrimming(boolean wasSuccessful, String output) {
                                if (wasSuccessful) {
                                    compressVideo(output);
                                } else {
                                    finishEditingWithError();
                                }
                            }
                        }
                );
            }
        } else {
            // An UnsupportedFormatException thrown by VideoTrimmer leads to the unsupported
            // dialog. Failures reported through the callback go to finishEditingWithError.
            try {
                VideoTrimmer.trimVideo(
                        videoPath,
                        croppedVideo.getPath(),
                        startMillis,
                        endMillis,
                        new VideoTrimmer.OnFinishTrimmingCallback() {
                            @Override
                            public void onFinishTrimming(boolean wasSuccessful, String output) {
                                if (wasSuccessful) {
                                    compressVideo(output);
                                } else {
                                    finishEditingWithError();
                                }
                            }
                        }
                );
            } catch (UnsupportedFormatException e) {
                finishEditingWithUnsupportedException();
            }
        }
    }

    /**
     * Transcodes the given file into VID_COMPRESSED.mp4 in the app files directory and, on
     * success, hands it to finishEditing. Input with more than two tracks or unreadable metadata
     * is refused, and from API 29 the operation is refused altogether.
     */
    protected void compressVideo(String videoPath) {
        if (isUnsupportedFormat(videoPath)) {
            finishEditingWithUnsupportedException();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            finishEditingWithCantExecAndroid10();
            return;
        }

        final FFMPEGDownloader mFFMPEGDownloader = getFFMPEGDownloader();

        // Transcoding starts only after the media scanner has processed the input file. The
        // dialogs and finish calls inside are posted through the main handler.
        MediaScannerConnection.scanFile(this, new String[]{videoPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                // Earlier output is deleted, so the existence check in finishEditing applies only
                // to this run's file.
                final File compressedVideo = new File(getFilesDir(), "VID_COMPRESSED.mp4");
                if (compressedVideo.exists()) {
                    compressedVideo.delete();
                }

                final VideoTranscoder transcoder = new VideoTranscoder(
                        getApplicationContext(),
                        videoPath,
                        compressedVideo.getPath()
                );

                boolean existFFMPEG = DownloadFFMPEGTask.existFFMPEG(getApplicationContext());
                // Uses the same download-then-run pattern as trimVideo. An
                // UnsupportedFormatException from start is caught in both branches.
                if (!existFFMPEG) {
                    createProgressDialogWithRate();

                    mFFMPEGDownloader.dowmnloadFFMPEG(new FFMPEGDownloader.OnFinishDeployFFMPEGListener() {
                        @Override
                        public void onFinishDeploy(boolean wasSuccessful, int errorCode) {
                            try {
                                if (wasSuccessful) {
                                    transcoder.start(new VideoTranscoder.OnFinishCompressingListener() {
                                        @Override
                                        public void onFinishCompress(boolean wasSuccessful, String output) {
                                            if (wasSuccessful) {
                                                finishEditing(output);
                                            } else {
                                                finishEditingWithError();
                                            }
                                        }
                                    });
                                } else {
                                    finishDownloadError(errorCode);
                                }
                            } catch (UnsupportedFormatException e) {
                                finishEditingWithUnsupportedException();
                            }
                        }
                    });
                } else {
                    createProgressDialog();
                    try {
                        transcoder.start(new VideoTranscoder.OnFinishCompressingListener() {
                            @Override
                            public void onFinishCompress(boolean wasSuccessful, String output) {
                                if (wasSuccessful) {
                                    finishEditing(output);
                                } else {
                                    finishEditingWithError();
                                }
                            }
                        });
                    } catch (UnsupportedFormatException e) {
                        finishEditingWithUnsupportedException();
                    }
                }
            }
        });
    }

    /**
     * From API 29 the OS-version message replaces the format message. Any progress dialog is
     * dismissed before the dialog is shown on the main thread.
     */
    protected void finishEditingWithUnsupportedException() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            finishEditingWithCantExecAndroid10();
            return;
        }

        mViewAcionHandl.post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                new AlertDialog.Builder(VideoEditActivity.this)
                        .setTitle(getString(R.string.video_error))
                        .setMessage(getString(R.string.video_error_unsupported))
                        .setNegativeButton(getString(android.R.string.cancel), null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Shown wherever editing can't run on API 29 or newer.
     */
    protected void finishEditingWithCantExecAndroid10() {
        mViewAcionHandl.post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                new AlertDialog.Builder(VideoEditActivity.this)
                        .setTitle(getString(R.string.video_error))
                        .setMessage(getString(R.string.video_err_not_supported_os_version))
                        .setNegativeButton(getString(android.R.string.cancel), null)
                        .create()
                        .show();
            }
        });
    }

    protected void finishEditingWithError() {
        mViewAcionHandl.post(new Runnable() {
            @Override
            public void run() {
                // Besides showing the error dialog, this empty message makes the handler reset the
                // range bar to the full video.
                mViewAcionHandl.sendEmptyMessage(0);
                hideProgressDialog();
                new AlertDialog.Builder(VideoEditActivity.this)
                        .setTitle(getString(R.string.video_error))
                        .setMessage(getString(R.string.video_failedToEditMessage))
                        .setNegativeButton(getString(android.R.string.cancel), null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Hides the progress dialog at once. Then, on the main thread, it scans the output and sets
     * RESULT_OK with the path only in the scan callback. A missing output file is reported as
     * unsupported.
     */
    protected void finishEditing(final String videoPath) {
        hideProgressDialog();
        mViewAcionHandl.post(new Runnable() {
            @Override
            public void run() {
                File editedVideo = new File(videoPath);
                if (editedVideo.exists()) {
                    MediaScannerConnection.scanFile(
                            VideoEditActivity.this,
                            new String[]{videoPath},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Intent intent = new Intent();
                                    intent.putExtra("extra_key_edited_video_path_extra", videoPath);

                                    VideoEditActivity.this.setResult(RESULT_OK, intent);
                                    VideoEditActivity.this.finish();
                                }
                            });
                } else {
                    finishEditingWithUnsupportedException();
                }
            }
        });
    }

    /**
     * Dismisses only the download dialog and leaves the processing dialog as it is. The message
     * comes from getDownloadErrorMessage.
     */
    protected void finishDownloadError(int errorCode) {
        hideDownloadProgressDialog();
        String errorString = getDownloadErrorMessage(errorCode);
        mViewAcionHandl.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(VideoEditActivity.this)
                        .setTitle(getString(R.string.video_error))
                        .setMessage(errorString)
                        .setNegativeButton(getString(android.R.string.cancel), null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Moves the seek bar and the player together. Setting the progress this way reaches
     * seekBarChangeListener with fromUser false.
     */
    private void syncVideoProgress(int position) {
        mSeekBar.setProgress(position);
        mVideoView.seekTo(position);
    }

    /**
     * Updates the time labels, the video position and the indicator when a thumb moves.
     */
    private RangeBar.OnRangeBarChangeListener rangeBarChangeListener = new RangeBar.OnRangeBarChangeListener() {
        @Override
        public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
            // Handles one thumb per callback, the left one first. If both moved at once, only the
            // left is handled here and the stored right index keeps its old value.
            if (leftThumbIndex != currentThumbIndices.get(KEY_LEFT_THUMB_INDEX)) {
                // Example: a 30,000 ms video with 100 ticks and left index 25 gives 7,500 ms,
                // which is shown as 00:07 and becomes the playback position.
                int currentMillSecond = videoUtils.convertIndexToPosition(mRangeBar.getLeftIndex());
                setLowerLimitText(currentMillSecond);
                syncVideoProgress(currentMillSecond);
                currentThumbIndices.put(KEY_LEFT_THUMB_INDEX, leftThumbIndex);
            } else if (rightThumbIndex != currentThumbIndices.get(KEY_RIGHT_THUMB_INDEX)) {
                int currentMillSecond = videoUtils.convertIndexToPosition(mRangeBar.getRightIndex());
                setUpperLimitText(currentMillSecond);
                syncVideoProgress(currentMillSecond);
                currentThumbIndices.put(KEY_RIGHT_THUMB_INDEX, rightThumbIndex);
            }

            try {
                // Mirrors the selection on the indicator bar. An IllegalArgumentException from it
                // is printed and ignored.
                mRangeIndicator.setThumbIndices(leftThumbIndex, rightThumbIndex);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps the playback position inside the selected range.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Both bounds are recomputed on every change, so they follow the current thumb
            // positions.
            int leftIndexPosition = videoUtils.convertIndexToPosition(mRangeBar.getLeftIndex());
            int rightIndexPosition = videoUtils.convertIndexToPosition(mRangeBar.getRightIndex());

            // A user drag outside the range is clamped. With bounds of 7,500 and 22,500 ms,
            // dragging to 3,000 seeks to 7,500 and dragging to 25,000 seeks to 22,500.
            if (b) {
                if (i < leftIndexPosition) {
                    syncVideoProgress(leftIndexPosition);
                } else if (i > rightIndexPosition) {
                    syncVideoProgress(rightIndexPosition);
                } else {
                    mVideoView.seekTo(i);
                }
            } else {
                // Playback passed the end of the range: jump back to its start
                if (i > rightIndexPosition) {
                    // Progress set by updateSeekBar arrives with fromUser false, and this jump is
                    // what makes playback loop inside the range.
                    syncVideoProgress(leftIndexPosition);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Pauses playback while a range bar thumb is being dragged.
     */
    private View.OnTouchListener rangeBarOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Playback resumes on release or cancel. Returning false lets the RangeBar still
            // receive the event and move its thumbs.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mVideoView.pause();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mVideoView.start();
                    break;
            }
            return false;
        }
    };

    private View.OnTouchListener rangeIndicatorOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consuming every touch keeps the indicator from being dragged; it changes only
            // through setThumbIndices in the range bar listener.
            return true;
        }
    };

    /**
     * Copies the player position to the seek bar and reschedules itself every 500 ms only while
     * the video plays. onStartPlaying and setupSeekBar start the cycle again.
     */
    private Runnable updateSeekBar = new Runnable() {
        @Override
        public void run() {
            mSeekBar.setProgress(mVideoView.getCurrentPosition());
            if (mVideoView.isPlaying()) {
                mSeekBar.postDelayed(updateSeekBar, SEEK_BAR_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * Dismisses any download dialog, then shows the processing dialog on the main thread, creating
     * it on first use and reusing it afterwards. Neither back nor an outside touch can cancel it.
     */
    protected void createProgressDialog() {
        hideDownloadProgressDialog();
        mViewAcionHandl.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(VideoEditActivity.this);
                    mProgressDialog.setMessage(getString(R.string.video_processingMessage));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                }
                mProgressDialog.show();
            }
        });
    }

    /**
     * Called just before an FFmpeg download starts in trimVideo and compressVideo; its body is
     * empty in this class.
     */
    protected void createProgressDialogWithRate() {

    }

    /**
     * Dismisses both dialogs but keeps the references, so createProgressDialog shows the same
     * processing dialog again.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
        }
    }

    /**
     * Clearing the reference makes DownloadFFMPEGReceiver ignore later progress broadcasts.
     */
    private void hideDownloadProgressDialog() {
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
            mDownloadProgressDialog = null;
        }
    }

    /**
     * Converts range bar ticks to milliseconds using the prepared video's duration.
     */
    private static class VideoEditorUtils {
        private int videoDuration = 0;

        public VideoEditorUtils(int duration) {
            videoDuration = duration;
        }

        /**
         * Converts a range bar tick index to a video position.
         * @param currentIndex tick index
         * @return position in milliseconds
         */
        public int convertIndexToPosition(int currentIndex) {
            // The right thumb's highest index is TICK_COUNT - 1, so the upper bound stops one tick
            // short of the end: index 99 of 100 ticks on a 30,000 ms video gives 29,700 ms.
            return (int) (videoDuration * ((double) currentIndex / TICK_COUNT));
        }

        /**
         * Formats a position as mm:ss, or as HH:mm:ss from one hour on.
         * @param millSecond position in milliseconds
         * @return formatted time
         */
        public static String convertPositionToTimeString(int millSecond) {
            // The threshold is one hour, 3,600,000 ms. Below it, 125,000 ms gives "02:05". At or
            // above it, 3,725,000 ms gives "01:02:05". Hours are taken modulo 24.
            if (millSecond < 60 * 60 * 1000) {
                long second = (millSecond / 1000) % 60;
                long minute = (millSecond / (1000 * 60)) % 60;
                return String.format("%02d:%02d", minute, second);
            } else {
                long second = (millSecond / 1000) % 60;
                long minute = (millSecond / (1000 * 60)) % 60;
                long hour = (millSecond / (1000 * 60 * 60)) % 24;
                return String.format("%02d:%02d:%02d", hour, minute, second);
            }
        }
    }

    /**
     * Resolves file paths and cancel texts depending on the request code the activity was started with.
     */
    private static class RequestCodeUtil {

        private int requestCode = 0;
        private Context context;

        public RequestCodeUtil(Context context, int requestCode) {
            // Keeps the application context rather than the activity for queries and strings.
            this.context = context.getApplicationContext();
            this.requestCode = requestCode;
        }

        /**
         * Resolves the file path of the given video uri.
         *
         * @param uri video uri
         * @return file path, or null if it can't be resolved
         */
        public String getRealPathFromURI(Uri uri) {
            // A file uri already carries the path.
            if (uri.getScheme().equals("file")) {
                return uri.getPath();
            }
            try {
                // For capture and plain pick results, the uri itself is queried for its data
                // column.
                if (requestCode == VideoConstants.REQUEST_VIDEO_CAPTURE || requestCode == VideoConstants.REQUEST_VIDEO_PICK) {
                    return getDataColumn(uri, null, null);
                } else if (requestCode == VideoConstants.REQUEST_VIDEO_PICK_KITKAT) {
                    // Document uri: look the video up in the media store by its id
                    String documentId = DocumentsContract.getDocumentId(uri);
                    // Example: a document id video:42 splits into video and 42, and the last part
                    // is looked up as the _ID in the external video table.
                    String[] split = documentId.split(":");
                    int maxIndex = split.length - 1;
                    String type = split[0];
                    return maxIndex >= 0
                            ? getDataColumn(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + "=?", new String[]{split[maxIndex]})
                            : "";
                }
            } catch (Throwable e) {
                throw e;
            }

            // Any other request code gives null, which callers treat like an empty path through
            // TextUtils.isEmpty.
            return null;
        }

        /**
         * Reads the data column of the first matching row and closes the cursor in every case. It
         * returns null when the query yields no cursor or no row.
         */
        private String getDataColumn(Uri contentUri, String selection, String[] selectionArgs) {
            Cursor cursor = null;
            String column = MediaStore.Video.Media.DATA;
            String[] projection = {column};

            try {
                cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(column);
                    return cursor.getString(index);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }

        /**
         * @return message of the cancel confirmation dialog
         */
        public String getCancelDialogMessage() {
            // Capture gets the return-to-camera message, both pick codes get the return-to-chat
            // message, and other codes get an empty message.
            if (requestCode == VideoConstants.REQUEST_VIDEO_CAPTURE) {
                return context.getString(R.string.video_returnToCameraMessage);
            }
            if (requestCode == VideoConstants.REQUEST_VIDEO_PICK || requestCode == VideoConstants.REQUEST_VIDEO_PICK_KITKAT) {
                return context.getString(R.string.video_returnToChatMessage);
            }
            return "";
        }

        /**
         * @return text of the cancel button
         */
        public String getCancelButtonText() {
            // Capture shows the retake text, both pick codes show the platform cancel text, and
            // other codes get an empty string.
            if (requestCode == VideoConstants.REQUEST_VIDEO_CAPTURE) {
                return context.getString(R.string.video_retake);
            }
            if (requestCode == VideoConstants.REQUEST_VIDEO_PICK || requestCode == VideoConstants.REQUEST_VIDEO_PICK_KITKAT) {
                return context.getString(android.R.string.cancel);
            }
            return "";
        }
    }

    /**
     * Reports a file as unsupported when it has more than two tracks, so a file with one video and
     * one audio track passes. Any failure, such as an unreadable source or a missing track count,
     * also counts as unsupported, because the method then falls through to true.
     */
    protected boolean isUnsupportedFormat(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(path);
            retriever.setDataSource(getApplicationContext(), uri);
            String numTracks = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
            int f = Integer.valueOf(numTracks);
            if (f > 2) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {

        } finally {
            try {
                // Errors from release are ignored, so they can't replace the result computed
                // above.
                retriever.release();
            } catch (Exception e) {

            }
        }
        return true;
    }

    /**
     * Returns a new downloader bound to the application context on each call.
     */
    protected FFMPEGDownloader getFFMPEGDownloader() {
        return new FFMPEGDownloader(getApplicationContext());
    }

    /**
     * Message for the download error dialog; in this class it ignores errorCode and returns an
     * empty string.
     */
    protected String getDownloadErrorMessage(int errorCode) {
        return "";
    }
}
