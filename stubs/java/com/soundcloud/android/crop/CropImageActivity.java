/*
 * Crops without user input: android-crop's CropImageActivity lets the user drag and resize a
 * highlighted crop box, but this screen shows no crop box, so the user can only confirm or cancel.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen of the android-crop stand-in ({@link Crop#start}): shows the source image; "Crop"
 * (or "Send" for a preview) cuts the largest centred part of the requested aspect, scales it down
 * to the maximum size and writes it as JPEG to the output URI; Cancel returns RESULT_CANCELED and
 * a failure {@link Crop#RESULT_ERROR}.
 */
public class CropImageActivity extends Activity {

    private static final int MAX_DECODE_SIDE = 2048;

    private Bitmap mSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mSource = decode(getIntent().getData());
        } catch (IOException | RuntimeException e) {
            fail(e);
            return;
        }
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final ImageView image = new ImageView(this);
        image.setImageBitmap(mSource);
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        final LinearLayout buttons = new LinearLayout(this);
        final Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        final Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText(getIntent().getBooleanExtra(Crop.EXTRA_PREVIEW, false) ? "Send" : "Crop");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    /** The source, sampled down to at most {@link #MAX_DECODE_SIDE} and turned upright. */
    private Bitmap decode(Uri source) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        int rotation = 0;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            rotation = Util.getExifRotation(in);
        }
        if (rotation != 0) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    private void saveCrop() {
        final Intent request = getIntent();
        final Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        final int aspectX = request.getIntExtra(Crop.EXTRA_ASPECT_X, 0);
        final int aspectY = request.getIntExtra(Crop.EXTRA_ASPECT_Y, 0);
        int width = mSource.getWidth();
        int height = mSource.getHeight();
        // The crop region is fixed in this stub: always the largest centred rectangle of the
        // requested aspect, or the whole image when no aspect is given. In android-crop, the crop
        // is whatever box the user has set.
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(mSource, (mSource.getWidth() - width) / 2,
                (mSource.getHeight() - height) / 2, Math.max(width, 1), Math.max(height, 1));
        final int maxX = request.getIntExtra(Crop.EXTRA_MAX_X, 0);
        final int maxY = request.getIntExtra(Crop.EXTRA_MAX_Y, 0);
        if (maxX > 0 && maxY > 0 && (cropped.getWidth() > maxX || cropped.getHeight() > maxY)) {
            final float scale = Math.min((float) maxX / cropped.getWidth(), (float) maxY / cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException | RuntimeException e) {
            fail(e);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        finish();
    }

    private void fail(Exception e) {
        setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
        finish();
    }
}
