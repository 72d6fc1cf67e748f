/*
 * Wires ForgotPasswordFragment to its layout for ButterKnife.bind: the constructor fills mEdtEmail
 * and routes send clicks to onViewClicked, and unbind undoes both so the fragment stops holding
 * views.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class ForgotPasswordFragment_ViewBinding implements Unbinder {
	private ForgotPasswordFragment target;

	/**
	 * Kept only so unbind can remove the click listener set on the send view.
	 */
	private View view2131296631;

	@UiThread
	public ForgotPasswordFragment_ViewBinding(final ForgotPasswordFragment target, View source) {
		this.target = target;

		View view;
		target.mEdtEmail = Utils.findRequiredViewAsType(source, R.id.edtEmail, "field 'mEdtEmail'", EditText.class);
		view = Utils.findRequiredView(source, R.id.imgSend, "method 'onViewClicked'");
		view2131296631 = view;
		// DebouncingOnClickListener ignores near-simultaneous repeat taps, so such taps call
		// onViewClicked once.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onViewClicked();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		ForgotPasswordFragment target = this.target;
		// A second unbind throws rather than clearing twice.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mEdtEmail	= null;

		view2131296631.setOnClickListener(null);
		view2131296631		= null;
	}
}
