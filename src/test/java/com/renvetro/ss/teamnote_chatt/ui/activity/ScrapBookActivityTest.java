/*
 * Writes chat rows straight into the local database, opens the scrapbook for that group and
 * account, and checks which rows it lists and in what order. Only pictures and videos with a
 * thumbnail are listed, newest first. Tapping the video starts the preview screen with that item.
 * A second test points the server property at a closed local port. The preview then shows the
 * player's error dialog and sets no video URI.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.widget.GridView;
import android.widget.VideoView;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapInfo;
import com.renvetro.ss.teamnote_chatt.ui.fragment.ScrapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Date;

/**
 * The scrapbook the chat's menu opens (ChatActivity.doStartScrapBook): the pictures and videos
 * of the talk's messages, newest first, and a tap on a video previews it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapBookActivityTest {

    /**
     * The account id and group stored on every row. They must match the intent's "aid" and "group"
     * extras, or the scrapbook finds no rows.
     */
    private static final long AID = 7;
    private static final String GROUP = "group.team1";

    private static String thumbnail(int color) {
        // An 8 by 8 single-colour PNG, Base64-encoded without line breaks, to be stored as a
        // message's thumbnail extra.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static void message(SQLiteDatabase db, ChatInfo.Body body, String thumb, long time) {
        DbExchange row = new DbExchange();
        row.aid = AID;
        row.guser = GROUP;
        row.user = "user.ann";
        // Each row is saved as a sent, read, non-biz message from the user's own side, at the
        // given time in milliseconds.
        row.type = DbExchange.TYPE_SELF;
        row.body = body.toRawBody();
        ChatInfo.Extra extra = new ChatInfo.Extra();
        extra.setThumb(thumb);
        row.extra = extra.toRawExtra();
        row.send = 1;
        row.read = 1;
        row.biz = false;
        row.datetime = new Date(time);
        row.save(db);
    }

    @Test
    public void theTalksPicturesAndVideosAreListedAndAVideoIsPreviewed() throws Exception {
        SQLiteDatabase db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        message(db, new ChatInfo.TransferBody("f-1", "goal.png", "image/png", 100), thumbnail(Color.RED), 1000);
        message(db, new ChatInfo.PlainBody("see you at the match"), null, 2000);
        // a picture whose thumbnail never came is left out
        message(db, new ChatInfo.TransferBody("f-2", "lost.png", "image/png", 100), "", 3000);
        message(db, new ChatInfo.VideoBody("m-1", "match.mp4", "video/mp4", 5000), thumbnail(Color.BLUE), 4000);

        // the extras the chat hands on (getDrawPainterParams): its group, the account id, not biz
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrapBookActivity.class)
                .putExtra("group", GROUP).putExtra("aid", AID).putExtra("biz", false);
        ScrapBookActivity activity = Robolectric.buildActivity(ScrapBookActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.myGridView);
        // Polls up to 100 times, 20 ms apart (about two seconds), running queued main-looper work
        // until the grid has both items.
        for (int i = 0; i < 100 && grid.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, grid.getAdapter().getCount());
        // The video, at time 4000, comes before the picture at 1000.
        ScrapInfo newest = (ScrapInfo) grid.getAdapter().getItem(0);
        assertEquals("video/mp4", newest.getType());
        assertEquals("m-1", newest.getTid());
        assertEquals("f-1", ((ScrapInfo) grid.getAdapter().getItem(1)).getTid());

        // Child 0 is the video row. Its touch view opens the preview with the tapped ScrapInfo as
        // an extra.
        grid.getChildAt(0).findViewById(R.id.myTouch).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScrapPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("m-1", ((ScrapInfo) preview.getSerializableExtra(ScrapFragment.KEY_SCRAPINFO)).getTid());
    }

    /** A video preview whose download fails (no server answers) shows the player's error, not an empty video. */
    @Test
    public void aVideoThatCannotBeFetchedShowsTheError() throws Exception {
        ScrapInfo video = new ScrapInfo();
        video.setTid("m-1");
        video.setType("video/mp4");
        int closedPort;
        // Binding port 0 picks a free port. Closing the socket at once leaves nothing listening
        // there, so the download fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Saves the previous server property and restores or clears it in the finally block, so
        // later tests see the original value.
        String server = System.getProperty("teamnote.server");
        System.setProperty("teamnote.server", "http://127.0.0.1:" + closedPort);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrapPreviewActivity.class)
                    .putExtra(ScrapFragment.KEY_SCRAPINFO, video);
            ScrapPreviewActivity activity = Robolectric.buildActivity(ScrapPreviewActivity.class, intent).setup().get();
            // the loading dialog first, then what the download's end shows
            for (int i = 0; i < 250 && (ShadowAlertDialog.getLatestAlertDialog() == null
                    || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertEquals(activity.getString(android.R.string.VideoView_error_text_unknown),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // A failed download leaves the video view with no URI, so nothing is played.
            assertNull(shadowOf((VideoView) activity.findViewById(R.id.myVideoPreview)).getVideoURIString());
        } finally {
            if (server == null) {
                System.clearProperty("teamnote.server");
            } else {
                System.setProperty("teamnote.server", server);
            }
        }
    }
}
