/*
 * Shows the plaza menu: a header with a back button and a feeling button, plus two image buttons
 * for the bulletin board and chat. The feeling button opens FriendPlazaFeelingSettingActivity. The
 * board and chat buttons share onClick, which opens FriendPlazaThreadListActivity or
 * FriendPlazaUserListActivity with the mode extra set to "MODE_NEW". All setup happens in
 * doCreate; doStartup does nothing.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.FeelingManager;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

/**
 * プラザ一覧画面
 */
public class FriendPlazaActivity extends BaseNonboundActivity implements View.OnClickListener {

	/**
	 * Constants
	 */
	private final static String TAG = FriendPlazaActivity.class.getSimpleName();

	/**
	 * Objects
	 */
	private HeaderManager mHeaderManager;
	private FeelingManager mFeelingManager;

	/**
	 * Views
	 */
	private ImageButton myFriendPlazaThread;
	private ImageButton myFriendPlazaChat;

	/**
	 * Local Variables
	 */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	protected void doCreate() {
		// コンテントセット
		boolean isLargeFont = mApp.getLargeFontMode();
		// Large-font mode loads the simpler layout; both layouts must contain the header and both
		// image button IDs.
		if ( isLargeFont ) {
			setContentView(R.layout.activity_friend_plaza_simple);
		} else {
			setContentView(R.layout.activity_friend_plaza);
		}

		// Manager作成.
		mFeelingManager = new FeelingManager(getApplicationContext());

		// ヘッダ設定 左.
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_friendplaza), mHeaderOnClickListener);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

		// ヘッダ設定 右.
		Button btnRight = (Button) mHeaderManager.getBtnRight();
		btnRight.setVisibility(View.VISIBLE);
		// The right header button gets a new label and its own listener, which opens the feeling
		// setting screen on each tap.
		btnRight.setText(R.string.com_feeling);
		btnRight.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), FriendPlazaFeelingSettingActivity.class);
				startActivity(intent);
			}
		});

		// 掲示板.
		myFriendPlazaThread = (ImageButton) getViewById(R.id.myFriendPlazaThread);
		// チャット.
		myFriendPlazaChat = (ImageButton) getViewById(R.id.myFriendPlazaChat);

		// Callback.
		myFriendPlazaThread.setOnClickListener(this);
		// Both buttons share this activity's onClick, which tells them apart by view ID.
		myFriendPlazaChat.setOnClickListener(this);
	}

	@Override
	protected void doStartup() {
	}

	/**
	 * onClick.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.myFriendPlazaThread:
			// 掲示板.
			intent = new Intent(getApplicationContext(), FriendPlazaThreadListActivity.class);
			// The list screen receives the mode under App.EXTRA_MODE as the string "MODE_NEW"; the
			// chat branch sends the same value.
			intent.putExtra(App.EXTRA_MODE, "MODE_NEW");
			startActivity(intent);
			break;
		case R.id.myFriendPlazaChat:
			// チャット.
			intent = new Intent(getApplicationContext(), FriendPlazaUserListActivity.class);
			intent.putExtra(App.EXTRA_MODE, "MODE_NEW");
			startActivity(intent);
			break;
		// A click from any other view builds no intent and starts nothing.
		default:
			break;
		}
	}
}
