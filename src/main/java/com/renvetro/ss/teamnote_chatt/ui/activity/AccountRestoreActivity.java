/*
 * Lets a user ask for account recovery by entering a phone number with its country, a nickname and
 * an ID. The constructor builds the list of ISO 3166 country codes sorted by display name.
 * doCreate wires the views, preselects a country from TelephonyInfo or the default locale,
 * prefills the number, and closes the screen at once if no device ID is available. Confirm
 * validates the fields, checks the network and posts them to the restore endpoint. An "ok" status
 * leads through a warning dialog to BeginActivity with the country, number and ID as extras; any
 * other outcome shows an error.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.inputfilter.UserIdInputFilter;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TelephonyInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AccountRestoreActivity extends BaseNonboundActivity implements View.OnClickListener {

	private static final String TAG = AccountRestoreActivity.class.getSimpleName();

	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	// Views
	private Spinner myCountry;
	private EditText myNumber;
	private EditText myNickname;
	private EditText myId;
	private Button myConfirm;
	private TelephonyInfo mTelephonyInfo;
	private ProgressBar myProgressBar;

	private ArrayAdapter<String> mCountryAdapter;
	/**
	 * Holds upper-case ISO codes in display-name order. Spinner positions index into this list,
	 * and setPhoneCountry and getPhoneCountry depend on it.
	 */
	private final List<String> mCountryList;

	/**
	 * Runs when the activity is instantiated, so names come from the default locale at that
	 * moment. Codes whose display name is empty or equals the code itself, ignoring case, are
	 * dropped. Sorting uses String.compareTo on the names, an ordering by character code rather
	 * than locale collation. The result keeps only the codes, e.g. ["JP", "Japan"] becomes "JP".
	 */
	public AccountRestoreActivity() {
        List<String[]> list = new ArrayList<>();
        for (String iso3166: App.COUNTRY_LIST) {
            String country = new Locale("", iso3166).getDisplayCountry();
            if (!TextUtils.isEmpty(country) && !country.equalsIgnoreCase(iso3166)) {
                list.add(new String[]{iso3166, country});
            }
        }
        Collections.sort(list, new Comparator<String[]>() {
            @Override
            public int compare(String[] s1, String[] s2) {
                return s1[1].compareTo(s2[1]);
            }
        });
        mCountryList = new ArrayList<>();
        for (String[] countryItem: list) {
            mCountryList.add(countryItem[0]);
        }
    }

	@Override
	protected void doCreate() {
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_account_restore_simple);
		} else {
			setContentView(R.layout.activity_account_restore);
		}

		// ヘッダ設定
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_account_restore), mHeaderOnClickListener);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setText(R.string.com_back);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnLeft.setVisibility(android.view.View.VISIBLE);

		myCountry = (Spinner) getViewById(R.id.myCountry);
		myNumber = (EditText) getViewById(R.id.myNumber);
		myNickname = (EditText) getViewById(R.id.myNickname);
		// The ID field is the view with id edtLastName.
		myId = (EditText) getViewById(R.id.edtLastName);
		myConfirm = (Button) getViewById(R.id.myConfirm);
		myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);

		myConfirm.setOnClickListener(this);
		// Input is filtered by UserIdInputFilter and capped at 20 characters.
		myId.setFilters(new InputFilter[] {
				new UserIdInputFilter(),
				new InputFilter.LengthFilter(20)
		});
		// The spinner items are raw codes; both the closed view and the dropdown rows are
		// relabelled through getDisplayText, e.g. "JP" under an English locale shows "Japan (JP)".
		mCountryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mCountryList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				if (v instanceof TextView) {
					((TextView) v).setText(getDisplayText(position));
				}
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				if (v instanceof TextView) {
					((TextView) v).setText(getDisplayText(position));
				}
				return v;
			}

			private String getDisplayText(int position) {

                String iso3166 = getItem(position);

                String country = new Locale("", iso3166).getDisplayCountry();
                // Falls back to "- (XX)" when the locale has no proper name for the code.
                if (TextUtils.isEmpty(country) || country.equalsIgnoreCase(iso3166)) {
                    return String.format("- (%s)", iso3166);
                } else {
				    return String.format("%s (%s)", country, iso3166);
                }
			}
		};
		mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		myCountry.setAdapter(mCountryAdapter);
		// Cleared first, so the field is only filled when TelephonyInfo supplies a number.
		myNumber.setText(null);

		mTelephonyInfo = new TelephonyInfo(getApplicationContext());
		String countryIso = mTelephonyInfo.getCountry();
		String number = mTelephonyInfo.getNumber();
		String deviceId = mTelephonyInfo.getDeviceId();

		// deviceId が取得できない端末では利用不可
		if (TextUtils.isEmpty(deviceId)) {
			Toast.makeText(getApplicationContext(), R.string.com_notAvailableInThisDevice, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// A country from TelephonyInfo is preferred; otherwise the default locale's country is
		// used. setPhoneCountry falls back again to "US" when the code is not in the list.
		if (!TextUtils.isEmpty(countryIso)) {
			setPhoneCountry(countryIso);
		} else {
			setPhoneCountry(Locale.getDefault().getCountry());
		}
		if (!TextUtils.isEmpty(number)) myNumber.setText(number);
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doStartup() {
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myConfirm:
			doConfirm();
			break;
		}
	}

	private void doConfirm() {
		// Validation runs before the network check, so an empty field is reported even when
		// offline.
		if(!validateInput()) return;
		if(!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection),
					Toast.LENGTH_SHORT).show();
			return;
		}

		executeRestoreTask();
	}

	private void executeRestoreTask() {
		myProgressBar.setVisibility(View.VISIBLE);

		// The three field values are sent under the keys "mNumber", "nickname" and "id".
		Bundle params = new Bundle();
		params.putString("mNumber", myNumber.getText().toString());
		params.putString("nickname", myNickname.getText().toString());
		params.putString("id", myId.getText().toString());

		AsyncTaskExecutionHelper.executeParallel(
				new BaseJsonTask("https://service.example/service/v1/users/relief", getApplicationContext()) {
					@Override
					protected void onPostExecute(JSONObject result) {
						super.onPostExecute(result);
						// Once the activity is finishing, the result is ignored and no views or
						// dialogs are touched.
						if (AccountRestoreActivity.this.isFinishing()) return;

						if(null != result) {
							// Only a status of exactly "ok" counts as success. Any other status,
							// including a missing one, shows the no-data error dialog, while a
							// null result is treated as a network failure. The progress bar is
							// hidden in all three branches.
							if("ok".equals(result.optString("status")) ) {
								myProgressBar.setVisibility(View.GONE);

								//成功時ログインに遷移
								new AlertDialog.Builder(AccountRestoreActivity.this)
										.setMessage(R.string.iso_login_warning)
										.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();

												// The extras are read from the fields when OK is
												// pressed, not when the request was sent, so edits
												// made while the dialog is open are passed on. The
												// country is passed lower-cased by getPhoneCountry.
												Intent intent = new Intent(getApplicationContext(),
																BeginActivity.class);
												intent.putExtra(App.EXTRA_FROM, AccountRestoreActivity.class.getSimpleName());
												intent.putExtra(App.EXTRA_COUNTRY, getPhoneCountry());
												intent.putExtra(App.EXTRA_NUMBER, myNumber.getText().toString());
												intent.putExtra(App.EXTRA_ID, myId.getText().toString());
												startActivity(intent);
											}
										})
										.setNegativeButton(android.R.string.cancel, null)
										.create()
										.show();

							}
							// 復旧作業失敗 キャンセルorエラー しかし詳しくわからないので一定のメッセージを出しておく
							else {
								myProgressBar.setVisibility(View.GONE);

								showErrorDialog(getString(R.string.msg_err_account_restore_no_data_error));
							}
						}
						else {
							myProgressBar.setVisibility(View.GONE);

							//通信エラー
							Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),  Toast.LENGTH_SHORT).show();
						}
					}
				},
				params);
	}

	/**
	 * Fields are checked in order number, nickname, ID, and only the first empty one is reported.
	 * For example, with the nickname and ID both empty, only the nickname message appears.
	 */
	private boolean validateInput() {
		String errMsg = null;
		if (TextUtils.isEmpty(myNumber.getText().toString())) {
			errMsg = getString(R.string.msg_err_empty_number);
		} else if (TextUtils.isEmpty(myNickname.getText().toString())){
			errMsg = getString(R.string.msg_err_empty_nickname);
		} else if (TextUtils.isEmpty(myId.getText().toString())){
			errMsg = getString(R.string.msg_err_empty_id);
		}
		if(!TextUtils.isEmpty(errMsg)) {
			Toast.makeText(this.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Returns the selected code in lower case, e.g. "JP" gives "jp", or null when the spinner has
	 * no selection.
	 */
	private String getPhoneCountry() {
		int selected = myCountry.getSelectedItemPosition();
		String country = selected != AdapterView.INVALID_POSITION ? mCountryList.get(selected) : null;
		return country != null ? country.toLowerCase() : null;
	}

	private void setPhoneCountry(String iso3166) {
		// The input is upper-cased to match the list, so "jp" finds "JP". A null, empty or unknown
		// code selects "US" instead.
		int index = !TextUtils.isEmpty(iso3166) ? mCountryList.indexOf(iso3166.toUpperCase()) : -1;
		if (index < 0) {
			index = mCountryList.indexOf("US");
		}
		// Both null checks let this be called before the adapter or spinner exists; the selection
		// is then skipped.
		if (mCountryAdapter != null) {
			mCountryAdapter.notifyDataSetChanged();
		}
		if (myCountry != null) {
			myCountry.setSelection(index);
		}
	}


	/**
	 * Shows a message with a single OK button. Both OK and cancel only dismiss the dialog.
	 */
	private void showErrorDialog(String message) {
		new CustomAlertDialog.Builder(getActivity())
				.setMessage(message)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	/**
	 * Clickable text span that starts the intent given at construction. When the clicked widget is
	 * a CheckBox, the box is toggled first, so a tap on linked label text still changes the check
	 * state.
	 */
	private class StartActivitySpan extends ClickableSpan {
		private Intent mIntent;
	    public StartActivitySpan(Intent intent) {
	    	mIntent = intent;
	    }
	    @Override
	    public void onClick(View widget) {
			if(widget instanceof CheckBox) ((CheckBox)widget).toggle();
	        startActivity(mIntent);
	    }
	}
}
