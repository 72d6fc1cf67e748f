/*
 * Drives one MaskManager through a full round trip on a signed-in account: a list sync, then a
 * download whose service start is caught from the shadow application and run by hand, then a
 * second sync after the downloaded file is deleted. Each step finishes asynchronously, so the test
 * polls the database through Accounts.waitFor instead of asserting at once.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbMask;
import com.renvetro.ss.teamnote_chatt.service.DownloadMaskService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Face masks: the list of ulsee/mask is synced into DbMask, a mask downloads through
 * DownloadMaskService into its folder and counts as downloaded, and one whose files are gone
 * counts as not downloaded again at the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskManagerTest {

    @Test
    public void masksSyncDownloadAndRestore() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Accounts.signIn(app, Accounts.register(app, "mask", "09050000001"));
        TokenManager.clearToken();
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        MaskManager manager = new MaskManager(app);

        manager.syncMaskList();
        // The synced list holds three masks; waiting on the count also waits for the sync's writes
        // to land.
        Accounts.waitFor(() -> DbMask.getMaskList(db).size() == 3);
        // Nothing is on disk yet, so mask 2 starts as not downloaded.
        assertEquals(DbMask.STATUS_UN_DOWNLOADED, DbMask.getMask(db, 2).status);

        manager.download(2);
        Intent[] started = new Intent[1];
        // Robolectric records service starts without running them, so this drains recorded starts
        // until one targets DownloadMaskService. It keeps that start in a one-slot array, because
        // the lambda may only capture effectively final locals.
        Accounts.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && DownloadMaskService.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        // Replays the recorded intent into a real service instance: no flags, start id 1.
        Robolectric.buildService(DownloadMaskService.class, started[0]).create().startCommand(0, 1);
        Accounts.waitFor(() -> DbMask.getMask(db, 2).status == DbMask.STATUS_DOWNLOADED);
        File mask = new File(MaskManager.getPath(app, 2), "mask.png");
        assertTrue(mask.exists());

        // The delete must succeed; otherwise the next sync still finds the file and the final wait
        // never ends.
        assertTrue(mask.delete());
        manager.syncMaskList();
        Accounts.waitFor(() -> DbMask.getMask(db, 2).status == DbMask.STATUS_UN_DOWNLOADED);
    }
}
