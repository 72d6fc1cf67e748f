/*
 * Posts the text passed in the launching Intent to the user's Facebook wall, logging in first when
 * FacebookManager reports that authorisation is needed. Once the session no longer needs auth,
 * recommendFacebook calls itself again to do the post. A failed login, a failed post and a
 * successful post each end in a dialog whose OK button finishes the activity. Activity results are
 * forwarded to FacebookManager.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.renvetro.ss.common.FacebookManager;
import com.renvetro.ss.teamnote_chatt.R;

public class FacebookActivity extends BaseFragmentActivity {
	private FacebookManager mFacebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFacebook = new FacebookManager(this, savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Missing extras give an empty message; extras without EXTRA_TEXT give null, which is
		// passed on as is.
		String msg = (extras != null) ? extras.getString(Intent.EXTRA_TEXT) : "";
		recommendFacebook(msg);
	}

	private void recommendFacebook(final String msg) {
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		};
		if (mFacebook.isNeedAuth()) {
			mFacebook.login(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					// The callback may run for several session states. Only an authorised session
					// triggers the post, only CLOSED_LOGIN_FAILED shows an error, and other states
					// do nothing.
					if (!mFacebook.isNeedAuth()) {
						recommendFacebook(msg);
					}
					else if (state == SessionState.CLOSED_LOGIN_FAILED) {
						new AlertDialog.Builder(FacebookActivity.this)
							.setTitle(R.string.fb_title_tellbyFacebook)
							.setMessage(R.string.fb_err_failedToSend)
							.setPositiveButton(android.R.string.ok, okClick)
							.show();
					}
				}
			});
		}
		else {
			mFacebook.postWall(msg, new FacebookManager.OnPostWallListener() {
				// Owned by this listener alone; showProgressDialog and hideProgressDialog keep at
				// most one dialog open.
				private ProgressDialog mProgressDlg = null;

				@Override
				public void onStart() {
					showProgressDialog();
				}

				@Override
				public void onSuccess() {
					hideProgressDialog();
					new AlertDialog.Builder(FacebookActivity.this)
						.setTitle(R.string.fb_title_tellbyFacebook)
						.setMessage(R.string.fb_info_sent)
						.setPositiveButton(android.R.string.ok, okClick)
						.show();
				}

				@Override
				public void onError() {
					hideProgressDialog();
					new AlertDialog.Builder(FacebookActivity.this)
						.setTitle(R.string.fb_title_tellbyFacebook)
						.setMessage(R.string.fb_err_failedToSend)
						.setPositiveButton(android.R.string.ok, okClick)
						.show();
				}

				private void showProgressDialog() {
					// Dismisses any dialog left from an earlier onStart before creating a new one.
					hideProgressDialog();
					mProgressDlg = new ProgressDialog(FacebookActivity.this);
					mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDlg.setMessage(getString(R.string.msg_wait));
					// Not cancelable, so the dialog stays until onSuccess or onError dismisses it.
					mProgressDlg.setCancelable(false);
					mProgressDlg.show();
				}

				private void hideProgressDialog() {
					if (mProgressDlg != null) {
						mProgressDlg.dismiss();
						mProgressDlg = null;
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFacebook.onActivityResult(requestCode, resultCode, data);
	}

}
