/*
 * An overlay panel that previews one stamp image and has a close button. setStampKey stores the
 * key and has a StampManager load the stamp into the preview ImageView, with results reported back
 * through this view's OnStampLoadListener. A failed load shows a network-disconnected toast and
 * closes the panel. open and close switch the visibility of the panel and the image, and close
 * also passes the image to ViewUtil.cleanupView.
 */
package com.renvetro.ss.teamnote_chatt.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renvetro.ss.common.AnimatedGifDrawable;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;

public class ViewStampPreview extends RelativeLayout implements View.OnClickListener, StampManager.OnStampLoadListener {
    private ImageView mImagePreview;
    private ImageButton mCloseButton;
    private String mKeyStamp;

    /**
     * The load listener is this view itself, so results arrive in onStampLoaded.
     */
    final StampManager.OnStampLoadListener mLoadListener = this;

    public ViewStampPreview(final Context context) {
        super(context);
        initialize(context);
    }

    public ViewStampPreview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ViewStampPreview(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(final Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.view_stamp_preview, this, true);
        
        mImagePreview = (ImageView) view.findViewById(R.id.image_preview);
        
        mCloseButton = (ImageButton) view.findViewById(R.id.icon_close);
        // Taps on the close icon go to onClick, which closes the panel.
        mCloseButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.icon_close:
            this.close();
            break;

        default:
            break;
        }
    }

    public void setOnPreviewClickListener(final View.OnClickListener listener) {
        // Taps on the image go to the caller's listener, separately from the close button.
        this.mImagePreview.setOnClickListener(listener);
    }

    public void setStampKey(final String key) {
        this.mKeyStamp = key;

        // Creates a new StampManager on each call.
        final StampManager manager = new StampManager(this.getContext());
        if (!TextUtils.isEmpty(null)) {
            manager.loadEntryImageByUrl(null, key, null, null, 0, this.mImagePreview, null, this.mLoadListener);
        } else {
            manager.loadEntryImageByKey(key, this.mImagePreview, null, this.mLoadListener);
        }
    }

    public String getStampKey() {
        // close does not clear the key, so this returns the last key set even after the panel is
        // closed.
        return this.mKeyStamp;
    }

    @Override
    public void onStampLoaded(final boolean isSuccess, final AnimatedGifDrawable animatedGifDrawable, final Bitmap bitmap, final int stampsId) {
        // Only failure is handled here; on success, the manager is the one that puts the image in
        // place.
        if (!isSuccess) {
            Toast.makeText(this.getContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            this.close();
        }
    }

    public boolean isOpen() {
        // Counts as closed for both INVISIBLE and GONE.
        return this.getVisibility() == VISIBLE;
    }

    public void open() {
        this.setVisibility(VISIBLE);
        // close leaves the image INVISIBLE, so open must show it again along with the panel.
        this.mImagePreview.setVisibility(VISIBLE);
    }

    public void close() {
        this.setVisibility(GONE);
        this.mImagePreview.setVisibility(INVISIBLE);

        // Runs after both views are hidden, so the cleaned-up image is never on screen.
        ViewUtil.cleanupView(this.mImagePreview);
    }
}
