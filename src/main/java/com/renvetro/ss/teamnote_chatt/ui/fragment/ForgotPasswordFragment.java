/*
 * Lets a user request a password reminder mail: tapping send validates the typed address, posts a
 * remind request with the app's common parameters, and reports the result as an alert, a toast or
 * the adapter's default failure handling. ButterKnife binding in onViewCreated comes before
 * initView, which builds the header. doInitialize then shows the header's left button as a back
 * button.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DialogUtils;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.EmailInputFilter;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONObject;

public class ForgotPasswordFragment extends BaseBoundFragment {

	/**
	 * mMode is never reassigned in this class, so the header's left button always triggers back.
	 */
	private static final int MODE_VIEW							= 0;

	@BindView(R.id.edtEmail)
	EditText mEdtEmail;

	private HeaderManager mHeaderManager;

	private HeaderOnClickListener mHeaderOnClickListener		= new HeaderOnClickListener();

	private int mMode											= MODE_VIEW;

	@Override
	protected View doCreateView(LayoutInflater aInflater, ViewGroup aContainer) {
		return aInflater.inflate(R.layout.fragment_forgot_password, aContainer, false);
	}

	@Override
	public void onViewCreated(View aView, Bundle aSavedInstanceState) {
		super.onViewCreated(aView, aSavedInstanceState);

		// Must run before any send click, since onViewClicked reads the bound mEdtEmail.
		ButterKnife.bind(this, aView);

		initView(aView);
		initAction();
	}

	private void initView(View aView) {
		mHeaderManager	= new HeaderManager(getActivity(), null, getString(R.string.forgot_password), mHeaderOnClickListener);
	}

	private void initAction() {}

	@OnClick({R.id.imgSend})
	public void onViewClicked() {
		// The text is not trimmed, so leading or trailing spaces reach EmailInputFilter.validation
		// and the request exactly as typed.
		String email = mEdtEmail.getText().toString();
		if (!EmailInputFilter.validation(email)) {
			mEdtEmail.requestFocus();
			DialogUtils.getAlertLongMessageDialog(getActivity(), getResources().getString(R.string.email_input_information));
			return;
		}

		// パスワードリマインダーメールの送信要求
		Bundle param = new Bundle();
		// Common parameters go in first, so the mode and login_email keys put below replace any
		// same-named common ones.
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
				// detail is split on slashes: "user/login_email/not_found" gives three parts and
				// the not-found message. Three or more parts that match nothing leave errorText
				// null and fall to super.onFailure. Fewer parts, or a missing or empty detail,
				// show the disconnect message.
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
				// Back presses and outside touches cannot dismiss this alert; OK only closes it,
				// and the fragment stays on screen.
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

	private void doChangeMode() {
		// Cast assumes the header layout's left button is a Button; it needs mHeaderManager from
		// initView.
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);
	}

	@Override
	protected void doInitialize() { doChangeMode(); }

	@Override
	protected void doFinalize() {}

	@Override
	protected void doStartup() {}

	/**
	 * Only the left button is overridden; other header clicks keep BaseHeaderOnClickListener's
	 * behaviour.
	 */
	private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
		@Override
		public void onClickBtnLeft(View aView) { if (mMode == MODE_VIEW) getActivity().onBackPressed(); }
	}
}
