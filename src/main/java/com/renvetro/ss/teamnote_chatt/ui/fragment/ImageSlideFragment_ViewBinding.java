/*
 * Binds ImageSlideFragment's mIvImage to the ivImage view for ButterKnife and clears it again on
 * unbind.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class ImageSlideFragment_ViewBinding implements Unbinder {
	private ImageSlideFragment target;

	@UiThread
	public ImageSlideFragment_ViewBinding(ImageSlideFragment target, View source) {
		this.target = target;

		// Throws if the layout has no ivImage view or it is not an ImageView.
		target.mIvImage	= Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'mIvImage'", ImageView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		ImageSlideFragment target = this.target;
		// Clearing target first makes a repeat unbind throw.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target					= null;

		target.mIvImage				= null;
	}
}
