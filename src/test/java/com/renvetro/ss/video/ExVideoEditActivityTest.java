package com.renvetro.ss.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;

import library.video.view.HSVideoView;

/**
 * The video editor the chat opens on a picked clip (VideoManager.createIntentForVideoEdit): a
 * span of the clip is cut out with the range bar, then the code's own check of the OS version
 * stops before compressing on this device (API 35) and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ExVideoEditActivityTest {

    private static final int REQUEST_VIDEO_PICK = 2;

    private Application app;
    private ExVideoEditActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** A 6 s clip (15 fps, a key frame each second, with sound), made by the machine's ffmpeg. */
    private File clip() throws Exception {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=6:size=160x120:rate=15",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=6",
                "-c:v", "libx264", "-g", "15", "-c:a", "aac", "-shortest", clip.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, ffmpeg.waitFor());
        return clip;
    }

    private void open(File file) throws Exception {
        open(file, 6000);
    }

    private void open(File file, int duration) throws Exception {
        Intent intent = new VideoManager(app).createIntentForVideoEdit(Uri.fromFile(file), REQUEST_VIDEO_PICK);
        activity = Robolectric.buildActivity(ExVideoEditActivity.class, intent).setup().get();
        // the device's player reads the 6 s clip and tells the editor it is prepared
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(file.getPath());
        player.prepare();
        HSVideoView video = activity.findViewById(R.id.videoView);
        shadowOf(video).setDuration(duration);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String shownMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aSpanOfTheClipIsCutOutThenThisOsVersionIsRefused() throws Exception {
        open(clip());
        RangeBar range = activity.findViewById(R.id.videoRangeBar);
        // 100 ticks over 6 s: 1.2 s to 3.6 s, one thumb at a time as a finger moves them
        range.setThumbIndices(20, 99);
        range.setThumbIndices(20, 60);
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.videoLowerLimitText)).getText().toString());
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.videoUpperLimitText)).getText().toString());

        activity.findViewById(R.id.videoTrimmingButton).performClick();
        confirm();
        // FFmpeg is not here yet: the download is offered first
        assertEquals(activity.getString(R.string.video_download_ffmpeg), shownMessage());
        confirm();

        File cropped = new File(activity.getFilesDir(), "VID_CROPPED.mp4");
        assertTrue(cropped.exists());
        Movie movie = MovieCreator.build(cropped.getPath());
        double seconds = (double) movie.getTracks().get(0).getDuration() / movie.getTracks().get(0).getTrackMetaData().getTimescale();
        // the cut starts at the key frame at 1 s and ends at 3.6 s
        assertEquals(2.6, seconds, 0.15);
        assertEquals(activity.getString(R.string.video_err_not_supported_os_version), shownMessage());
    }

    @Test
    public void aThumbPastTheFirstHourShowsTheHour() throws Exception {
        // the player reports a two-hour recording: 100 ticks of 72 s
        open(clip(), 2 * 60 * 60 * 1000);
        ((RangeBar) activity.findViewById(R.id.videoRangeBar)).setThumbIndices(0, 60);
        assertEquals("01:12:00", ((TextView) activity.findViewById(R.id.videoUpperLimitText)).getText().toString());
    }

    @Test
    public void aFileThatIsNoMp4IsNotCut() throws Exception {
        File bogus = new File(app.getCacheDir(), "note.mp4");
        try (FileWriter out = new FileWriter(bogus)) {
            out.write("no video in here");
        }
        open(bogus);
        ((RangeBar) activity.findViewById(R.id.videoRangeBar)).setThumbIndices(20, 60);
        activity.findViewById(R.id.videoTrimmingButton).performClick();
        confirm();
        confirm();

        assertFalse(new File(activity.getFilesDir(), "VID_CROPPED.mp4").exists());
        // on API 29 and later the code shows its OS version message in place of the format one
        assertEquals(activity.getString(R.string.video_err_not_supported_os_version), shownMessage());
    }
}
