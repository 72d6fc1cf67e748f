package com.renvetro.ss.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import library.painter_core.CanvasView;

/**
 * The painter the chat opens (ChatActivity.doStartPainter's extras): a stroke drawn, undone and
 * drawn again, then sent, which writes the picture to the chat's EXTRA_OUTPUT file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drawn across the canvas from (x0, y0) to (x1, y1). */
    private static void stroke(CanvasView canvas, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    @Test
    public void aStrokeIsUndoneDrawnAgainAndSentToTheChat() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        File output = new File(app.getCacheDir(), "painted.image");
        Intent intent = new Intent(app, PainterActivity.class)
                .putExtra(App.EXTRA_GROUP, "group.team1")
                .putExtra("extra_no_contents_text", R.string.com_noSendData)
                .putExtra("extra_done_text", R.string.com_send)
                .putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture)
                .putExtra("extra_back_text", R.string.com_back)
                .putExtra("extra_back_confirm_text", R.string.msg_confrim_exit)
                .putExtra("extra_from_continued", false)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        PainterActivity activity = Robolectric.buildActivity(PainterActivity.class, intent).setup().get();
        idle();
        CanvasView canvas = activity.findViewById(R.id.myCanvas);
        // the device makes the canvas's surface; the painter draws on it from then on
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(canvas).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, PixelFormat.RGBA_8888, canvas.getWidth(), canvas.getHeight());
        }

        // nothing drawn: sending only says so
        activity.findViewById(R.id.myDone).performClick();
        assertEquals(activity.getString(R.string.com_noSendData), ShadowToast.getTextOfLatestToast());

        stroke(canvas, 20, 20, 200, 20);
        assertTrue(canvas.canUndo());
        activity.findViewById(R.id.myUndo).performClick();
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
        assertEquals(sent.getPixel(100, 100), sent.getPixel(100, 20));
        assertFalse(canvas.isEmpty());
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
    }
}
