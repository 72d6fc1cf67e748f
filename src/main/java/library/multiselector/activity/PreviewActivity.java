/*
 * Shows one image full screen so the user can confirm or reject it. The path comes from the
 * launching Intent's "path" extra and is loaded with Glide into a zoomable view, and the progress
 * view is hidden once the bitmap arrives. Both buttons finish with RESULT_OK and send the same
 * path back, so the caller tells a confirmation from a cancellation only by the boolean "select"
 * extra.
 */
package library.multiselector.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;

import library.multiselector.R;
import library.multiselector.ui.view.ZoomableImageView;

public class PreviewActivity extends Activity{
    /**
     * View references are filled in by bindView, which onCreate calls before initPreview uses
     * them.
     */
    ZoomableImageView zoomImageView;
     TextView myCancel;
     TextView myUse;
    View myProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        bindView();

        initPreview();


    }

    private void bindView() {
        zoomImageView  = (ZoomableImageView) findViewById(R.id.myPreview);
        myCancel = (TextView) findViewById(R.id.myCancel);
        myUse = (TextView) findViewById(R.id.myUse);
        myProgress = findViewById(R.id.progress);

        myCancel.setOnClickListener(cancelListener);
        myUse.setOnClickListener(useListener);

    }

    /**
     * These listener fields are set up when the object is built, so they already exist when
     * bindView attaches them in onCreate.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            data.putExtra("path", getMediaPath());
            // Cancel still returns RESULT_OK; false in "select" is what marks it as a rejection.
            data.putExtra("select", false);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    };

    View.OnClickListener useListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            data.putExtra("path", getMediaPath());
            data.putExtra("select", true);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    };


    private String getMediaPath() {

        // Returns null when the activity was started with no extras at all; a missing "path" key
        // also gives null through getString.
        if (getIntent().getExtras() == null) {
            return null;
        }

        return getIntent().getExtras().getString("path");

    }

    private void initPreview() {

        String previewPath = getMediaPath();

        // With no path, nothing is loaded and the progress view stays visible.
        if (previewPath != null){

            final File file = new File(previewPath);

            // The request is tied to the application context rather than to this activity's
            // lifecycle.
            Glide.with(getApplicationContext())
                    .load(file)
                    .asBitmap()
                    .fitCenter()
                    .into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                            // The progress view is hidden only on success; a failed load leaves it
                            // showing.
                            zoomImageView.setImageBitmap(resource);
                            myProgress.setVisibility(View.GONE);
                        }
                    });
        }

    }

}
