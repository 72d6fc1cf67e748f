/*
 * Robolectric tests of the greeting card. setUp registers a local broadcast receiver that appends
 * each download status to statuses, and download() starts a GreetingManager download and waits
 * until the latest status is anything other than 1. One test composes a card in GreetingActivity,
 * saves it with GreetingDataManager, reads it back and checks the send result. Another reopens a
 * card from extras. A third downloads while signed out and checks that no image can then be
 * loaded.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.widget.GridView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.GreetingDataManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.SaveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The greeting card: its images come from greeting.php as one zip; a background and words
 * are picked, the card is saved and read back, and sending hands the pieces back to the chat.
 * A download that the server refuses reports a failure and installs nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GreetingTest {

    private App app;
    /**
     * Statuses are kept in arrival order, and only the last one is checked. A broadcast without
     * the status extra is recorded as 0.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0));
            }
        }, new IntentFilter(App.ACTION_GREETING_DOWNLOAD_UPDATED));
    }

    private void download() throws Exception {
        new GreetingManager(app).download();
        // Returns on the first status that is not 1, whether that status is complete or an error.
        Accounts.waitFor(() -> !statuses.isEmpty() && statuses.get(statuses.size() - 1) != 1);
    }

    @Test
    public void cardIsComposedSavedAndSent() throws Exception {
        Accounts.signIn(app, Accounts.register(app, "greet", "09030000001"));
        download();
        // The cast unboxes the Integer so that assertEquals compares two numbers rather than an
        // int with an object.
        assertEquals(GreetingManager.DOWNLOAD_STATUS_COMPLETE, (int) statuses.get(statuses.size() - 1));

        ActivityController<GreetingActivity> controller = Robolectric.buildActivity(GreetingActivity.class,
                new Intent(app, GreetingActivity.class).putExtra(App.EXTRA_GROUP, "party.1")).setup();
        GreetingActivity activity = controller.get();
        GridView bg = activity.findViewById(R.id.myBgGrid);
        // Grid position 1 is saved as grt_bg_2, and word position 0 below as grt_word_1: the names
        // count from 1 while the positions count from 0.
        bg.performItemClick(null, 1, 1);
        // The word grid is used only after switching to the word tab.
        activity.findViewById(R.id.myOperationTabWord).performClick();
        GridView words = activity.findViewById(R.id.myWordGrid);
        words.performItemClick(null, 0, 0);

        // Reads the activity's private card state by reflection, so the save and load can be
        // tested without the screen's save button.
        AnimeInfo card = ReflectionHelpers.getField(activity, "mAnimeInfo");
        GreetingDataManager.saveGreetingData(app, null, card, activity.findViewById(R.id.myDispWindowFrame));
        List<SaveInfo> saved = GreetingDataManager.parseSaveData(GreetingDataManager.loadData(app));
        // Exactly one saved card is expected, the one saved just above.
        assertEquals(1, saved.size());
        assertEquals("grt_bg_2", saved.get(0).greeting_bg);
        assertEquals("grt_word_1", saved.get(0).greeting_caligra);

        activity.findViewById(R.id.mySendPic).performClick();
        // Pressing the dialog's entry confirms the send; only then does the activity finish with
        // its result.
        ShadowDialog.getLatestDialog().findViewById(R.id.myDialogEntry).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("grt_bg_2", result.getStringExtra(GreetingActivity.GREETING_BG));
        assertEquals("grt_word_1", result.getStringExtra(GreetingActivity.GREETING_CALIGRA));
        // The group the screen was opened with is returned unchanged, so the chat knows where to
        // send the card.
        assertEquals("party.1", result.getStringExtra(App.EXTRA_GROUP));
    }

    /** A card the chat reopens keeps its character when it is sent again. */
    @Test
    public void reopenedCardIsSentWithItsCharacter() throws Exception {
        // Only the character is non-empty among the restore extras, so the send result must still
        // carry chara_1.
        GreetingActivity activity = Robolectric.buildActivity(GreetingActivity.class, new Intent(app, GreetingActivity.class)
                .putExtra(GreetingActivity.EXTRA_RESTORE, true).putExtra(GreetingActivity.GREETING_BG, "")
                .putExtra(GreetingActivity.GREETING_OTHERS, "").putExtra(GreetingActivity.GREETING_CHARA, "chara_1")
                .putExtra(GreetingActivity.GREETING_CALIGRA, "")).setup().get();
        activity.findViewById(R.id.mySendPic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.myDialogEntry).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("chara_1", shadowOf(activity).getResultIntent().getStringExtra(GreetingActivity.GREETING_CHARA));
    }

    @Test
    public void refusedDownloadInstallsNothing() throws Exception {
        // not signed in: greeting.php answers an error instead of the images
        download();
        // Signed out, the final status must be the server-error status.
        assertEquals(GreetingManager.DOWNLOAD_STATUS_ERROR_SERVER, (int) statuses.get(statuses.size() - 1));
        GreetingManager manager = new GreetingManager(app);
        assertFalse(manager.isExistFile("grt_bg_1"));
        // The slots start as null and the string unset, so the assertions below fail unless the
        // callback ran and wrote both slots.
        final Object[] got = {null, "unset"};
        // A lambda cannot assign local variables, so the callback writes its results into the
        // array.
        manager.loadGreetingImage("grt_bg_1", null, (success, bitmap) -> { got[0] = success; got[1] = bitmap; });
        // The expected value is boxed as false, so a slot left null, meaning the callback never
        // ran, also fails this assertion.
        assertEquals(false, got[0]);
        assertNull((Bitmap) got[1]);
    }
}
