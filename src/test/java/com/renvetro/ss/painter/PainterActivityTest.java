/*
 * Tests the painter under Robolectric with native graphics. open() grants storage permission,
 * starts the activity with the chat's extras and an output file, and showCanvas() runs the surface
 * callbacks by hand so the canvas has a surface to draw on. closeSurface() destroys that surface
 * after each test. stroke() sends a down, ten moves and an up. The tests then check pixels in the
 * file written on send, or in the gallery file written by the share menu's save, polling for the
 * saved toast because the save finishes asynchronously. downloadedStampPack is public so the
 * drawing tests can store the same pack.
 */
package com.renvetro.ss.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.soundcloud.android.crop.Crop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import library.painter_core.CanvasView;
import library.socialshare.dialog.ShareSelectDialogFragment;

/**
 * The painter the chat opens (ChatActivity.doStartPainter's extras): a stroke drawn, undone and
 * drawn again, then sent, which writes the picture to the chat's EXTRA_OUTPUT file; and the
 * drawing shared through its share menu, whose one item in this version saves it to the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drawn across the canvas from (x0, y0) to (x1, y1). */
    private static void stroke(CanvasView canvas, float x0, float y0, float x1, float y1) {
        // The moves step one tenth of the way, 10 ms apart; from (20, 20) to (200, 20), x goes 38,
        // 56, and so on up to 200, and the up follows at t + 120.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private App app;
    private ActivityController<PainterActivity> controller;
    private PainterActivity activity;
    private CanvasView canvas;
    /**
     * Set by showCanvas; closeSurface reads it after every test, so each test must open the
     * painter first.
     */
    private ShadowSurfaceView.FakeSurfaceHolder surface;

    /** Opens the painter with the extras the chat gives it, writing to output. */
    private void open(File output) {
        app = (App) RuntimeEnvironment.getApplication();
        // the user has let the app write to the device's storage
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, PainterActivity.class)
                .putExtra(App.EXTRA_GROUP, "group.team1")
                .putExtra("extra_no_contents_text", R.string.com_noSendData)
                .putExtra("extra_done_text", R.string.com_send)
                .putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture)
                .putExtra("extra_back_text", R.string.com_back)
                .putExtra("extra_back_confirm_text", R.string.msg_confrim_exit)
                .putExtra("extra_from_continued", false)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        controller = Robolectric.buildActivity(PainterActivity.class, intent).setup();
        showCanvas();
    }

    /** The painter shown, with its canvas. */
    private void showCanvas() {
        activity = controller.get();
        idle();
        canvas = activity.findViewById(R.id.myCanvas);
        // the device makes the canvas's surface; the painter draws on it from then on
        surface = shadowOf(canvas).getFakeSurfaceHolder();
        // Each callback is told of creation and then of the size, in that order, using the
        // canvas's own width and height.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, PixelFormat.RGBA_8888, canvas.getWidth(), canvas.getHeight());
        }
    }

    @After
    public void closeSurface() {
        // Also called in the middle of a test before recreate, so the old surface is released
        // before a new one is made.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
    }

    @Test
    public void aStrokeIsUndoneDrawnAgainAndSentToTheChat() throws Exception {
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "painted.image");
        open(output);

        // nothing drawn: sending only says so
        activity.findViewById(R.id.myDone).performClick();
        // With nothing drawn, sending shows only this toast and no confirmation dialog.
        assertEquals(activity.getString(R.string.com_noSendData), ShadowToast.getTextOfLatestToast());

        stroke(canvas, 20, 20, 200, 20);
        assertTrue(canvas.canUndo());
        activity.findViewById(R.id.myUndo).performClick();
        // After the undo the canvas is empty but can redo, so the undone stroke is still kept.
        assertTrue(canvas.isEmpty());
        assertTrue(canvas.canRedo());

        stroke(canvas, 20, 60, 200, 60);
        activity.findViewById(R.id.myDone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(output), shadowOf(activity).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Bitmap sent = BitmapFactory.decodeFile(output.getPath());
        // the second stroke is in the picture, the undone one is not
        assertNotEquals(Color.WHITE, sent.getPixel(100, 60) | 0xFF000000);
        // The undone stroke's row at y 20 must match the blank pixel at y 100.
        assertEquals(sent.getPixel(100, 100), sent.getPixel(100, 20));
        assertFalse(canvas.isEmpty());
    }

    @Test
    public void theShareMenuSavesTheDrawingToTheGallery() throws Exception {
        open(new File(RuntimeEnvironment.getApplication().getCacheDir(), "painted.image"));
        stroke(canvas, 20, 60, 200, 60);

        activity.findViewById(R.id.myShare).performClick();
        idle();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ShareSelectDialogFragment.TAG);
        ListView items = findList(menu.getDialog().getWindow().getDecorView());
        assertEquals(activity.getString(R.string.painter_share_save), ((ShareSelectDialogFragment.ShareListItem) items.getAdapter().getItem(0)).itemText);
        items.performItemClick(null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times, sleeping 20 ms and idling each time, which allows about 2 seconds
        // for the saved toast.
        for (int i = 0; i < 100 && !activity.getString(R.string.painter_msg_info_saved).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            idle();
        }

        assertEquals(activity.getString(R.string.painter_msg_info_saved), ShadowToast.getTextOfLatestToast());
        // Exactly one file in the painter's folder under public Pictures means a single save.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "teamnote").listFiles();
        assertEquals(1, saved.length);
        assertNotEquals(Color.WHITE, BitmapFactory.decodeFile(saved[0].getPath()).getPixel(100, 60) | 0xFF000000);
    }

    /**
     * Saving over a picture background keeps the strokes off the picture: a stroke saved to the
     * gallery and then undone is not in what is sent, the picture alone being enough to send.
     */
    @Test
    public void aStrokeSavedOverAPictureCanStillBeUndone() throws Exception {
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "painted.image");
        open(output);
        // the crop screen hands back a blue picture as the background
        File cropped = new File(app.getCacheDir(), "cropped");
        // A blue bitmap the size of the canvas, written as PNG, serves as the picture the crop
        // screen returns.
        Bitmap blue = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop result is delivered directly, as if the crop screen had returned the blue
        // picture.
        activity.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
        stroke(canvas, 20, 60, 200, 60);
        activity.findViewById(R.id.myShare).performClick();
        idle();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ShareSelectDialogFragment.TAG);
        findList(menu.getDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !activity.getString(R.string.painter_msg_info_saved).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            idle();
        }

        // Undoing after the gallery save must still remove the stroke.
        activity.findViewById(R.id.myUndo).performClick();
        activity.findViewById(R.id.myDone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Bitmap sent = BitmapFactory.decodeFile(output.getPath());
        // A pixel on the stroke's row matches one off it, so only the blue picture was sent.
        assertEquals(sent.getPixel(100, 200), sent.getPixel(100, 60));
    }

    /** The background list: a stroke sent over the black ground chosen from it, which stays as the device turns. */
    @Test
    public void aBackgroundChosenFromItsListIsSentUnderTheStroke() throws Exception {
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "painted.image");
        open(output);
        activity.findViewById(R.id.myGallery).performClick();
        idle();
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PainterActivity.GalleryDialogFragment.TAG);
        ListView items = findList(list.getDialog().getWindow().getDecorView());
        // The third list row, index 2, is the black background.
        assertEquals(activity.getString(R.string.painter_gallery_black), ((TextView) items.getChildAt(2).findViewById(R.id.list_item_text)).getText().toString());
        items.performItemClick(items.getChildAt(2), 2, 2);
        idle();
        // The old surface is destroyed before recreate, and showCanvas gives the new activity its
        // own surface.
        closeSurface();
        controller.recreate();
        showCanvas();

        stroke(canvas, 20, 60, 200, 60);
        activity.findViewById(R.id.myDone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Black at (100, 200), below the stroke, shows the chosen background survived the
        // recreate.
        assertEquals(Color.BLACK, BitmapFactory.decodeFile(output.getPath()).getPixel(100, 200));
    }

    /**
     * A painter closed while the stamp tool's first stamp (of a downloaded pack) still loads
     * closes cleanly, and its stamp menu takes no later stamp updates.
     */
    @Test
    public void painterClosedWhileItsFirstStampLoadsLetsGoOfIt() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        downloadedStampPack(app);

        // the loads wait until the painter is gone
        List<Runnable> loads = new ArrayList<>();
        // Queues every AsyncTask instead of running it, so the stamp load stays pending while the
        // painter closes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        open(new File(app.getCacheDir(), "painted.image"));
        // The first fragment is the stamp tool; its pop-up window holds the tab list that is
        // checked after destruction.
        ViewGroup tabs = ((PainterActivity.PlaceHolderAddStampFragment) activity.getSupportFragmentManager().getFragments().get(0))
                .mStampPopupWindow.getContentView().findViewById(R.id.myStampList);
        // The painter is fully torn down before any queued load runs.
        controller.pause().stop().destroy();
        while (!loads.isEmpty()) {
            // Runs each load, idling after it so its result is delivered, until no load is left.
            loads.remove(0).run();
            idle();
        }
        // the pack's tab and the stamp corner's, which a stamp update would take down to load again
        assertEquals(2, tabs.getChildCount());
        // The tab count stays at 2 after a stamp update, so the destroyed painter's menu no longer
        // takes updates.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(App.ACTION_STAMP_UPDATED));
        idle();
        assertEquals(2, tabs.getChildCount());
    }

    /** A downloaded stamp pack on the device, with its first stamp and its tab's icon. */
    public static void downloadedStampPack(App app) throws Exception {
        DbStampPack pack = new DbStampPack();
        pack.code = "s001";
        pack.status = DbStampPack.STATUS_DOWNLOADED;
        DbStampEntry entry = new DbStampEntry();
        entry.code = "s001";
        entry.key = "s001_1";
        entry.file = "s001_1.png";
        // Both rows must save; because && short-circuits, the entry is not saved if the pack's
        // save fails.
        assertTrue(pack.save(DbHelper.getInstance(app).getWritableDatabase()) && entry.save(DbHelper.getInstance(app).getWritableDatabase()));
        File folder = new File(new StampManager(app).getFileRoot("s001"));
        folder.mkdirs();
        // Two 8x8 transparent PNGs, the first stamp's key image and the tab icon, are written into
        // the pack's file root.
        for (String name : new String[] {"s001_1_key.png", "tab.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Depth-first search returning the first ListView under view, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
