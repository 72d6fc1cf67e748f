/*
 * Tests the stamp shop with a signed-in account and the core service bound. setUp registers a
 * local broadcast receiver that records every download status the app broadcasts, so tests can
 * wait for DOWNLOAD_STATUS_COMPLETE or DOWNLOAD_STATUS_ERROR to appear in that list.
 * runDownloadService takes the DownloadStampService intent the app recorded and runs it, because
 * the service is not started on its own. list digs the ListView out of a StampActivity fragment.
 * Each test then checks the shop's lists, the pack and entry rows in the database, and the files
 * under the StampManager roots.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.service.DownloadStampService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stamp shop and the receiving side of sending a stamp: the corner lists the stand-in
 * server's free packs, a pack downloads through DownloadStampService into the database and the
 * stamp folder and then shows among one's own, also from the pack's detail screen; a charged pack that was not bought is refused; a
 * stamp of a pack one does not have loads by its key.
 */
@RunWith(RobolectricTestRunner.class)
public class StampShopTest {

    private App app;
    /**
     * Statuses are kept in arrival order; a broadcast without the status extra adds 0.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Accounts.signIn(app, Accounts.register(app, "stamp", "09020000001"));
        Accounts.bindCoreService(app);
        // The receiver is registered before any download begins, so no status broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0));
            }
        }, new IntentFilter(App.ACTION_DOWNLOAD_UPDATED));
    }

    /** Runs the download service the app started (after App's DeployStampService), as the system would. */
    private void runDownloadService() {
        Intent started;
        do {
            // Starts recorded before the download service, such as App's DeployStampService, are
            // passed over. If the download intent never appears, the loop throws a
            // NullPointerException.
            started = shadowOf(app).getNextStartedService();
        } while (!DownloadStampService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(DownloadStampService.class, started).create().startCommand(0, 1);
    }

    private static ListView list(StampActivity activity, int fragmentId) {
        // The fragment is found by its container id, and its view exists only after the activity
        // has been set up.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(fragmentId).getView()
                .findViewById(R.id.myListView);
    }

    @Test
    public void freePackDownloadsAndJoinsOwnStamps() throws Exception {
        StampActivity activity = Robolectric.buildActivity(StampActivity.class).setup().get();
        ListView free = list(activity, R.id.myFragmentStampFree);
        // The free list is filled asynchronously and must hold three packs.
        Accounts.waitFor(() -> free.getAdapter().getCount() == 3);

        // Tapping the first row's touch area starts the download of pack s001, the first free
        // pack.
        free.getAdapter().getView(0, null, free).findViewById(R.id.myTouchRange).performClick();
        runDownloadService();
        Accounts.waitFor(() -> statuses.contains(DownloadStampService.DOWNLOAD_STATUS_COMPLETE));

        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        assertEquals(1, DbStampPack.getStampPack(db, "s001").status);
        assertEquals(4, DbStampEntry.getStampEntryList(db, "s001").size());
        StampManager manager = new StampManager(app);
        // The pack's key image for its second stamp ends up under the pack's file root.
        assertTrue(new File(manager.getFileRoot("s001"), "s001_2_key.png").exists());

        activity.findViewById(R.id.myCategotyOwn).performClick();
        ListView own = list(activity, R.id.myFragmentStampOwn);
        // After the download, the downloaded pack is the one entry in the own list.
        Accounts.waitFor(() -> own.getAdapter().getCount() == 1);
    }

    @Test
    public void swipeOverOwnListEditedWhileItLoads() throws Exception {
        StampActivity activity = Robolectric.buildActivity(StampActivity.class).setup().get();
        ListView free = list(activity, R.id.myFragmentStampFree);
        Accounts.waitFor(() -> free.getAdapter().getCount() == 3);
        activity.findViewById(R.id.myCategotyOwn).performClick();
        // myBtnRight is pressed right after switching to the own tab, while that list may still be
        // loading.
        activity.findViewById(R.id.myBtnRight).performClick();

        View content = activity.findViewById(android.R.id.content);
        long t = SystemClock.uptimeMillis();
        // The three events make a downward drag of 200 pixels over 20 milliseconds, sent to the
        // content view.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        View progress = activity.getSupportFragmentManager().findFragmentById(R.id.myFragmentStampOwn)
                .getView().findViewById(R.id.myProgressBar);
        // The progress bar must still reach GONE, which shows the load finished despite the edit
        // and the drag.
        Accounts.waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void chargedPackNotBoughtIsRefused() throws Exception {
        StampManager manager = new StampManager(app);
        // c001 is a charged pack this account never bought, so the service must report an error.
        manager.download("c001", "Champion");
        runDownloadService();
        Accounts.waitFor(() -> statuses.contains(DownloadStampService.DOWNLOAD_STATUS_ERROR));

        assertNull(DbStampPack.getStampPack(DbHelper.getInstance(app).getReadableDatabase(), "c001"));
        // A refused pack leaves neither a database row nor a pack folder.
        assertFalse(new File(manager.getFileRoot("c001")).exists());
    }

    @Test
    public void stampOfPackNotHeldLoadsByKey() throws Exception {
        // Only a successful callback that also carries a bitmap counts as loaded.
        final boolean[] loaded = new boolean[1];
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        new StampManager(app).loadEntryImageByKey("s002_3", view, null,
                (success, drawable, bitmap, density) -> loaded[0] = success && bitmap != null);
        Accounts.waitFor(() -> loaded[0]);

        DbStampEntry entry = DbStampEntry.getStampEntry(DbHelper.getInstance(app).getReadableDatabase(), "s002_3");
        assertEquals("s002", entry.code);
        // Loading by key alone stores an entry row under pack s002, and puts its file under the
        // cache root rather than the file root of a held pack.
        assertTrue(new File(new StampManager(app).getCacheRoot("s002"), entry.file).exists());
    }

    @Test
    public void packDetailListsItsStampsAndDownloads() throws Exception {
        // The detail screen learns which pack to show from the code extra.
        StampDetailActivity activity = Robolectric.buildActivity(StampDetailActivity.class,
                new Intent(app, StampDetailActivity.class).putExtra(Intents.INTENT_KEY_CODE, "s002")).setup().get();
        GridView grid = activity.findViewById(R.id.myGrid);
        Accounts.waitFor(() -> grid.getAdapter().getCount() == 4);
        // The pack's name, Goal, is shown in the edtFirstNameJP field.
        assertEquals("Goal", ((TextView) activity.findViewById(R.id.edtFirstNameJP)).getText().toString());

        activity.findViewById(R.id.myDownloadButton).performClick();
        runDownloadService();
        Accounts.waitFor(() -> statuses.contains(DownloadStampService.DOWNLOAD_STATUS_COMPLETE));
        // After the download completes, the button's text changes to the downloaded label.
        assertEquals(app.getString(R.string.com_downloaded),
                ((Button) activity.findViewById(R.id.myDownloadButton)).getText().toString());
    }
}
