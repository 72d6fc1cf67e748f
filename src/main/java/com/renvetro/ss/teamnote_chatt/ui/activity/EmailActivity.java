/*
 * Lets the user register a login email and password through a two-page ViewFlipper: an entry page
 * and a page that confirms the submitted address. sendAuth validates the form and posts it, with
 * the stored username and password, to the email entry API. On success it records the address as
 * the pending email and flips to the second page. The header buttons, the back key and Cancel all
 * depend on which page is shown and on whether the app's auth mode is restore_begin; in that mode
 * the user cannot leave the entry page. Google sign-in is used only to fill in the address field.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.GoogleAccountManager;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.EmailInputFilter;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONObject;

public class EmailActivity extends BaseBoundActivity implements View.OnClickListener {
	private static final String TAG = EmailActivity.class.getSimpleName();

	/**
	 * Child indices of myViewFlipper: the layout's first child must be the entry page and the
	 * second the confirmation page.
	 */
	private static final int VF_CHILD_AUTH = 0;
	private static final int VF_CHILD_RUN = 1;

	private ViewFlipper myViewFlipper;
	private TextView myNote, myTitle;
	private EditText myLoginEmail, myLoginPass1, myLoginPass2;
	private Button mySendAuth, mySendClear, myCancel, myGoogle;
	private ScrollView myEmail1Layout, myEmail2Layout;
	private TextView myInputEmail;

	private GoogleAccountManager mGoogleAccountManager;

	private HeaderManager mHeaderManager;
	private String mFrom;
	/**
	 * True when the app's auth mode is restore_begin. In that mode back navigation and Cancel are
	 * hidden, so the form has to be submitted.
	 */
	private boolean isAuthmodeRestore;

	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

	private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

		@Override
		public void onClickBtnLeft(View v) {
			onBackPressed();
		}

		@Override
		public void onClickBtnRight(View v) {
			// The right button is only made visible on the confirmation page, and this check keeps
			// a click on the entry page from closing the screen.
			if (isInRunPage()) {
				finish();
			}
		}
	}

	@Override
	protected void doInitialize() {
		// none
	}

	@Override
	protected void doCreate() {
		setContentView(R.layout.activity_email);

		mHeaderManager = new HeaderManager(this, null, getString(R.string.change_password), mHeaderOnClickListener);

		mGoogleAccountManager = new GoogleAccountManager(getApplicationContext(), this, null);

		myViewFlipper = getViewById(R.id.myViewFlipper);
		myNote = getViewById(R.id.myNote);

		myLoginEmail = getViewById(R.id.edtEmail);
		myLoginPass1 = getViewById(R.id.myLoginPass1);
		myLoginPass2 = getViewById(R.id.myLoginPass2);
		mySendAuth = getViewById(R.id.mySendAuth);
		myCancel = getViewById(R.id.myCancel);
		myGoogle = getViewById(R.id.myGoogle);

		myEmail1Layout = getViewById(R.id.myEmail1Layout);
		myEmail2Layout = getViewById(R.id.myEmail2Layout);

		myInputEmail = getViewById(R.id.myInputEmail);

		mySendAuth.setOnClickListener(this);
		myCancel.setOnClickListener(this);
		myGoogle.setOnClickListener(this);

		String uTmpEmail = "";
		// Prefills the pending address if one is stored, otherwise the confirmed one. For example,
		// an empty pending value with a stored confirmed address shows the confirmed address.
		String uEmail = mApp.getUserEmail();
		if (!TextUtils.isEmpty(mApp.getUserTmpEmail())) uTmpEmail = mApp.getUserTmpEmail();
		else uTmpEmail = uEmail;

		myLoginEmail.setText(uTmpEmail);
		myLoginPass1.setText(null);
		myLoginPass2.setText(null);

		myTitle = getViewById(R.id.myTitle);
		myTitle.setTextSize(16);

		mFrom = getIntent().getStringExtra(App.EXTRA_FROM);

		// Read once here, so a change of auth mode while the screen is open is not picked up.
		isAuthmodeRestore = ("restore_begin".equals(mApp.getAuthMode()));
		if (isAuthmodeRestore) {
			myCancel.setVisibility(View.GONE);
			mHeaderManager.getBtnLeft().setVisibility(View.GONE);
		}
	}

	@Override
	protected void doStartup() {
		// Both methods use fields assigned in doCreate, and doChangeMode reads the flipper's
		// displayed child, so they must run after doCreate.
		doChangeMode();
		doRefresh(false);
	}

	@Override
	protected void doFinalize() {
		// none
	}

	@Override
	public void onBackPressed() {
		// Back from the confirmation page returns to the entry page. On the entry page, back is
		// ignored in restore mode so the user cannot skip the step.
		if (isInRunPage()) moveToAuthPage();
		else {
			if (!isAuthmodeRestore) super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mySendAuth:
				sendAuth();
                break;

			case R.id.myCancel:
				finish();
				break;

			case R.id.myGoogle:
				doGoogleLogin();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// All request codes are forwarded unchanged, so picking out the Google sign-in result is
		// left to the manager.
		mGoogleAccountManager.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("SetTextI18n")
	private void doChangeMode() {
		Button btnLeft = mHeaderManager.getBtnLeft();
		Button btnRight = mHeaderManager.getBtnRight();

		// The left button shows everywhere except on the entry page in restore mode. The right
		// button shows only on the confirmation page outside restore mode. For example, restore
		// mode on the confirmation page shows Back but no Close.
		if (isInRunPage() || !isAuthmodeRestore) {
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setText(R.string.com_back);
		}
		else {
			btnLeft.setVisibility(View.GONE);
		}

		if (isInRunPage() && !isAuthmodeRestore) {
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(R.string.com_close);
		}
		else {
			// INVISIBLE rather than GONE keeps the button's space, so the header layout stays the
			// same whether or not Close is shown.
			btnRight.setVisibility(View.INVISIBLE);
			btnRight.setText(null);
		}
	}

	private void doRefresh(boolean clear) {
		String uTmpEmail = "";
		String uEmail = mApp.getUserEmail();
		if (!TextUtils.isEmpty(mApp.getUserTmpEmail())) uTmpEmail = mApp.getUserTmpEmail();
		else uTmpEmail = uEmail;
		// With clear false, only the confirmation password is emptied and the typed address and
		// first password stay. sendClear passes true to reset them after the address is removed.
		if (clear) {
			myLoginEmail.setText(uTmpEmail);
			myLoginPass1.setText(null);
		}
		myLoginPass2.setText(null);

		// The theme background is used only when the screen is opened from AuthActivity, which is
		// identified by its simple class name in the EXTRA_FROM extra. Any other value, or none,
		// gives white.
		if (!TextUtils.isEmpty(mFrom) && AuthActivity.class.getSimpleName().equals(mFrom)) {
			myEmail1Layout.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "BACKGROUND_COLOR"));
			myEmail2Layout.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "BACKGROUND_COLOR"));
		}
		else {
			myEmail1Layout.setBackgroundColor(Color.WHITE);
			myEmail2Layout.setBackgroundColor(Color.WHITE);
		}
	}

	private void onSendClearClicked() {
		DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sendClear();
			}
		};

		new AlertDialog.Builder(getActivity())
			.setMessage(R.string.iso_email_confirm_sendClear)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, clear)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	private boolean isInRunPage() {
		return (myViewFlipper.getDisplayedChild() == VF_CHILD_RUN);
	}

	@SuppressLint("SetTextI18n")
	private void moveToAuthPage() {
		// The rightward animations play the return as the reverse of moveToRunPage's leftward
		// slide.
		myViewFlipper.setInAnimation(getActivity(), R.anim.move_in_right);
		myViewFlipper.setOutAnimation(getActivity(), R.anim.move_out_right);
		myViewFlipper.setDisplayedChild(VF_CHILD_AUTH);

		mHeaderManager.setTitleText(getResources().getString(R.string.change_password), 0);
		myTitle.setTextSize(16);

		doChangeMode();
	}

	@SuppressLint("SetTextI18n")
	private void moveToRunPage() {
		myViewFlipper.setInAnimation(getActivity(), R.anim.move_in_left);
		myViewFlipper.setOutAnimation(getActivity(), R.anim.move_out_left);
		myViewFlipper.setDisplayedChild(VF_CHILD_RUN);

        String email = myLoginEmail.getText().toString().trim(); //입력한 메일
        mHeaderManager.setTitleText(getResources().getString(R.string.mail_authentication), 0);
		myTitle.setTextSize(20);

		myInputEmail.setText(email);

		TextView tv;

		tv = getViewById(R.id.emailDesc3);
		tv.setText(getResources().getString(R.string.iso_email_desc6));

		tv = getViewById(R.id.emailDesc5);
		SpannableString spnMailTotal = new SpannableString(tv.getText().toString());
		// Colours characters 32 through 62 of the resource text, since end index 63 is exclusive.
		// The text must be at least 63 characters long or setSpan throws.
		spnMailTotal.setSpan(new ForegroundColorSpan(Color.rgb(0, 89, 178)), 32, 63, 0);
		tv.setText(spnMailTotal);

		// Called after setDisplayedChild, so isInRunPage already reports the new page when the
		// header buttons are set.
		doChangeMode();
	}

	/**
	 * The checks run in order and stop at the first failure: empty address, address rejected by
	 * EmailInputFilter, empty password, then a password that differs from its confirmation. For
	 * example, matching passwords still fail if the address is empty. The address is sent
	 * untrimmed, although moveToRunPage shows it trimmed.
	 */
	private void sendAuth() {
		String email = myLoginEmail.getText().toString();
		String pass1 = myLoginPass1.getText().toString();
		String pass2 = myLoginPass2.getText().toString();

		if (TextUtils.isEmpty(email)) {
			Toast.makeText(getApplicationContext(), R.string.iso_email_emailOrPassword_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!EmailInputFilter.validation(email)) {
			Toast.makeText(getApplicationContext(), R.string.email_input_information, Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(pass1)) {
			Toast.makeText(getApplicationContext(), R.string.iso_email_emailOrPassword_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!pass1.equals(pass2)) {
			Toast.makeText(getApplicationContext(), R.string.iso_email_pass_mismatch, Toast.LENGTH_SHORT).show();
			return;
		}

		Bundle params = new Bundle();
		params.putAll(CtxUtil.getCommonApiParam(getActivity()));
		params.putString("mode", "web_auth");
		params.putString("username", mApp.getUsername());
		// The account's stored username and password authenticate the request, while login_email
		// and login_pass carry the new values.
		params.putString("password", mApp.getPassword());
		params.putString("login_email", email);
		params.putString("login_pass", pass1);
		ApiHelper.call(this, "https://api.example/api/001/email_entry.php", params, new ApiHelper.CallAdapter(this) {

			@Override
			public void onFailure(JSONObject responseBody) {
				if (responseBody == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
				}
				else {
					// The server's detail is split on slashes. For example,
					// user/login_email/already_used yields three parts and maps to the
					// already-used message. A detail with fewer than three parts, or with no
					// match, goes to the adapter's default handling.
					String[] detailArr = TextUtils.split(responseBody.optString("detail"), "/");
					String msg = null;
					if (detailArr.length > 2) {
						if ("user".equals(detailArr[0]) && "login_email".equals(detailArr[1]) && "invalid".equals(detailArr[2])) {
							msg = getString(R.string.iso_email_emailOrPassword_invalid);
						}
						if ("user".equals(detailArr[0]) && "login_pass".equals(detailArr[1]) && "invalid".equals(detailArr[2])) {
							msg = getString(R.string.iso_email_emailOrPassword_invalid);
						}
						if ("user".equals(detailArr[0]) && "login_email".equals(detailArr[1]) && "already_used".equals(detailArr[2])) {
							msg = getString(R.string.iso_email_alreadyUsed);
						}
					}
					if (!TextUtils.isEmpty(msg)) {
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
					else super.onFailure(responseBody);
				}
			}

			@Override
			public boolean onSuccess(JSONObject responseBody) {
				// email is the field value captured when the request was built, not what the field
				// holds when the response arrives.
				mApp.setUserTmpEmail(email);
				moveToRunPage();
				return true;
			}

		});
	}

	/**
	 * Removes the registered address on the server. On success both stored addresses become empty,
	 * so doRefresh(true) empties the address field and the password fields.
	 */
	private void sendClear() {
		Bundle params = new Bundle();
		params.putAll(CtxUtil.getCommonApiParam(getActivity()));
		params.putString("mode", "clear");
		params.putString("username", mApp.getUsername());
		params.putString("password", mApp.getPassword());
		ApiHelper.call(this, "https://api.example/api/001/email_entry.php", params, new ApiHelper.CallAdapter(this) {

			@Override
			public boolean onSuccess(JSONObject responseBody) {
				mApp.setUserEmail("");
				mApp.setUserTmpEmail("");
				doRefresh(true);
				return true;
			}

			@Override
			public void onFailure(JSONObject responseBody) {
				// Unlike sendAuth, a failure that carries a response body shows nothing, because
				// the adapter's default handling is not called.
				if (responseBody == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	private void doGoogleLogin() {
		mGoogleAccountManager.doSignIn(new GoogleAccountManager.OnSignInResultListener() {
			@Override
			public void onSignInResultSuccess(GoogleSignInResult signInResult) {
				GoogleSignInAccount account = signInResult.getSignInAccount();
				// Only the account's address is used; it is copied into the field for the user to
				// submit, and sign-out follows at once.
				myLoginEmail.setText(account.getEmail());

				mGoogleAccountManager.doSignOut();
			}

			// A failed sign-in leaves the address field as it was.
			@Override
			public void onSignInResultFailed(GoogleSignInResult signInResult) {
			}

		});
	}
}
