/*
 * Drives the secret album with a freshly registered and signed-in account. chatImage makes a small
 * PNG that is both uploaded through Seeds and written to the cache folder. save runs
 * SecretAlbumHelper's save and blocks until its callback reports a status. Each test opens
 * PremiumMenuActivity and waits for its premium-limit text before acting, then checks the status a
 * save returns, the prompt or grid shown, and the album rows in the database.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renvetro.ss.stubserver.Seeds;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.database.DbSecretAlbum;
import com.renvetro.ss.teamnote_chatt.util.SecretAlbumHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium and the secret album: a non-premium account gets the premium prompt; a premium account
 * (premium set by this test's code, billing never pays) adds chat images to its album, lists,
 * views and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class SecretAlbumActivityTest {

    private App app;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        // The cast holds because the test application is the app's own App class.
        app = (App) RuntimeEnvironment.getApplication();
        me = Accounts.register(app, "kenta");
        Accounts.signIn(app, me);
        // Clears TokenManager's token after sign-in, so no test starts with a token kept from
        // earlier.
        TokenManager.clearToken();
    }

    /**
     * String.valueOf turns a null text into "null", so callers compare strings and never get a
     * NullPointerException from getText.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** A chat image: uploaded to the server (its fid) and kept on the phone (its file). */
    private Object[] chatImage(String name) throws Exception {
        // An 8 by 8 ARGB bitmap is compressed losslessly as PNG, so the quality of 100 has no
        // effect. The same bytes go to the server and to the file.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png.toByteArray());
        }
        // Index 0 is the fid String returned by the upload and index 1 is the local File; both
        // save overloads cast the two elements in that order.
        return new Object[]{Seeds.upload(name, "image/png", png.toByteArray()), file};
    }

    private SecretAlbumHelper.STATUS save(android.app.Activity host, Object[] image) throws Exception {
        return save(host, image, "image/png");
    }

    private SecretAlbumHelper.STATUS save(android.app.Activity host, Object[] file, String mimetype) throws Exception {
        // The helper answers through a callback, possibly on another thread, so statuses are
        // collected in a list. waitFor polls until the first one arrives, and only that first
        // status is returned.
        final List<SecretAlbumHelper.STATUS> result = new ArrayList<>();
        new SecretAlbumHelper(host, null).executeSecretAlbumSave((String) file[0], (File) file[1], mimetype,
                result::add);
        Accounts.waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    /** Not premium, though update.php was sent a premium limit (it keeps only the app's settings): the premium prompt. */
    @Test
    public void notPremiumGetsThePremiumPrompt() throws Exception {
        // The premium limit goes through update.php, yet the menu below must still show "-" for
        // the limit.
        ChatDevices.call(me, "update.php", "data[premium_limit]", "2099-12-31");
        PremiumMenuActivity menu = Robolectric.buildActivity(PremiumMenuActivity.class).setup().get();
        // Waiting for "-" ensures the menu's premium lookup has finished before the album entry is
        // tapped.
        Accounts.waitFor(() -> "-".equals(text(menu.getWindow().getDecorView(), R.id.myPremiumLimit)));
        menu.findViewById(R.id.mySecretAlbum).performClick();
        // The intent the menu started is reused below, so the album opens exactly as the menu
        // would open it.
        Intent album = shadowOf(menu).getNextStartedActivity();

        SecretAlbumActivity secret = Robolectric.buildActivity(SecretAlbumActivity.class, album).setup().get();
        // The not-premium prompt appears asynchronously after the album screen is set up.
        Accounts.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // startsWith allows text to follow the not-premium message in the same field.
        assertTrue(text(prompt.getWindow().getDecorView(), R.id.myMessage)
                .startsWith(app.getString(R.string.msg_err_not_premium_member)));
        prompt.findViewById(R.id.myPositiveButton).performClick();
        assertEquals(AboutPremiumServiceActivity.class.getName(),
                shadowOf(secret).getNextStartedActivity().getComponent().getClassName());

        // an image is not taken into the album of an account that is not premium
        assertEquals(SecretAlbumHelper.STATUS.NOT_PREMIUM, save(secret, chatImage("a.png")));
    }

    @Test
    public void premiumAlbumListsViewsAndDeletes() throws Exception {
        // Premium is granted on the server for this username before any screen reads it.
        Seeds.premium(me.getString("username"), "2099-12-31");
        PremiumMenuActivity menu = Robolectric.buildActivity(PremiumMenuActivity.class).setup().get();
        // The saves below depend on the premium status being loaded, so the test waits until the
        // limit shows the 2099 date.
        Accounts.waitFor(() -> text(menu.getWindow().getDecorView(), R.id.myPremiumLimit).contains("2099"));

        Object[] first = chatImage("first.png");
        assertEquals(SecretAlbumHelper.STATUS.SUCCESS, save(menu, first));
        assertEquals(SecretAlbumHelper.STATUS.SUCCESS, save(menu, chatImage("second.png")));
        // Saving the same fid a second time is refused as a duplicate, so the album holds exactly
        // two items.
        assertEquals(SecretAlbumHelper.STATUS.DUPLICATE_ERROR, save(menu, first));

        SecretAlbumActivity secret = Robolectric.buildActivity(SecretAlbumActivity.class).setup().get();
        GridView grid = secret.findViewById(R.id.myGridView);
        // The count of 2 relies on the clip test deleting its own row, because the database
        // persists across tests.
        Accounts.waitFor(() -> grid.getAdapter().getCount() == 2);

        // In normal mode, tapping an item's image starts a viewer in "secret" mode, pointed at a
        // file that exists on the phone.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.myImage).performClick();
        Intent view = shadowOf(secret).getNextStartedActivity();
        assertEquals("secret", view.getStringExtra("EXTRA_MODE"));
        assertTrue(new File(view.getData().getPath()).exists());

        // Menu item id 2 switches the grid so that a tap selects an item and shows the footer
        // menu, as the next assertion requires.
        secret.onContextItemSelected(new RoboMenuItem(2));
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.myImage).performClick();
        assertEquals(View.VISIBLE, secret.findViewById(R.id.myFooterMenu).getVisibility());
        secret.findViewById(R.id.myDeleteLocalButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.myPositiveButton).performClick();
        Accounts.waitFor(() -> grid.getAdapter().getCount() == 1);
        // Both the grid and the database must drop to one item after the confirmed delete.
        assertEquals(1, DbSecretAlbum.getSecretAlbumList(DbHelper.getInstance(app).getReadableDatabase()).size());
    }

    /** A clip whose thumbnail the phone cannot make is still kept, with an empty thumbnail. */
    @Test
    public void premiumAlbumKeepsAClipWithoutThumbnail() throws Exception {
        Seeds.premium(me.getString("username"), "2099-12-31");
        // These bytes hold no video frame, so building a thumbnail from them fails.
        byte[] clip = "not a frame in here".getBytes("UTF-8");
        File file = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(clip);
        }
        String fid = Seeds.upload("clip.mp4", "video/mp4", clip);
        PremiumMenuActivity menu = Robolectric.buildActivity(PremiumMenuActivity.class).setup().get();
        assertEquals(SecretAlbumHelper.STATUS.SUCCESS, save(menu, new Object[]{fid, file}, "video/mp4"));
        DbSecretAlbum row = DbSecretAlbum.getDbSecretAlbum(DbHelper.getInstance(app).getWritableDatabase(), fid);
        // The row is stored even though no thumbnail could be made; its thumb is an empty string.
        assertEquals("", row.thumb);
        // the database outlives the test: the album test counts its own items
        row.delete(DbHelper.getInstance(app).getWritableDatabase());
    }
}
