/*
 * Shows a toggle for whether the friend-plaza menu is displayed, starting from the app's stored
 * flag. Each change sends the new value to the server. The app flag is updated only when the
 * response status is "ok". With no network, on failure or on any other response, the toggle is
 * reset to its previous position. Resets detach the listener first, so putting the toggle back
 * does not send another request.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendPlazaDispMenuSettingActivity extends BaseBoundActivity {
	private static final String TAG = FriendPlazaDispMenuSettingActivity.class.getSimpleName();

	private HeaderManager mHeaderManager;
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	private ToggleButton myFriendPlazaMenuDisp;

	@Override
	protected void doInitialize() {

	}

	@Override
	protected void doCreate() {
		boolean largeFontMode = mApp.getLargeFontMode();

		if (largeFontMode) {
			setContentView(R.layout.activity_friend_plaza_disp_menu_setting_simple);
		} else {
			setContentView(R.layout.activity_friend_plaza_disp_menu_setting);
		}
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_friendplaza_menu_setting), mHeaderOnClickListener);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

		// Kept in a field so that every revert can reattach the same listener instance.
		mOnCheckedChangeListener = getOnCheckedChangeListene();
		myFriendPlazaMenuDisp = (ToggleButton) getViewById(R.id.myFriendPlazaMenuDisp);
		// The initial state is set before the listener is attached, so opening the screen sends no
		// request.
		myFriendPlazaMenuDisp.setChecked(mApp.isFriendPlazaDispMenu());
		myFriendPlazaMenuDisp.setOnCheckedChangeListener(mOnCheckedChangeListener);

		if (largeFontMode) {
			// Large font mode enlarges the title to 24sp and the toggle text to 18sp.
			mHeaderManager.getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			myFriendPlazaMenuDisp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
	}

	@Override
	protected void doStartup() {

	}

	@Override
	protected void doFinalize() {

	}

	private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListene() {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFriendCircleDispMenu(isChecked);
			}
		};
	}

	private void updateFriendCircleDispMenu(final boolean flag) {
		// Offline, the toggle is put back at once and no request is made.
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
			myFriendPlazaMenuDisp.setOnCheckedChangeListener(null);
			// !flag is the position the toggle had before the user's tap.
			myFriendPlazaMenuDisp.setChecked(!flag);
			myFriendPlazaMenuDisp.setOnCheckedChangeListener(mOnCheckedChangeListener);
			return;
		}

		// 表示フラグを更新するパラメータを作成
		Bundle param = new Bundle();
		// Common API parameters plus the stored credentials are sent with the update.
		param.putAll(CtxUtil.getCommonApiParam(mApp));
		param.putString("username", mApp.getUsername());
		param.putString("password", mApp.getPassword());
		// パラメータにbooleanは指定できないのでflagにより0,1を設定
		param.putString("data[is_friend_circle_menu_disp]", flag ? "1" : "0");

		// 表示設定を変更する
		ApiHelper.callSilent(mApp, "https://service.example/api/001/update.php", param, new ApiHelper.CallAdapter(mApp) {
			@Override
			public boolean onSuccess(JSONObject result) {
				// A null result counts as failure: the toggle is reverted and false is returned.
				if (result == null) {
					rollback();
					return false;
				}

				try {
					// 返値のstatusを判定
					if ("ok".equals(result.getString("status"))) {
						// ApplicationContextの変数を変更する
						FriendPlazaDispMenuSettingActivity.this.mApp.setFriendPlazaDispMenu(flag);
					} else {
						rollback();
					}

				} catch (JSONException e) {
					// getString throws when status is missing or not convertible to a string, and
					// that case also reverts.
					rollback();
					return false;
				}

				return true;
			}

			@Override
			public void onFailure(JSONObject result) {
				// Failure leaves the app flag unchanged and only restores the toggle.
				rollback();
			}

			// Detach, set and reattach, so the restored state does not trigger
			// updateFriendCircleDispMenu again.
			private void rollback() {
				myFriendPlazaMenuDisp.setOnCheckedChangeListener(null);
				myFriendPlazaMenuDisp.setChecked(!flag);
				myFriendPlazaMenuDisp.setOnCheckedChangeListener(mOnCheckedChangeListener);
			}
		});
	}

}
