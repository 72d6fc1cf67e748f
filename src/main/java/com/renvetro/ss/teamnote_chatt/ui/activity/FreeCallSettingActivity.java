/*
 * Lets the user switch incoming free calls on or off. doCreate picks a layout, applies large-font
 * text sizes and a background that depends on the app mode, and attaches this activity as the
 * toggle's listener. doStartup sets up the header and loads the stored flag into the toggle. A
 * toggle change sends the new value through PhoneStateTask; the callback parses the reply as
 * CallUserProp JSON, stores its incoming flag and updates the toggle again.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.phone.PhoneStateTask;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallUserProp;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

/**
 * フリーコール着信設定画面
 */
public class FreeCallSettingActivity extends BaseBoundActivity implements CompoundButton.OnCheckedChangeListener {

	// --- [ Const ] -----------------------------------
	private final static String TAG = FreeCallSettingActivity.class.getSimpleName();
	/**
	 * The only mode; doChangeMode handles just this case.
	 */
	private final static int MODE_VIEW = 0;

	// --- [ Variable ] --------------------------------
	private ToggleButton myCallIncoming;

	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	private int mMode = MODE_VIEW;

	// --- [ Event ] -----------------------------------
	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	protected void doCreate() {
		boolean isLargeFont = mApp.getLargeFontMode();
		if ( isLargeFont ) {
			setContentView(R.layout.activity_freecall_setting_simple);
		} else {
			setContentView(R.layout.activity_freecall_setting);
		}
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_freeCallIncomingSetting), mHeaderOnClickListener);

		myCallIncoming = (ToggleButton)getViewById(R.id.myCallIncoming);
		myCallIncoming.setOnCheckedChangeListener(this);
		if ( isLargeFont ) {
			// Large-font mode enlarges the header title to 24sp and the toggle text to 18sp, on
			// top of the simpler layout.
			mHeaderManager.getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			myCallIncoming.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}

		// 背景設定.
		LinearLayout mainLayout = (LinearLayout)getViewById(R.id.myMainLayout);
		String appMode = mApp.getAppMode();
		// The "office" app mode gets the bg drawable as its background; every other mode uses the
		// theme's window background color.
		if ( appMode.equals("office") ) {
			mainLayout.setBackgroundResource(R.drawable.bg);
		} else {
			mainLayout.setBackgroundColor(getResources().getColor(R.color.ActBasicThemeWindowBackground));
		}
	}

	@Override
	protected void doStartup() {
		doChangeMode();
		// Runs after doCreate has attached the listener, so loading the stored value here calls
		// onCheckedChanged whenever that value differs from the toggle's current state.
		doRefresh();
	}


	// --- [ Public Method ] ---------------------------
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch	( buttonView.getId() ) {
		case R.id.myCallIncoming:{
			// Sends the new state; the stored flag changes only when the reply arrives in the
			// callback from getPutCallUserProperty.
			PhoneStateTask.taskSetCallUserProperty(mApp, isChecked, getPutCallUserProperty());
			break;
		}
		default:
			break;
		}
	}

	// --- [ Local Method ] ----------------------------
	private void doRefresh() {
		// setChecked fires the change listener only when the state actually changes, so loading a
		// value equal to the toggle's state sends nothing.
		myCallIncoming.setChecked(mApp.getIncomingEnabled());
	}

	private void doChangeMode(int mode) {
		mMode = mode;
		doChangeMode();
	}

	private void doChangeMode() {
		Button btnLeft = (Button)mHeaderManager.getBtnLeft();
		Button btnRight = (Button)mHeaderManager.getBtnRight();

		switch (mMode) {
		case MODE_VIEW:
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setText(R.string.com_back);
			// INVISIBLE hides the right button but keeps its space in the header.
			btnRight.setVisibility(View.INVISIBLE);
			btnRight.setText(null);
			break;
		}
	}

	// --- [ Event ] -----------------------------------
	private BaseApiTaskWithToken.ApiFinishCallback getPutCallUserProperty() {
		return new BaseApiTaskWithToken.ApiFinishCallback() {
			@Override
			public void callback(String prm) {
				// An empty reply, or one that parses to null, leaves the stored flag untouched and
				// the toggle still showing the user's choice.
				if ( !TextUtils.isEmpty(prm) ) {
					CallUserProp result = new Gson().fromJson(prm, CallUserProp.class);
					if ( result != null ) {
						// The server's incoming value becomes the stored flag and then drives the
						// toggle through doRefresh.
						mApp.setIncomingEnabled(result.incoming);
						doRefresh();
					}
				}
			}
		};
	}
}
