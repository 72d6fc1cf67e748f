/*
 * Shows a web page in a full-screen dialog with no title bar, with optional positive and negative
 * buttons configured through the nested Builder. The constructor inflates the layout, finds the
 * views and installs a WebView client that cancels the dialog when a page fails to load.
 * Builder.create copies the URL into mUrl and sets up the buttons, and onCreate loads that URL
 * when the dialog is first shown. dismiss cleans up and drops the WebView the first time it runs
 * while the dialog is showing.
 */
package com.renvetro.ss.teamnote_chatt.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.BasicWebViewClient;

public class WebAlertDialog extends Dialog {

	WebView myWebView;
	Button myPositiveButton;
	Button myNegativeButton;
	/**
	 * Set by Builder.create before the dialog is shown, and read once in onCreate.
	 */
	String mUrl;

	public WebAlertDialog(Activity mActivity) {
		super(mActivity, R.style.DialogWeb);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_web_alert);
		// Called after setContentView so the window fills the screen in both directions.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		myWebView = (WebView) findViewById(R.id.myWebView);
		myPositiveButton = (Button) findViewById(R.id.myPositiveButton);
		myNegativeButton = (Button) findViewById(R.id.myNegativeButton);

		BasicWebViewClient.setupWebView(myWebView, false);
		myWebView.setWebViewClient(new BasicWebViewClient(mActivity) {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Uses cancel rather than dismiss, so the OnCancelListener set through the builder
				// runs, and the overridden dismiss below still cleans up the WebView.
				WebAlertDialog.this.cancel();
			}

			@Override
			protected void onDefaultAction(WebView view, String url) {
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs on the first show, after create has already copied mUrl, so the page loads
		// only when the dialog appears.
		myWebView.loadUrl(mUrl);
	}

	@Override
	public void dismiss() {
		// The cleanup runs only while the dialog is showing, and super.dismiss then hides it, so a
		// second dismiss call skips the cleanup and does not touch the null WebView.
		if (isShowing()) {
			BasicWebViewClient.cleanupWebView(myWebView);
			myWebView = null;
		}
		super.dismiss();
	}

	/**
	 * Collects the button, cancel and URL settings, and applies them to a new dialog only in
	 * create.
	 */
	public static class Builder {
		private Activity mActivity;
		/**
		 * The flag records that a positive button was requested; create changes the button's
		 * visibility and click handling only when it is true.
		 */
		private boolean mPositiveButton = false;
		private CharSequence mPositiveButtonText;
		private DialogInterface.OnClickListener mPositiveButtonListener;
		private boolean mNegativeButton = false;
		private CharSequence mNegativeButtonText;
		private DialogInterface.OnClickListener mNegativeButtonListener;
		/**
		 * Unless setCancelable(true) is called, the built dialog is not cancelable.
		 */
		private boolean mCancelable = false;
		private DialogInterface.OnCancelListener mCancelListener;
		private String mUrl;

		public Builder(Activity mActivity) {
			this.mActivity = mActivity;
		}

		/** WebAlertDialog表示するに際に読み込ませるべきURLを指定する
		 *
		 * @param mUrl WebAlertDialog表示するに際に読み込ませるべきURL
		 * @return WebAlertDialog.Builder
		 */
		public Builder setUrl(String mUrl) {
			this.mUrl = mUrl;
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
			// Looks up the string resource through the activity, then uses the CharSequence
			// overload.
			return setPositiveButton(mActivity.getResources().getString(resId), listener);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mPositiveButton = true;
			mPositiveButtonText = text;
			mPositiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(mActivity.getResources().getString(resId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mNegativeButton = true;
			mNegativeButtonText = text;
			mNegativeButtonListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			mCancelListener = onCancelListener;
			return this;
		}

		public WebAlertDialog create() {
			// The constructor has already found the buttons, so they can be configured here before
			// the dialog is ever shown.
			final WebAlertDialog dialog = new WebAlertDialog(mActivity);

			dialog.mUrl = mUrl;

			if (mPositiveButton) {
				dialog.myPositiveButton.setVisibility(View.VISIBLE);
				dialog.myPositiveButton.setText(mPositiveButtonText);
				dialog.myPositiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPositiveButtonListener != null) {
							// Both buttons pass 0 as the which argument, so a listener shared by
							// both cannot tell them apart by it.
							mPositiveButtonListener.onClick(dialog, 0);
						}
						// The dialog is dismissed after the listener runs, and also when no
						// listener was given.
						dialog.dismiss();
					}
				});
			}

			if (mNegativeButton) {
				dialog.myNegativeButton.setVisibility(View.VISIBLE);
				dialog.myNegativeButton.setText(mNegativeButtonText);
				dialog.myNegativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mNegativeButtonListener != null) {
							mNegativeButtonListener.onClick(dialog, 0);
						}
						dialog.dismiss();
					}
				});
			}

			dialog.setCancelable(mCancelable);
			// The listener runs when the user cancels a cancelable dialog and also when the
			// WebView reports a load error.
			dialog.setOnCancelListener(mCancelListener);

			return dialog;
		}

	}

}
