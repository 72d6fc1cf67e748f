package com.renvetro.ss.teamnote_chatt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

/**
 * Plays the device's camera for runs and tests (Robolectric has no camera and no display
 * surfaces): the activity's surfaces come up, and the camera it opened shows the given image as
 * one NV21 preview frame of the preview size it asked for.
 */
public final class DeviceCamera {

    private DeviceCamera() {
    }

    /** The device's back camera, there before an app opens it. */
    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Shows image to the camera that activity holds open. */
    public static void show(Activity activity, Bitmap image) throws IllegalAccessException {
        install();
        surfaces(activity.getWindow().getDecorView());
        Camera camera = null;
        for (Class<?> c = activity.getClass(); camera == null && c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == Camera.class) {
                    field.setAccessible(true);
                    camera = (Camera) field.get(activity);
                }
            }
        }
        if (camera == null) {
            throw new IllegalStateException("no camera open in " + activity);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(image, size.width, size.height));
    }

    /** Tells each surface's callbacks that the surface was created at its view's size. */
    private static void surfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The image fitted into width x height on white, as NV21: its luminance, then neutral chroma. */
    static byte[] nv21(Bitmap image, int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
        int w = Math.round(image.getWidth() * scale);
        int h = Math.round(image.getHeight() * scale);
        canvas.drawBitmap(image, null, new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = frame.getPixel(x, y);
                data[y * width + x] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
            }
        }
        for (int i = width * height; i < data.length; i++) {
            data[i] = (byte) 128;
        }
        return data;
    }
}
