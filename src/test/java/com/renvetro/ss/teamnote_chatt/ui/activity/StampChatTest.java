/*
 * Exercises stamps. In the first test, ann downloads pack s001 and sends one of its stamps to
 * bob's peer device. The second test loads a stamp whose database row exists but whose file does
 * not. The third checks that frames are shared between AnimatedGifDrawable copies. Robolectric
 * only records started services, so the download service's intent is taken from the shadow
 * application and run by hand with buildService.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvetro.ss.common.AnimatedGifDrawable;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.service.DownloadStampService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending a stamp: one picked from the chat's stamp pad (a downloaded pack) reaches the other
 * user as a stamp message naming its key.
 */
@RunWith(RobolectricTestRunner.class)
public class StampChatTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void stampFromThePadReachesTheOtherUser() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // bobDevice collects the messages that arrive on bob's side, so the test can read the
        // stamp message ann sends.
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);

        new StampManager(app).download("s001", "Cheer");
        Intent started;
        // Other services the app starts are skipped until the DownloadStampService intent appears.
        // If that intent never appears, started becomes null and the loop throws.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!DownloadStampService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(DownloadStampService.class, started).create().startCommand(0, 1);
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        // Waits until the service has stored pack s001 in the database, before the chat's stamp
        // pad reads it.
        ChatDevices.waitFor(() -> DbStampPack.getStampPack(db, "s001", 1) != null);

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                app.getChatIntent(ChatDevices.jid(bob))).setup();
        EditText message = chat.get().findViewById(R.id.myMessage);
        // The message field becomes enabled once the chat is ready to send.
        ChatDevices.waitFor(message::isEnabled);
        chat.get().findViewById(R.id.myMenuStamp).performClick();
        GridView[] pad = new GridView[1];
        ChatDevices.waitFor(() -> {
            pad[0] = chat.get().findViewById(R.id.myGridView);
            // The pad view is looked up on each poll because it only appears after the stamp menu
            // opens. It must be visible and list the pack's four stamps.
            return pad[0] != null && pad[0].getVisibility() == View.VISIBLE && pad[0].getAdapter().getCount() == 4;
        });

        // with the stamp preview on, the first tap shows the stamp and the second sends it
        for (int taps = app.getEnableStampPreview() ? 2 : 1; taps > 0; taps--) {
            // Position 1 is the second stamp, whose key s001_2 the received message body must
            // contain.
            pad[0].performItemClick(null, 1, 1);
        }
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());
        assertTrue(bobDevice.received.get(0).getBody().contains("s001_2"));
    }

    @Test
    public void aStampSeenBeforeWhoseFileIsGoneIsFetchedAgain() throws Exception {
        ChatDevices.signIn(ChatDevices.register("ann"));
        // the row of a stamp shown before, whose cached image the system has since evicted
        DbStampEntry seen = new DbStampEntry();
        seen.code = "s001";
        seen.key = "s001_3";
        seen.file = "s001_3.png";
        seen.density = 160;
        // The row claims a cached file that was never written, so loading the image has to fetch
        // it again.
        assertTrue(seen.save(DbHelper.getInstance(app).getWritableDatabase()));

        // The flag stays null until the callback runs. Waiting for non-null separates "no answer
        // yet" from a failed load.
        Boolean[] shown = new Boolean[1];
        ImageView stamp = new ImageView(app);
        // Zero-size layout params give the load a view that is never laid out.
        stamp.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        new StampManager(app).loadEntryImageByKey("s001_3", stamp, null,
                (success, drawable, bitmap, density) -> shown[0] = success);
        ChatDevices.waitFor(() -> shown[0] != null);
        assertTrue(shown[0]);
    }

    /** A stamp shown again is a copy sharing the cached drawable's frames: recycling that one leaves the copy's frames whole. */
    @Test
    public void aStampShownAgainKeepsItsFramesWhenTheFirstIsRecycled() {
        AnimatedGifDrawable first = new AnimatedGifDrawable(app.getResources(), R.raw.emo_heart3, new ImageView(app));
        // The second drawable is built from the first, sharing its frames, and is attached to its
        // own ImageView.
        AnimatedGifDrawable again = new AnimatedGifDrawable(first, new ImageView(app));
        first.recycle();
        // After the first drawable is recycled, the copy's current frame bitmap must still be
        // usable.
        assertFalse(((BitmapDrawable) again.getDrawable()).getBitmap().isRecycled());
    }
}
