package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Stand-in for the app's fork of android-crop (the served 1.0.1 has another API): a crop request
 * built from a source image, started as {@link CropImageActivity}, which crops the image and
 * writes it to the output URI; the result comes back under {@link #REQUEST_CROP}, and a preview
 * crop's under 1001 (the request codes ChatActivity's onActivityResult reads).
 */
public class Crop {

    public static final int REQUEST_CROP = 6709;
    private static final int REQUEST_PREVIEW = 1001;
    public static final int REQUEST_PICK = 6302;
    public static final int RESULT_ERROR = 6303;

    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    static final String EXTRA_MAX_X = "max_x";
    static final String EXTRA_MAX_Y = "max_y";
    static final String EXTRA_PREVIEW = "preview";
    static final String EXTRA_SEND_URI = "send_uri";
    static final String EXTRA_ERROR = "error";

    private final Intent mCropIntent = new Intent();

    public Crop(Uri source) {
        mCropIntent.setData(source);
    }

    /**
     * A crop shown as a preview before sending: the confirm button reads "Send" and the URI to
     * send travels with the request.
     */
    public Crop(Uri source, boolean preview, Uri sendUri) {
        this(source);
        mCropIntent.putExtra(EXTRA_PREVIEW, preview);
        mCropIntent.putExtra(EXTRA_SEND_URI, sendUri);
    }

    public Crop output(Uri output) {
        mCropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    public Crop withAspect(int x, int y) {
        mCropIntent.putExtra(EXTRA_ASPECT_X, x);
        mCropIntent.putExtra(EXTRA_ASPECT_Y, y);
        return this;
    }

    public Crop withMaxSize(int width, int height) {
        mCropIntent.putExtra(EXTRA_MAX_X, width);
        mCropIntent.putExtra(EXTRA_MAX_Y, height);
        return this;
    }

    public void start(Activity activity) {
        mCropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(mCropIntent,
                mCropIntent.getBooleanExtra(EXTRA_PREVIEW, false) ? REQUEST_PREVIEW : REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    /** Lets the user pick an image; the result comes back under {@link #REQUEST_PICK}. */
    public static void pickImage(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try {
            activity.startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
