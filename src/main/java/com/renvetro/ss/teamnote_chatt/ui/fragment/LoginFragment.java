/*
 * Signs a user in with email and password. The login button validates both fields, then
 * callApiLogin builds a BeginTask whose RxJava subscription goes into mCompositeDisposable. A
 * response carrying a user name and password is stored on the App object, and MainActivity is
 * started. Other links open the forgot-password fragment, account restore or the support intent.
 * initView binds the fields and creates mHeaderManager and mCompositeDisposable, which doStartup
 * and onDestroyView rely on. onLoginClicked and onReminderClicked hold a separate ApiHelper path
 * that picks phone or facebook verification and sends reminder mails.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.iid.FirebaseInstanceId;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.AccountRestoreActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.LoginActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TelephonyInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DialogUtils;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BeginTask;
import com.renvetro.ss.teamnote_chatt.ui.response.BeginResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.EmailInputFilter;
import com.renvetro.ss.teamnote_chatt.util.EncDec;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONObject;

public class LoginFragment extends BaseBoundFragment {

	private static final String TAG = LoginFragment.class.getSimpleName();

	/**
	 * Inclusive bounds on the trimmed password: "abc12" (5 characters) or a 21-character value is
	 * rejected with error_login, while lengths 6 through 20 pass.
	 */
	private static final int MIN_LENGTH_PASS = 6;
	private static final int MAX_LENGTH_PASS = 20;

	/**
	 * Verification routes chosen in onLoginClicked's success handler: MULTI asks the user to pick,
	 * while PHONE and FACEBOOK go straight to their flow.
	 */
	private static final int LOGIN_MULTI = 0;
	private static final int LOGIN_PHONE = 1;
	private static final int LOGIN_FACEBOOK = 2;

	@BindView(R.id.edtEmail)
	EditText mEdtEmail;

	@BindView(R.id.edtPassword)
	EditText mEdtPassword;

	private HeaderManager mHeaderManager;
	private TelephonyInfo mTelInfo;
	/**
	 * Recreated in initView for each view and disposed in onDestroyView. A fresh one is needed
	 * because a disposed CompositeDisposable disposes anything added to it at once.
	 */
	private CompositeDisposable mCompositeDisposable;

	/**
	 * Device id passed through EncDec.encSHA1, reset on every login attempt and sent to BeginTask.
	 */
	private String mDevId;
	@Override
	protected View doCreateView(LayoutInflater aInflater, ViewGroup aContainer) {
		return aInflater.inflate(R.layout.activity_login, aContainer, false);
	}

	@Override
	public void onViewCreated(View aView, Bundle aSavedInstanceState) {
		super.onViewCreated(aView, aSavedInstanceState);

		initView(aView);
	}

	private void initView(View aView) {
		// Binding comes first so mEdtEmail, mEdtPassword and the @OnClick handler work. tvRestore
		// is not in the @OnClick list, so it gets a listener by hand.
		ButterKnife.bind(this, aView);
		aView.findViewById(R.id.tvRestore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRestoreClicked();
			}
		});

		// doChangeMode later reads the left and right buttons from this manager, so it must exist
		// before doStartup runs.
		mHeaderManager = new HeaderManager(getActivity(), null, getString(R.string.login), new HeaderManager.BackOnlyHeaderOnClickListener(getActivity()));

		mCompositeDisposable = new CompositeDisposable();
	}

	@Override
	protected void doStartup(){
		doChangeMode();
	}

	@OnClick({R.id.btnRequestLogin, R.id.tvContactSupport, R.id.tvForgotPassword})
	public void onViewClicked(View aView) {
		switch (aView.getId()) {
			case R.id.btnRequestLogin:
				// Both fields are trimmed, so "  abc123  " counts as six characters and a password
				// of only spaces is empty.
				String email = mEdtEmail.getText().toString().trim();
				String pass = mEdtPassword.getText().toString().trim();
				// Checks stop at the first failure in this order: empty email, malformed email,
				// then password length. The last two also move focus to the offending field.
				if (TextUtils.isEmpty(email)) {
					DialogUtils.getAlertDialog(getActivity(), getResources().getString(R.string.iso_email_emailOrPassword_invalid));
					return;
				}
				if (!EmailInputFilter.validation(email)) {
					mEdtEmail.requestFocus();
					DialogUtils.getAlertDialog(getActivity(), getResources().getString(R.string.email_input_information));
					return;
				}
				if (TextUtils.isEmpty(pass) || pass.length() < MIN_LENGTH_PASS || pass.length() > MAX_LENGTH_PASS) {
					mEdtPassword.requestFocus();
					DialogUtils.getAlertDialog(getActivity(), getResources().getString(R.string.error_login));
					return;
				}

				callApiLogin(email, pass);
				break;

			case R.id.tvForgotPassword:
				replaceFragment(R.id.flContainer, new ForgotPasswordFragment(), true);
				break;

			case R.id.tvContactSupport:
				onSupportClicked();
				break;

			default:
				break;
		}
	}

	private void callApiLogin(final String email, String password) {
		// A null Firebase token becomes an empty push id, so BeginTask always gets a string.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		// TelephonyInfo is rebuilt on each attempt, so mDevId always reflects the latest call.
		mTelInfo = new TelephonyInfo(getApplicationContext());
		String deviceId = mTelInfo.getDeviceId();
		mDevId = EncDec.encSHA1(deviceId);
		final String pushId = refreshedToken==null?"":refreshedToken;

		BaseCallbackTask<BeginResponse> task =
				new BeginTask(LoginFragment.this.getActivity(), email, password, "login", "android", mDevId, pushId);
		// Adding the subscription here ties it to the view; onDestroyView disposes it, which ends
		// the callbacks.
		mCompositeDisposable.add(
				task.observable(new BaseCallback.OnFinishCallbackListener() {
					@Override
					public void onSuccess(final Object aResponse, final Headers aHeaders) {
						// instanceof already excludes null; a response of another type ends the
						// call with no message.
						if (aResponse != null && aResponse instanceof BeginResponse) {
							BeginResponse response = (BeginResponse) aResponse;
							// Both returned values must be non-empty; otherwise error_mail_login
							// is shown and the user stays on this screen.
							if (!TextUtils.isEmpty(response.getUserName()) && !TextUtils.isEmpty(response.getPassword())){
								String mUserName = response.getUserName().trim();
								String mPassword = response.getPassword().trim();
								mApp.setUsernameRoot(mUserName);
								mApp.setPassword(mPassword);
								// A new one-entry map keyed by the returned user name, e.g.
								// {name=pw}, is handed to setPasswordMap.
								Map<String ,String> data = new HashMap<>();
								data.put(mUserName,String.valueOf(mPassword));
								mApp.setPasswordMap(data);
								mApp.setUserEmail(email);
								mApp.setAutoAuth(true);
								Intent intent = new Intent(getApplicationContext(), MainActivity.class);
								intent.putExtra(App.EXTRA_FIRST, true);
								// The contacts tab keeps the account's team (or sends it to pick one) before any other tab
								// reads it; EXTRA_FROM keeps this first launch out of the initial registration flow.
								intent.putExtra(App.EXTRA_TAB, MainActivity.TAB_TAG_CONTACTS_GROUP);
								intent.putExtra(App.EXTRA_FROM, LoginActivity.class.getSimpleName());
								startActivity(intent);
							}else{
								DialogUtils.getAlertDialog(getActivity(), getResources().getString(R.string.error_mail_login));
							}
						}
					}

					@Override
					public void onError(final Object aError, final Headers aHeaders) {
						// onError only logs; onFailed below also shows a long generic toast.
						Log.e(TAG, "call begin.php onError");
					}

					@Override
					public void onFailed(final Integer aErrorCode) {
						Log.e(TAG, "call begin.php onFailed");
						Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
					}
				})
		);

	}

	private void doChangeMode() {
		// Casts assume the header's left button is a Button and the right one an ImageView.
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);
		ImageView btnRight = (ImageView) mHeaderManager.getBtnRight();
		btnRight.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads both fields without trimming, sends an empty devid to begin, and on success picks a
	 * verification route from the response.
	 */
	private void onLoginClicked() {
		final String loginEmail = mEdtEmail.getText().toString();
		final String loginPass = mEdtPassword.getText().toString();
		Bundle param = new Bundle();
		param.putAll(CtxUtil.getCommonApiParam(getActivity()));
		param.putString("mode", "login");
		param.putString("devid", "");
		param.putString("login_email", loginEmail);
		param.putString("login_pass", loginPass);
		ApiHelper.call(getActivity(), "https://chat-service.example/api/001/begin.php", param, new ApiHelper.CallAdapter(getActivity()) {
			@Override
			public void onFailure(final JSONObject aJsonObject) {
				if (aJsonObject == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
					return;
				}
				// optString gives an empty string for a missing detail, and splitting that yields
				// no parts. Only a three-part user/login_email/invalid or not_found detail gets
				// its own toast; everything else falls to super.onFailure.
				String detail = aJsonObject.optString("detail");
				String[] details = TextUtils.split(detail, "/");
				String errorText = null;
				if (details.length > 2) {
					if ("user".equals(details[0]) && "login_email".equals(details[1]) && "invalid".equals(details[2])) {
						errorText = getString(R.string.iso_login_invalid);
					}
					if ("user".equals(details[0]) && "login_email".equals(details[1]) && "not_found".equals(details[2])) {
						errorText = getString(R.string.iso_login_notFound);
					}
				}

				if (!TextUtils.isEmpty(errorText)) {
					// エラー
					Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
				} else {
					super.onFailure(aJsonObject);
				}
			}

			@Override
			public boolean onSuccess(final JSONObject aJsonObject) {
				// A missing or JSON null field counts as absent. Examples: type "facebook" with a
				// number gives MULTI, and "facebook" without one gives FACEBOOK. Any other type
				// with a facebook_user_id gives MULTI, and without one gives PHONE.
				int nMfauth = 0;
				String type = aJsonObject.isNull("first_regist_type") ? null : aJsonObject.optString("first_regist_type");
				String number = aJsonObject.isNull("number") ? null : aJsonObject.optString("number");
				String facebookUserId = aJsonObject.isNull("facebook_user_id") ? null : aJsonObject.optString("facebook_user_id");
				if ("facebook".equals(type)) {
					if (TextUtils.isEmpty(number))
						nMfauth = LOGIN_FACEBOOK;
					else
						nMfauth = LOGIN_MULTI;
				} else {
					if (TextUtils.isEmpty(facebookUserId))
						nMfauth = LOGIN_PHONE;
					else
						nMfauth = LOGIN_MULTI;
				}
				if (nMfauth == LOGIN_MULTI) {
					// 選択肢: 0 = Facebook, 1 = 電話番号
					final List<String> items = new ArrayList<>();
					// items and actions are filled in step, so the tapped index selects the
					// matching action; changing one list means changing the other.
					final List<Integer> actions = new ArrayList<>();
					actions.add(0);
					items.add(getString(R.string.com_facebook));
					actions.add(1);
					items.add(getString(R.string.com_phoneNumber));
					final String finalFacebookUserId = facebookUserId;
					new AlertDialog.Builder(getActivity())
							.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									if (which < actions.size()) {
										int action	= actions.get(which);
										switch (action) {
											case 1:
												processPhoneLogin(loginEmail, loginPass);
												// The choice dialog is dismissed only after the next
												// warning dialog has been shown.
												dialog.dismiss();
												break;

											case 0:
												processFacebookLogin(finalFacebookUserId, loginEmail, loginPass);
												dialog.dismiss();
												break;

											default:
												break;
										}
									}
								}
							})
							.setTitle(R.string.msg_select_certification)
							.create()
							.show();
				} else if (nMfauth == LOGIN_PHONE) {
					processPhoneLogin(loginEmail, loginPass);
				} else if (nMfauth == LOGIN_FACEBOOK) {
					processFacebookLogin(facebookUserId,loginEmail,loginPass);

				}
				return true;
			}

		});
	}
	/**
	 * Warns with a dialog that back cannot dismiss. Only OK opens the begin activity carrying the
	 * login email and password; Cancel leaves the user here.
	 */
	private void processPhoneLogin(final String loginEmail, final String loginPass) {
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.iso_login_warning)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = Intents.getBeginActivity(getApplicationContext());
						intent.putExtra(App.EXTRA_FROM, LoginActivity.class.getSimpleName());
						intent.putExtra(App.EXTRA_LOGIN_EMAIL, loginEmail);
						intent.putExtra(App.EXTRA_LOGIN_PASS, loginPass);
						startActivity(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
	/**
	 * Same warning as processPhoneLogin, but the intent also flags facebook login and carries
	 * facebookUserId. That value is null when the response's facebook_user_id was missing or JSON
	 * null.
	 */
	private void processFacebookLogin(final String facebookUserId, final String loginEmail, final String loginPass) {
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.iso_login_warning)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = Intents.getBeginActivity(getApplicationContext());
						intent.putExtra(App.EXTRA_FBLOGIN, true);
						intent.putExtra(App.EXTRA_FROM, LoginActivity.class.getSimpleName());
						intent.putExtra(App.EXTRA_LOGIN_EMAIL, loginEmail);
						intent.putExtra(App.EXTRA_LOGIN_PASS, loginPass);
						intent.putExtra(App.EXTRA_FACEBOOK_USER_ID, facebookUserId);
						startActivity(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Prefills a custom dialog with the typed email, and OK posts a remind request for whatever
	 * the dialog field then holds. Only Cancel or a successful request closes the dialog, so after
	 * a failure the user can correct the address and retry.
	 */
	private void onReminderClicked() {
		final String email = mEdtEmail.getText().toString();
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.iso_login_reminder_title)
				.setMessage(R.string.iso_login_reminder_message)
				.setCancelable(false)
				.create();
		View view = View.inflate(getActivity(), R.layout.dialog_reminder, null);
		final EditText edtEmail = (EditText) view.findViewById(R.id.myEmail);
		Button btnOK = (Button) BaseFragment.getViewById(view, R.id.myOK);
		Button btnCancel = (Button) BaseFragment.getViewById(view, R.id.myCancel);
		edtEmail.setText(email);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String email = edtEmail.getText().toString();
				Bundle param = new Bundle();
				param.putAll(CtxUtil.getCommonApiParam(getActivity()));
				param.putString("mode", "remind");
				param.putString("login_email", email);
				ApiHelper.call(getActivity(), "https://chat-service.example/api/001/email_entry.php", param, new ApiHelper.CallAdapter(getActivity()) {
					@Override
					public void onFailure(final JSONObject aJsonObject) {
						if (aJsonObject == null) {
							Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
							return;
						}
						// Same detail parsing as ForgotPasswordFragment.onViewClicked. A
						// three-part not_found detail gets its own message, other three-part
						// details fall to super.onFailure, and anything shorter shows the
						// disconnect message.
						String detail = (aJsonObject.has("detail")) ? aJsonObject.optString("detail") : null;
						String errorText = null;
						if (!TextUtils.isEmpty(detail)) {
							String[] details = TextUtils.split(detail, "/");
							if (details.length > 2) {
								// エラー
								if ("user".equals(details[0]) && "login_email".equals(details[1]) && "not_found".equals(details[2])) {
									errorText = getString(R.string.iso_login_notFound);
								}
							} else {
								errorText = getString(R.string.msg_networkDisconnected);
							}
						} else {
							errorText = getString(R.string.msg_networkDisconnected);
						}

						if (!TextUtils.isEmpty(errorText)) {
							// エラー
							Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
						} else {
							super.onFailure(aJsonObject);
						}
					}

					@Override
					public boolean onSuccess(final JSONObject aJsonObject) {
						// The input dialog closes before the confirmation opens, so only one is on
						// screen.
						dialog.dismiss();
						new AlertDialog.Builder(getActivity())
								.setMessage(R.string.iso_login_reminder_done)
								.setPositiveButton(android.R.string.ok, null)
								.setCancelable(false)
								.create()
								.show();
						return true;
					}

				});
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});
		// Zero spacing lets the inflated layout fill the dialog; the view is set before show so it
		// is part of the dialog's content.
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	private void onRestoreClicked() {
		startActivity(new Intent(getApplicationContext(), AccountRestoreActivity.class));
	}

	private void onSupportClicked() {
		startActivity(mApp.getInquiryIntent());
	}

	@Override
	protected void doInitialize() {}

	@Override
	protected void doFinalize() {

	}

	@Override
	public void onDestroyView() {
		// Disposing before super ends BeginTask callbacks, so they no longer reach mApp or the
		// views after this view is gone.
		mCompositeDisposable.dispose();
		super.onDestroyView();
	}

}
