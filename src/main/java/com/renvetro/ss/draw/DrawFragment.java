/*
 * Adds a phone-call layer and a stamp menu to the shared drawing screen, and drives the draw-room
 * session API calls. onViewCreated picks a phone mode and starts asynchronous checks: whether the
 * phone works, the other member's incoming setting and, for the friend-plaza mode, the coin
 * status. Each check that finishes advances phoneReadyCnt through checkAndDoUpdateStatus, and the
 * button state is refreshed only when that count equals the target for the mode. The ViewHandler,
 * the button and the incoming-call receiver share mPhoneParams and the flags isPhoneDisabled and
 * isShowPurchaseDialog. Dialing goes through a confirm dialog, then a callee query, then
 * call-state creation, and ends in initPhoneSDK.
 */
package com.renvetro.ss.draw;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvetro.ss.painter.manager.StampLoader;
import com.renvetro.ss.painter.widget.StampPopupWindow;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.phone.PhoneParams;
import com.renvetro.ss.teamnote_chatt.phone.PhoneStateTask;
import com.renvetro.ss.teamnote_chatt.phone.PhoneStateViewHandler;
import com.renvetro.ss.teamnote_chatt.phone.ViewPhoneButton;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallState;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallUserProp;
import com.renvetro.ss.teamnote_chatt.phone.serialize.PushReceiveCallState;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken.ApiFinishCallback;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken.METHOD;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.DrawHelpActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.PhonePurchaseActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PhoneStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.fragment.NoticePhoneButtonDialogFragment;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester.ApiVFinishCallback;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper.COIN_USAGE_STATUS;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper.PhoneStateCallBack;
import com.renvetro.ss.teamnote_chatt.util.DateUtil;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import library.draw.BaseDrawFragment;
import library.draw.DrawEntity;
import library.draw.DrawRoomUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawFragment extends BaseDrawFragment {
	private final static String TAG = "PHONE" + DrawFragment.class.getSimpleName();
	private App mApp;

	/**
	 * Counts finished readiness checks. canUpdateStatus compares it with the PHONE_*_READY_COUNT
	 * target of the current mode.
	 */
	private AtomicInteger phoneReadyCnt = new AtomicInteger();
	/**
	 * The targets match the checks each mode starts. Normal starts the callee-property and
	 * availability checks (2), the draw room starts only the availability check (1), and friend
	 * plaza adds the coin check (3).
	 */
	private final static  int PHONE_NORMAL_READY_COUNT = 2;
	private final static  int PHONE_WAIWAI_READY_COUNT = 1;
	private final static  int PHONE_FRIEND_PLAZA_READY_COUNT = 3;
	private final static  int PHONE_ANOTHER_READY_COUNT = 3;
	/**
	 * Values for mPhoneUseType, set once in onViewCreated. A value of 0 means no phone mode, and
	 * canUpdateStatus then never allows a status update.
	 */
	private final static int PHONE_USETYPE_NORMAL = 1;
	private final static int PHONE_USETYPE_WAIWAI = 2;
	private final static int PHONE_USETYPE_FRIEND_PLAZA = 3;
	private final static int PHONE_USETYPE_ANOTHER = 4;
	
	private static final int REQUEST_CODE_NOTICIE_PHONE = 0;
	/**
	 * Passed by goPurchase to the host activity's startActivityForResult and handled in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE_PURCHASE_PHONE = 101;
	
	private final int REQUEST_MAP = 2111;
	private Handler mHandler = new Handler();
	
	private PhoneIncomingReceiver mPhoneReceiver;
	
	/**
	 * True when this screen offers calls. It is narrowed in onViewCreated and gates receiver
	 * registration, cleanup and the join/leave handling.
	 */
	private boolean isPhoneActivate;
	private int mPhoneUseType;
	private FriendPlazaUser mFriendPlazaUser;
	
	// UIオブジェクト
	private ViewPhoneButton myPhone;
	private NoticePhoneButtonDialogFragment mNoticePhoneButtonDialogFragment;
	
	private PhoneParams mPhoneParams;
	/**
	 * Set once any check reports the phone unusable. When set, onShowNoConnection always shows the
	 * disabled icon.
	 */
	private boolean isPhoneDisabled;
	/**
	 * Set when onViewCreated has already queried the callee, so a later "join" notification does
	 * not query again.
	 */
	private boolean isExecuteCallUserProp;
	/**
	 * Guards against showing two purchase or confirm dialogs at once. Every dialog button and
	 * cancel path clears it.
	 */
	private boolean isShowPurchaseDialog;
	private CoinHelper mCoinHelper;
	private StampPopupWindow mStampPopupWindow;
	private StampLoader stampLoader;
	
	/**
	 * Static, so it reflects the most recent instance. It stays true across onPause while the
	 * phone notice dialog is visible.
	 */
	public static boolean isForeGround;
	
	/**
	 * Passed to the phone button in onViewCreated. The button posts its call events to this
	 * handler.
	 */
	ViewHandler mFragmentHandler = new ViewHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment requires an arguments bundle. A missing friend-plaza user means the
		// friend-plaza mode is not used.
		mFriendPlazaUser = getArguments().getParcelable(App.EXTRA_FRIENDPLAZA_USER);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The view-level fields set from here on are created again with each view. The fields that
		// no view owns, such as mFriendPlazaUser, were set in onCreate.
		mApp = (App) mActivity.getApplicationContext();
		mPhoneParams = new PhoneParams();
		myPhone = findView(view, R.id.myPhone);
		// The host must be a DrawActivity, because its progress bar is passed to the coin helper.
		mCoinHelper = new CoinHelper(mActivity, ((DrawActivity)mActivity).getProgressBar());
		
		// The draw.url extra must be present, since equals is called on it below.
		String url = mActivity.getIntent().getStringExtra("draw.url");
		String party = mActivity.getIntent().getStringExtra(App.EXTRA_PARTY);
		String talkTo = mActivity.getIntent().getStringExtra(App.EXTRA_GROUP);
		// Calls are offered for either of the two fixed draw addresses, or whenever the app-wide
		// anyone-call flag is set.
		isPhoneActivate = (url.equals("http://chat.example:8080/draw/private") || url.equals("http://chat.example:8080/draw/public"))
				| mApp.mAnyoneChatCall;
		// A party or group extra turns calls off, whatever the URL said. The draw-room branch
		// below turns them back on.
		isPhoneActivate = !TextUtils.isEmpty(party) || !TextUtils.isEmpty(talkTo) ?  false : isPhoneActivate;
		
		// Draw-room chat uses the waiwai mode, so only the availability check counts toward
		// readiness (target 1).
		if (isDrawRoomChat) {
			mPhoneUseType = PHONE_USETYPE_WAIWAI;
			isPhoneActivate = true;
			mPhoneParams.getCallState().draw_room_id = mDrawRoomId;
			myPhone.setVisibility(View.VISIBLE);
			myPhone.setInstance(mApp, mActivity, mFragmentHandler,  mPhoneParams, isDrawRoomChat, false);
			
 			// The check runs only when incoming is enabled and no call service is running.
 			// Otherwise the button shows disabled at once and the ready count never moves.
 			if (mApp.getIncomingEnabled() && !PhoneService.isRunning) {
 				// 動作可否チェック
 				PhoneStateTask.taskGetPhoneAvailable(mApp, mPhoneUseType, "2", getPhoneAvailable());
			} else {
				myPhone.setIncomingEnabledMyself(false);
				myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
			}
		}else if (isPhoneActivate) {
			// The mode is chosen in this order: friend-plaza user, then the public URL (ANOTHER),
			// else NORMAL.
			if (null != mFriendPlazaUser) {
				mPhoneUseType = PHONE_USETYPE_FRIEND_PLAZA;
			}else if (url.equals("http://chat.example:8080/draw/public")) {
				mPhoneUseType = PHONE_USETYPE_ANOTHER;
			}else{
				mPhoneUseType = PHONE_USETYPE_NORMAL;
			}
			myPhone.setVisibility(View.VISIBLE);
			myPhone.setInstance(mApp, mActivity, mFragmentHandler, mPhoneParams, isDrawRoomChat, 
					mPhoneUseType==PHONE_USETYPE_FRIEND_PLAZA);
			
			// Both checks end in checkAndDoUpdateStatus. If getMemberJID is null, the callee query
			// is skipped and the normal target of 2 can only be reached through a later "join"
			// notification.
			if (mApp.getIncomingEnabled() && !PhoneService.isRunning) {
				if (getMemberJID() != null) {
					// 着信可否チェック
					PhoneStateTask.taskGetCallUserProperty(this.mApp, getMemberJID(), getGetCallUserProperty());
					this.isExecuteCallUserProp = true;
				}
				// 動作可否チェック
				PhoneStateTask.taskGetPhoneAvailable(mApp, mPhoneUseType, "2", getPhoneAvailable());
				if (mPhoneUseType == PHONE_USETYPE_FRIEND_PLAZA) {
					// 課金チェック
					mCoinHelper.executePhoneCheck(new PhoneStateCallBack() {
						@Override
						public void onFinishExecute(COIN_USAGE_STATUS status, final PhoneStatusInfo info) {
							if (status == COIN_USAGE_STATUS.SUCCESS) {
								if ("ok".equals(info.status)) {
									myPhone.setPurchased(true);
									isPhoneDisabled = false;
								}else {
									myPhone.setPurchased(false);
									isPhoneDisabled = true;
								}
								checkAndDoUpdateStatus();
							}
						}
					});
				}
			}else {
				// With incoming off or a call service running, the button is forced into a
				// disabled but purchased and available state, and no readiness checks are started.
				this.isPhoneDisabled = true;
				myPhone.setPhoneAvailable(true);
				myPhone.setPurchased(true);
				this.myPhone.setIncomingEnabledYourself(true);
				this.myPhone.setIncomingEnabledMyself(false);
				myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
			}
		}else{
			myPhone.setVisibility(View.GONE);
		}
		// Incoming must also be enabled for calls to stay active. This affects receiver
		// registration in onStart and every later isPhoneActivate test, including the draw-room
		// case.
		this.isPhoneActivate = isPhoneActivate & mApp.getIncomingEnabled();
		
		stampLoader = new StampLoader(getActivity().getApplicationContext());
		// The stamp loads asynchronously. A null bitmap clears any current stamp on the canvas.
		stampLoader.getFirstStamp(new StampManager.OnLocalStampLoadListener() {			
			@Override
			public void onLocalStampLoaded(boolean result, Bitmap data) {
				// A screen left before the load ends has no stamp to take.
				if (!isAdded()) {
					return;
				}
				if (null != data) {
					myDraw.setStampDrawable(new BitmapDrawable(getResources(), data));
				}else{
					myDraw.setStampDrawable(null);
				}
			}
		});
		// Stamp-menu clicks are routed through this fragment's onClick to showStampMenu.
		myStampMenu.setOnClickListener(this);
		mStampPopupWindow = new StampPopupWindow(getActivity(), stampLoader);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The popup made in onViewCreated goes with the view, and takes no more stamp updates.
		mStampPopupWindow.unregisterStampUpdatedReceiver();
	}
	@Override
	public void onResume() {
		super.onResume();

		isForeGround = true;

		final App app = (App) getActivity().getApplicationContext();
		// Header colours and icons are taken from the current theme on each resume, so a theme
		// change made elsewhere is applied on return.
		myHeader.setBackgroundResource(ThemeUtil.getResourceId(app.getThemeId(), "HEADER_BG"));
		myTitle.setTextColor(getResources().getColor(ThemeUtil.getResourceId(app.getThemeId(), "HEADER_TEXT")));
		myDiscard.setImageResource(ThemeUtil.getResourceId(app.getThemeId(), "DRAW_HEAD_TRASH"));
		
		ColorStateList csl = ResUtil.getColorStateList(app, ThemeUtil.getResourceId(app.getThemeId(), "TEXT_SELECTOR"));
		myDone.setTextColor(csl);
		myBack.setTextColor(csl);
		
		// Registered here and unregistered in onPause, so the room-closed dialog is shown only
		// while the screen is resumed.
		mActivity.registerReceiver(mForceCloseReceiver, new IntentFilter(
				App.ACTION_WAIWA_ROOM_CLOSED));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// If the phone notice dialog is the reason for the pause, the screen still counts as
		// foreground.
		if (null == mNoticePhoneButtonDialogFragment || 
				!mNoticePhoneButtonDialogFragment.isVisible()) {
			isForeGround = false;
		}
		mActivity.unregisterReceiver(mForceCloseReceiver);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The null check keeps repeated onStart calls from registering a second receiver. The
		// receiver is removed only in onDestroy.
		if (isPhoneActivate && mPhoneReceiver == null) {
			// 着信受信登録
			IntentFilter filter = new IntentFilter();
			filter.addAction(App.ACTION_FREE_PHONE_INCOMING);
			mPhoneReceiver = new PhoneIncomingReceiver();
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mPhoneReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.dbg(TAG, "fragment onDestroy()");
		// In a draw room the receiver is removed without clearing the saved SIP call. In
		// one-to-one mode, any leftover call is reset first.
		if (isPhoneActivate && isDrawRoomChat){
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mPhoneReceiver);
		}else if (isPhoneActivate){
			// 着信受信登録解除
			resetLastCallSipStatus();
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mPhoneReceiver);
		}
		// Runs in every mode, after the receiver is gone, and then tells other components that
		// drawing has finished.
		mApp.closePhone();
		getActivity().getApplicationContext().sendBroadcast(new Intent(App.ACTION_DRAWING_FINISHED));
		
		System.gc();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.dbg(TAG, "fragment onActivityResult() requestCode = " + requestCode);
		// Neither the result code nor the data is read, so any return from the purchase screen
		// reopens the dial confirmation.
		switch (requestCode) {
		case REQUEST_CODE_PURCHASE_PHONE:
			DialogInterface.OnClickListener listener = null;
			if (isDrawRoomChat) {
				listener = createRoomDialingPositiveListener();
			}else if (mPhoneUseType == PHONE_USETYPE_FRIEND_PLAZA) {
				listener = createPositiveListener();
			}else{
				listener = createFreeCallPositiveListener();
			}
			// In friend plaza the coin state is checked again before confirming. Other modes show
			// the plain confirm dialog at once.
			if (mPhoneUseType == PHONE_USETYPE_FRIEND_PLAZA) {
				final DialogInterface.OnClickListener positiveListner = listener;
				// 課金チェック
				mCoinHelper.executePhoneCheck(new PhoneStateCallBack() {
					@Override
					public void onFinishExecute(COIN_USAGE_STATUS status,final PhoneStatusInfo info) {
						if (status == COIN_USAGE_STATUS.SUCCESS) {
							if ("ok".equals(info.status)) {
								myPhone.setPurchased(true);
								isPhoneDisabled = false;
								// If the button was disabled, it shows the waiting icon and then
								// switches to the ready icon after 1000 ms, so the user sees it
								// come back.
								if (myPhone.getImageResId() == ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE")) {
									myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_WAITROOMIN"));
									mFragmentHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_READY_DRAW_CHAT"));
										}
									}, 1000);
								}
								// limit_time arrives in UTC in the pattern "yyyy-MM-dd HH:mm:ss"
								// and is shown in local time with the app's format.
								Dialog dialog = PhoneStateViewHandler.createCallConfirmDialog(mActivity, 
										DateUtil.getLocalStringFromUtcString(info.limit_time,
												"yyyy-MM-dd HH:mm:ss",
												getString(R.string.com_format_yyyymmddhhmmss)), positiveListner,
										createNegativeListener(), 
										createSubListener());
								if (null != mActivity && !mActivity.isFinishing()) {
									if (!isShowPurchaseDialog) {
										isShowPurchaseDialog = true;
										dialog.show();
									}
								}
							}
						}
					}
				});
			}else{
				Dialog dialog = PhoneStateViewHandler.createCallConfirmDialog(mActivity, listener, createNegativeListener());
				if (null != mActivity && !mActivity.isFinishing()) {
					dialog.show();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void showRoomHelp() {
		// The help screen opens only once. The flag defaults to true, so the first visit shows
		// help.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (!sp.getBoolean("FirstDrawRoom", true)) {
			return;
		}
		// SharedPreferences 再初期化
		SharedPreferences.Editor editor = sp.edit();
		// The flag is written synchronously with commit before the help activity starts, so help
		// is not shown again even if this visit is left at once.
		editor.putBoolean("FirstDrawRoom", false);
		editor.commit();
		
		// ヘルプ表示
		Intent intent = new Intent(getActivity(), DrawHelpActivity.class);
		intent.putExtra(Intents.INTENT_KEY_IMAGE_RESID, R.drawable.circle_help);
		startActivity(intent);
	}
	
	/**
	 * Cancelling the call puts back the ready icon and releases the dialog guard.
	 */
	private DialogInterface.OnClickListener createNegativeListener() {
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_READY_DRAW_CHAT"));
				isShowPurchaseDialog = false;
				dialog.dismiss();
			}
		};
		return negativeListener;
	}
	
	/**
	 * Starts a one-to-one call. The busy check runs first, and only a free callee that supports
	 * drawing leads on to call-state creation.
	 */
	private DialogInterface.OnClickListener createFreeCallPositiveListener() {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_WAITROOMIN"));
				showHeadMessage(true, getString(R.string.msg_info_freecall_dialing));
				PhoneStateTask.taskGetCallUserProperty(mApp,getMemberJID(), getIsCallUserBusy());
				isShowPurchaseDialog = false;
				dialog.dismiss();
			}
		}; 
		return  positiveListener;
	}
	
	/**
	 * Friend-plaza dialing checks the coin status again when the user confirms, because the status
	 * may have changed since the dialog was shown.
	 */
	private DialogInterface.OnClickListener createPositiveListener() {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isShowPurchaseDialog = false;
				dialog.dismiss();
				// 呼び出し時ステータス再確認
				mCoinHelper.executePhoneCheck(new PhoneStateCallBack() {
					@Override
					public void onFinishExecute(COIN_USAGE_STATUS status, PhoneStatusInfo info) {
						if (status == COIN_USAGE_STATUS.SUCCESS) {
							// Any status other than "ok" marks the button unpurchased and offers
							// coin purchase.
							if ("ok".equals(info.status)) {
								myPhone.setPurchased(true);
								isPhoneDisabled = false;
								myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_WAITROOMIN"));
								showHeadMessage(true, getString(R.string.msg_info_freecall_dialing));
								PhoneStateTask.taskGetCallUserProperty(mApp, getMemberJID(),getIsCallUserBusy());
								isPhoneDisabled = false;
							}else {
								myPhone.setPurchased(false);
								isPhoneDisabled = true;
								Dialog dialog = new CustomAlertDialog.Builder(mActivity)
									.setMessage(R.string.msg_confirm_charge_coin)
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											isShowPurchaseDialog = false;
											dialog.dismiss();
										}
									})
									.setPositiveButton(R.string.com_confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											isShowPurchaseDialog = false;
											dialog.dismiss();
											goPurchase();
										}
									})
									.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											isShowPurchaseDialog = false;
											dialog.dismiss();
										}
									}).create();
									if (null != mActivity && !mActivity.isFinishing()) {
										if (!isShowPurchaseDialog) {
											isShowPurchaseDialog = true;
											dialog.show();
										}
									}
							}
						}
					}
				});
			}
		};
		return positiveListener;
	}
	
	/**
	 * Used as the dialog's extra button. It goes straight to purchase without dismissing the
	 * dialog itself.
	 */
	private DialogInterface.OnClickListener createSubListener() {
		DialogInterface.OnClickListener subListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isShowPurchaseDialog = false;
				goPurchase();
			}
		};
		return subListener;
	}
	
	/**
	 * Room calls skip the callee checks and ask the server for a room call. getPostCall then joins
	 * with the room's SIP id.
	 */
	private DialogInterface.OnClickListener createRoomDialingPositiveListener() {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_WAITROOMIN"));
				showHeadMessage(true, getString(R.string.msg_info_freecall_dialing));
				PhoneStateTask.taskDrawRoomCall(mApp, mDrawRoomId , getPostCall());
				dialog.dismiss();
			}
		};
		return positiveListener;
	}
	/**
	 * Clears a saved call only when no call service is running and a call id greater than 0 is
	 * stored. A live call is therefore never closed from here.
	 */
	private void resetLastCallSipStatus() {
		if (!PhoneService.isRunning) {
			if (mApp.getCallState().call_id > 0) {
				Logger.dbg(TAG, "sip.call_id clear");
				myPhone.closePhone();
				mPhoneParams.clear();
			}
		}
	}

	/**
	 * Starts the phone SDK with the given SIP id, or an empty one for an incoming call, along with
	 * two sounds taken from the app's raw resources by package URI.
	 */
	private void initPhoneSDK(String sip_id) {
		if (!PhoneService.isRunning) {
			Logger.dbg(TAG, "initPhoneSDK");
			String pkg = mApp.getPackageName();
			// Both sound URIs point to the same raw resource.
			Uri call_end_uri = Uri.parse("android.resource://" + pkg
					+"/"+ R.raw.freecall_call_end);
			Uri beep_ok_uri  = Uri.parse("android.resource://" + pkg
					+ "/"+ R.raw.freecall_call_end);
			myPhone.callPhoneSDK(mPhoneParams, sip_id, call_end_uri, beep_ok_uri);
		}
	}

	private ApiFinishCallback getGetCallUserProperty() {
		ApiFinishCallback callback = new ApiFinishCallback() {
			@Override
			public void callback(String entityString) {
				// An empty response returns before the try, so finally does not run and the ready
				// count does not advance.
				if (TextUtils.isEmpty(entityString)) {
					return;
				}
				Logger.dbg(TAG, "getGetCallUserProperty result: " + entityString);
				try {
					JSONObject json = new JSONObject(entityString);
					// A "code" key marks an error response. It disables the phone, just as a
					// refusing or missing member does.
					if (json.has("code")) {
						isPhoneDisabled = true;
						DrawFragment.this.myPhone.setIncomingEnabledYourself(false);
						myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
					}else{
						// Only the first entry of "members" is read. Its incoming flag decides
						// whether the callee accepts calls.
						CallUserProp[] prop = new Gson().fromJson(json.getString("members"), CallUserProp[].class); 
						if (prop != null && prop.length > 0) {
							myPhone.setIncomingEnabledYourself(prop[0].incoming);
							if (!prop[0].incoming) {
								isPhoneDisabled = true;
								DrawFragment.this.myPhone.setIncomingEnabledYourself(false);
								myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
							}else {
								DrawFragment.this.myPhone.setIncomingEnabledYourself(true);
							}
						}else{
							isPhoneDisabled = true;
							DrawFragment.this.myPhone.setIncomingEnabledYourself(false);
							myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isPhoneDisabled = true;
					DrawFragment.this.myPhone.setIncomingEnabledYourself(false);
					myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
				}finally{
					// Every parsed or failed response counts as one finished readiness check.
					checkAndDoUpdateStatus();
				}
			}
		};
		return callback;
	}
	
	private ApiFinishCallback getIsCallUserBusy() {
		ApiFinishCallback callback = new ApiFinishCallback() {
			@Override
			public void callback(String entityString) {
				Logger.dbg(TAG, "getIsCallUserBusy result: " + entityString);
				try {
					// An empty response shows the network toast but leaves the dialing header in
					// place.
					if (TextUtils.isEmpty(entityString)) {
						showToast(getString(R.string.msg_networkDisconnected));
					}else{
						JSONObject json = new JSONObject(entityString);
						if (json.has("code")) {
							showToast(getString(R.string.msg_err_server_error));
							showHeadMessage(false, null);
						}else{
							CallUserProp[] prop = new Gson().fromJson(json.getString("members"), CallUserProp[].class);
							if (null != prop && prop.length > 0) {
								// Busy wins over the draw check. A busy callee gets a dialog that
								// resets any saved call and clears the header.
								if (prop[0].busy) {
									Dialog dialog = PhoneStateViewHandler.createUserBusyDialog(mActivity,mTitle,
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											DrawFragment.this.resetLastCallSipStatus();
											mFragmentHandler.clearHeadMessage();
										}
									});
									dialog.show();
								}else if (!prop[0].draw) {	
									showToast(getString(R.string.msg_info_freecall_version));
									myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_WAITROOMIN"));
									showHeadMessage(false, null);
								}else{
									// Only a free callee that supports drawing reaches call
									// creation with type "draw", which then continues in
									// getPostCall.
									PhoneStateTask.taskCreateCallState(mApp, getMemberJID(), "draw", getPostCall());	
								}
							}
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.msg_err_server_error));
					showHeadMessage(false, null);
				}
			}
		};
		return callback ;
	}

	private ApiFinishCallback getPostCall() {
		ApiFinishCallback callback = new ApiFinishCallback() {
			@Override
			public void callback(String entityString) {
				Logger.dbg(TAG, "getPostCall result: " + entityString);
				if (TextUtils.isEmpty(entityString)) {
					showToast(getString(R.string.msg_networkDisconnected));
					return;
				}
				try {
					JSONObject json = new JSONObject(entityString);
					if (json.has("code")) {
						showToast(getString(R.string.msg_err_server_error));
						showHeadMessage(false, null);
					} else {
						// The whole response is parsed as the call state and stored both locally
						// and in the app, so other components see the same call.
						CallState cs = new Gson().fromJson(entityString, CallState.class);
						if (cs != null) {
							mPhoneParams.setCallState(cs);
							mApp.saveCallState(cs);
							String sip_id = "";
							// A draw room joins the room's SIP id. One-to-one mode uses the sip_id
							// of the callee's entry in the call state.
							if (isDrawRoomChat) {
								sip_id =  cs.draw_room_sip_id;
							}else{
								sip_id = cs.getCallUser(getMemberJID()).sip_id;
							}
							initPhoneSDK(sip_id);
						} else {
							Logger.dbg(TAG, "state is Null");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.msg_err_server_error));
					showHeadMessage(false, null);
				}
			}
		};
		return callback;
	}
	
	private ApiFinishCallback getPhoneAvailable(){
		ApiFinishCallback callback = new ApiFinishCallback() {
			@Override
			public void callback(String entityString) {
				try {
					if (TextUtils.isEmpty(entityString)) {
						isPhoneDisabled = true;
						myPhone.setPhoneAvailable(false);
						myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
					}else{
						JSONObject json = new JSONObject(entityString);
						// The phone is available only when http_status is 200 and result is true.
						// Every other outcome, including an empty response or a parse error,
						// disables it.
						if (json.getInt("http_status") == 200) {
							if (json.getBoolean("result")) {
								myPhone.setPhoneAvailable(true);
							}else{
								isPhoneDisabled = true;
								myPhone.setPhoneAvailable(false);
								myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
							}
						}else{
							isPhoneDisabled = true;
							myPhone.setPhoneAvailable(false);
							myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
					isPhoneDisabled = true;
					myPhone.setPhoneAvailable(false);
					myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
				}finally{
					// Always counts one finished check, whatever the outcome.
					checkAndDoUpdateStatus();
				}
			}
		}; 
		return callback;
	}
	
	/**
	 * Returns the other member of a two-element room. For example, with elements {"u1","u2"} and
	 * username "u1" it returns "u2", and with username "u2" it returns "u1". Null elements give
	 * null.
	 */
	private String getMemberJID(){
		String myName = mApp.getUsername();
		String[] elms = super.getElements();
		if (null != elms) {
			return elms[0].equals(myName) ? elms[1] : elms[0];
		}
		return null;
	}
	
	/**
	 * 着信受信レシーバー
	 * 
	 */
	class PhoneIncomingReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.dbg(TAG, "receive callState: " + intent.getStringExtra(App.EXTRA_BODY));
			String name = intent.getStringExtra(App.EXTRA_NAME);
			// A call state created by this user means the push echoes this user's own call, so it
			// is only logged.
			if (!TextUtils.isEmpty(mPhoneParams.getCallState().created_username) && 
					 mPhoneParams.getCallState().created_username.equals(mApp.getUsername())) {
				Logger.dbg(TAG, "it was phone from me: " + mPhoneParams.getCallState().created_username);
			}else{
				if (!isDrawRoomChat) {
					Logger.dbg(TAG, "incoming phone to me");
					// An incoming one-to-one call replaces any leftover call, copies the pushed
					// state and saves it before starting the SDK.
					resetLastCallSipStatus();
					PushReceiveCallState  cs = new Gson().fromJson(intent.getStringExtra(App.EXTRA_BODY), PushReceiveCallState.class);
					mPhoneParams.copyCallState(cs);
					mApp.saveCallState(mPhoneParams.getCallState());
					// If the button is already registering with the SDK, no second start is made.
					if (!myPhone.IsRegistering()) {
						// 着信
						initPhoneSDK("");
					}
				}else{
					// In a draw room the push only announces who started the room call, and only
					// while the fragment is attached.
					if (!myPhone.IsRegistering() && isAdded()) {
						showToast(getString(R.string.msg_info_waiwai_chat_join_room_call, name));
					}
				}
			}
		}
		
	}
	
	/**
	 * ViewのUI更新用Handlerクラス 
	 */
	private class ViewHandler extends PhoneStateViewHandler{
		@Override
		public void handleMessage(Message msg) {
			Logger.dbg(TAG, "ViewHandler handleMessage");
			switch (msg.what) {
			// 通話終了 
			case CALL_END:
				Logger.dbg(TAG, "ViewHandler.CALL_END");
				int res = R.string.msg_info_freecall_finished;
				switch (msg.arg1) {
				case 2:
					res = R.string.msg_info_freecall_finished_error_shutdown;
					break;
				case 1:
					res = R.string.msg_info_freecall_finished_no_response;
					break;
				}
				if (null != mActivity && isAdded()) {
					showToast(getString(res));
					showHeadMessage(false, null);
					if (mPhoneUseType == PHONE_USETYPE_FRIEND_PLAZA) {
						// After a friend-plaza call, the coin status is checked again, and "ng"
						// disables the button until coins are bought.
						mCoinHelper.executePhoneCheck(false , new PhoneStateCallBack() {
							@Override
							public void onFinishExecute(COIN_USAGE_STATUS status,PhoneStatusInfo info) {
								if (status == COIN_USAGE_STATUS.SUCCESS) {
									if ("ng".equals(info.status)) {
										myPhone.setPurchased(false);
										isPhoneDisabled = true;
										myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
									}
								}
							}
						});
					}
					
				}
				// -1 clears the leave-confirmation text, so leaving after the call needs no
				// warning.
				mBackConfirmTextWithFreeCall = -1;
				break;
			// 通話中のテキストをクリアする
			case CLEAR_HEAD_MESSAGE:
				Logger.dbg(TAG, "ViewHandler.CLEAR_HEAD_MESSAGE");
				showHeadMessage(false, null);
				break;
				// 自分の着信受付が無効の場合
			case DISABLE_INCOMMING_MYSELF:
				Logger.dbg(TAG, "ViewHandler.DISABLE_INCOMMING_MYSELF");
				// アプリ起動中以外は強制終了以外の場合表示
				if (!PhoneService.isRunning) {
					// 着信拒否
					NameManager nm = new NameManager(mApp);
					if (mPhoneUseType == PHONE_USETYPE_FRIEND_PLAZA) {
						showToast(getString(R.string.msg_info_denied_incomng, mApp.getFriendPlazaMyName()));
					}else {
						showToast(getString(R.string.msg_info_denied_incomng, 
								nm.getPriorityName(mApp.getUsername())));
					}
				}
				break;
				// 相手の着信受付が無効の場合
			case DISABLE_INCOMMING_YOURSELF:
				Logger.dbg(TAG, "ViewHandler.DISABLE_INCOMMING_YOURSELF");
				// アプリ起動中以外は強制終了以外の場合表示
				if (!PhoneService.isRunning) {
					// 着信拒否
					showToast(getString(R.string.msg_info_denied_incomng, mTitle));
				}
				break;
			// 着信中
			case ON_INCOMMING:
				Logger.dbg(TAG, "ViewHandler.ON_INCOMMING");
				showToast(getString(R.string.msg_info_freecall_respond_top_icon) + "\n"
								+ getString(R.string.msg_info_attention_for_speakerphone));
				// While a call is ringing or dialing, leaving the screen asks for confirmation
				// with this text.
				mBackConfirmTextWithFreeCall = R.string.draw_msg_confirm_leave_with_freecall;
				showHeadMessage(true, getString(R.string.msg_info_freecall_incoming));
				break;
			// 発信前ダイアログ表示
			case ON_PRE_DIALING:
				Logger.dbg(TAG, "ViewHandler.ON_PRE_DIALING");
				// Any leftover call is cleared before a new dial is offered.
				resetLastCallSipStatus();
				DialogInterface.OnClickListener listener = null;
				if (isDrawRoomChat) {
					listener = createRoomDialingPositiveListener();
				}else if (mPhoneUseType == PHONE_USETYPE_FRIEND_PLAZA){
					listener = createPositiveListener();
				}else{
					listener = createFreeCallPositiveListener();
				}
				// Same flow as onActivityResult, except that a non-"ok" status shows the coin
				// purchase prompt here.
				if (mPhoneUseType == PHONE_USETYPE_FRIEND_PLAZA) {
					final  DialogInterface.OnClickListener positiveListener = listener;
					// 課金チェック
					mCoinHelper.executePhoneCheck(new PhoneStateCallBack() {
						@Override
						public void onFinishExecute(COIN_USAGE_STATUS status,  final PhoneStatusInfo info) {
							if (status == COIN_USAGE_STATUS.SUCCESS) {
								if ("ok".equals(info.status)) {
									myPhone.setPurchased(true);
									isPhoneDisabled = false;
									Dialog dialog = PhoneStateViewHandler.createCallConfirmDialog(mActivity, 
											DateUtil.getLocalStringFromUtcString(info.limit_time,
													"yyyy-MM-dd HH:mm:ss",
													getString(R.string.com_format_yyyymmddhhmmss)),positiveListener, createNegativeListener(),
											createSubListener());
									if (null != mActivity && !mActivity.isFinishing()) {
										if (!isShowPurchaseDialog) {
											isShowPurchaseDialog = true;
											dialog.show();
										}
									}
								}else {
									Dialog dialog = new CustomAlertDialog.Builder(mActivity)
										.setMessage(R.string.msg_confirm_charge_coin)
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												isShowPurchaseDialog = false;
												dialog.dismiss();
											}
										})
										.setPositiveButton(R.string.com_confirm, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												isShowPurchaseDialog = false;
												goPurchase();
											}
										})
										.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												isShowPurchaseDialog = false;
												dialog.dismiss();
											}
										}).create();
									if (null != mActivity && !mActivity.isFinishing()) {
										if (!isShowPurchaseDialog) {
											isShowPurchaseDialog = true;
											dialog.show();
										}
									}
									// The button is marked unpurchased after the prompt, whether
									// or not the prompt was shown.
									myPhone.setPurchased(false);
									isPhoneDisabled = true;
								}
							}
							// Counts toward readiness only while the ready counter is still
							// short of its target.
							if (phoneReadyCnt.get() < PHONE_FRIEND_PLAZA_READY_COUNT) {
								checkAndDoUpdateStatus();
							}
						}
					});
				}else{
					Dialog dialog = PhoneStateViewHandler.createCallConfirmDialog(mActivity, listener, createNegativeListener());
					if (null != mActivity && !mActivity.isFinishing()) {
						dialog.show();
					}
				}
				break;
			case ON_DIALING:
				Logger.dbg(TAG, "ViewHandler.ON_DIALING");
				mBackConfirmTextWithFreeCall = R.string.draw_msg_confirm_leave_with_freecall;
			// ON_DIALING sets the leave warning and falls through to default, which only logs.
			default:
				Logger.dbg(TAG, "ViewHandler.default");
				break;
			case UNPURCHASED:
				Logger.dbg(TAG, "ViewHandler.UNPURCHASED");
				// The purchase screen opens only while no call service is running.
				if (!PhoneService.isRunning) {
					goPurchase();
				}
				break;
			case UNAVAILABLE_PHONE:
				Logger.dbg(TAG, "ViewHandler.UNAVAILABLE_PHONE");
				if (!PhoneService.isRunning) {
					showToast(getString(R.string.msg_err_phone_out_of_service));
				}
				break;
			}
		}
	}
	
	/**
	 * Started from the host activity, so the result is delivered to the activity first.
	 */
	private void goPurchase() {
		Intent i = new Intent(mApp, PhonePurchaseActivity.class);
		getActivity().startActivityForResult(i, REQUEST_CODE_PURCHASE_PHONE);
	}
	
	private BroadcastReceiver mForceCloseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog cannot be cancelled, and its button result comes back to this fragment
			// through the target fragment.
			SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(mActivity, getFragmentManager());
			builder.setTag("dialog_force_close").setTargetFragment(
					DrawFragment.this.getFragment(), 170);
			builder.setPositiveButtonText(android.R.string.ok);
			builder.setMessage(R.string.msg_info_waiwai_chat_force_closed_message);
			builder.setCancelable(false);
			builder.show();
		}

	};
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		super.onPositiveButtonClicked(requestCode);
		switch (requestCode) {
		// After the connection dialog is confirmed, the callee's incoming setting is fetched
		// again. Its callback runs checkAndDoUpdateStatus once more.
		case REQUEST_CONNECTION:
			if (mApp.getIncomingEnabled() && !PhoneService.isRunning) {
				PhoneStateTask.taskGetCallUserProperty(mApp, getMemberJID(), getGetCallUserProperty());
			}
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.myStampMenu:
			showStampMenu();
			break;

		default:
			break;
		}
	}
	
	private void showStampMenu() {
		StampPopupWindow swindow = mStampPopupWindow;
		// Falls back to creating a popup if none exists.
		if (null == swindow) {
			swindow = new StampPopupWindow(getActivity(), stampLoader);
			mStampPopupWindow = swindow;
		}
		// The listener is set again on each show. A chosen stamp becomes the drawing stamp, and
		// the canvas switches to drawing mode 2.
		swindow.setOnStampSelectListener(new StampPopupWindow.OnSelectStampListener() {
			@Override
			public void onSelectStamp(Drawable stampDrawable) {
				myDraw.setStampDrawable(stampDrawable);
				myDraw.setDrawingMode(2);
			}
		});
		swindow.showAsDropDown(myStampMenu, 0, 0);
		final StampPopupWindow wi = swindow;
		// Posted to the content view so the selected page refreshes after the popup has been laid
		// out.
		swindow.getContentView().post(new Runnable() {
			@Override
			public void run() {
				if (null != wi.getSelectedPager()) {
					wi.getSelectedPager().notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void onItemClick(int which, String name, int limit) {
		super.onItemClick(which, name, limit);
	}
	
	@Override
	protected void onConnect(String[] elements) {
		Logger.dbg(TAG, "fragment onConnect");
		super.onConnect(elements);
		// A new connection starts with no saved call left over from earlier.
		if (isPhoneActivate) {
			resetLastCallSipStatus();
		}
	}
	
	@Override
	protected void onDisconnect() {
		Logger.dbg(TAG, "fragment onDisconnect()");
		// In a draw room a disconnect hangs up the live call. In one-to-one mode only a saved call
		// is reset.
		if (isPhoneActivate && isDrawRoomChat){
			mApp.getPhoneHelper().hangup();
		}else if (isPhoneActivate && !isDrawRoomChat){
			resetLastCallSipStatus();
		}
	}
	
	@Override
	protected void onAppNotify(DrawEntity.NotifyData data) {
		Logger.dbg(TAG, "fragment onAppNotify(): " + data.act);
		if (isPhoneActivate) {
			// "join" triggers the callee query only if onViewCreated did not already send it.
			if (data.act.equals("join") && 
					!PhoneService.isRunning) {
				if (!isExecuteCallUserProp) {
					PhoneStateTask.taskGetCallUserProperty(mApp,getMemberJID(), getGetCallUserProperty());
				}
			}else if (data.act.equals("leave") && !isDrawRoomChat) {
				resetLastCallSipStatus();
				myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_WAITROOMIN"));
			}
		}
	}
	
	@Override
	protected void onShowNoConnection(boolean doShow) {
		// Icons change only after every readiness check has finished (canUpdateStatus). doShow
		// true gives the ready icon, false the waiting icon. A disabled phone always shows the
		// disabled icon.
		if (null != myPhone && !isPhoneDisabled && canUpdateStatus()) {
			myPhone.updateIcon(doShow ? 
					ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_READY_DRAW_CHAT") : 
						ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_WAITROOMIN"));
		} else if (isPhoneDisabled) {
			myPhone.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(),"PHONE_BUTTON_DISABLE"));
		}
	}
	
	private void checkAndDoUpdateStatus() {
		// Counts first, then tests. Because canUpdateStatus needs equality, only the check that
		// reaches the target triggers updateStatus. With a target of 2, the second finished check
		// triggers it and any later one does not.
		phoneReadyCnt.incrementAndGet();
		if (canUpdateStatus()) {
			updateStatus();	
		}
	}
	
	private boolean canUpdateStatus() {
		boolean isExec = false;
		int readyCnt = phoneReadyCnt.get();
		switch (mPhoneUseType) {
		case PHONE_USETYPE_NORMAL:
			isExec = readyCnt == PHONE_NORMAL_READY_COUNT;
			break;
		case PHONE_USETYPE_WAIWAI:
			isExec = readyCnt == PHONE_WAIWAI_READY_COUNT;
			break;
		case PHONE_USETYPE_FRIEND_PLAZA:
			isExec = readyCnt == PHONE_FRIEND_PLAZA_READY_COUNT;
			break;
		case PHONE_USETYPE_ANOTHER:
			isExec = readyCnt == PHONE_ANOTHER_READY_COUNT;
			break;
		default:
			break;
		}
		return isExec;
	}

	@Override
	protected void updateStatus() {
		super.updateStatus();
		// alone means online with at most one member. The icon is then ready only when online and
		// not alone, for example online with 2 members gives the ready icon.
		boolean alone = (mRoomMemberList.size() <= 1) && mOnline;
		// A hangup icon means a call is in progress, so the icon is left alone.
		if (null != myPhone && myPhone.getImageResId() != R.drawable.phone_hangup) {
			onShowNoConnection(!alone & mOnline);
		}
		if (isPhoneActivate && mOnline && mRoomMemberList.size() > 1) {
			// The notice fragment is created once per fragment instance. It is shown only when the
			// app flag for this screen type is false, and once created it is never reconsidered.
			if (mNoticePhoneButtonDialogFragment == null) {
				mNoticePhoneButtonDialogFragment = NoticePhoneButtonDialogFragment.getInstance(this, REQUEST_CODE_NOTICIE_PHONE, isDrawRoomChat);
				if ((!isDrawRoomChat && !mApp.isDrawNoticePhone()) ||
						(isDrawRoomChat && !mApp.isDrawRoomNoticePhone())) {
					mNoticePhoneButtonDialogFragment.show(mActivity.getSupportFragmentManager(), null);
				}
			}
		}
	}
	
	@Override
	protected void executeInitRoomApi( int roomId, String roomNo,final DrawApiCallback callback) {
		super.executeInitRoomApi(roomId, roomNo, callback);
		Bundle bundle = new Bundle();
		bundle.putString("draw_room_id", String.valueOf(roomId));
		bundle.putString("draw_room_no", String.valueOf(roomNo));
		// The shared formatter is set to UTC before formatting, so started_at is sent as UTC time.
		SimpleDateFormat sdf = DrawRoomUtil.SDF_YYYYMMDDHHMMSS_HIFUN;
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		bundle.putString("started_at", sdf.format(new Date()));
		String url = "https://chat.example/service/v1/draw_room_sessions/start";
		// Opens the room session on the server. Only a response without a "code" key marks the
		// session active and passes the raw result on.
		ApiRequester.executeParallel(mApp, url, METHOD.PUT, bundle, new ApiVFinishCallback() {
			@Override
			public void callback(String result) {
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
					executeBack();
				}else{
					JsonObject jobj = new Gson().fromJson(result, JsonObject.class);
					if (null == jobj) {
						Toast.makeText(mApp, getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
					}else if (jobj.has("code")) {
						int errorCode = jobj.get("code").getAsInt();
						// 4030 and unknown codes leave at once. 4031, 4041 and 4061 show a message
						// whose dismissal also leaves.
						if (errorCode == 4030) {
							Toast.makeText(mApp, getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
							executeBack();
						}else if (errorCode == 4031) {
							showConfirmDialog(getString(R.string.msg_err_room_already_opened));
						}else if (errorCode == 4041) {
							showConfirmDialog(getString(R.string.msg_err_room_already_closed));
						}else if (errorCode == 4061) {
							showConfirmDialog(getString(R.string.msg_err_room_no_reservation));
						}else {
							Toast.makeText(mApp, getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
							executeBack();
						}
					}else {
						isRoomSession = true;
						callback.onFinishApi(result);
					}
				}
			}
		});
	}
	
	@Override
	protected void executeEnterRoomApi(int roomSessionId,final DrawApiCallback callback) {
		// Joins an existing session. 4041 and 5031 set isPreFinished before the closing message is
		// shown.
		super.executeEnterRoomApi(roomSessionId, callback);
		Bundle bundle = new Bundle();
		bundle.putString("draw_room_session_id", String.valueOf(roomSessionId));
		String url = "https://chat.example/service/v1/draw_room_session_members/join";
		ApiRequester.executeParallel(mApp, url, METHOD.PUT, bundle, new ApiVFinishCallback() {
			@Override
			public void callback(String result) {
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
					executeBack();
				}else{
					JsonObject jobj = new Gson().fromJson(result, JsonObject.class);
					if (null == jobj) {
						Toast.makeText(mApp, getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
					}else if (jobj.has("code")) {
						int errorCode = jobj.get("code").getAsInt();
						if (errorCode == 4030) {
							Toast.makeText(mApp, getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
							executeBack();
						}else if (errorCode == 4041) {
							isPreFinished = true;
							showConfirmDialog(getString(R.string.msg_err_room_already_closed));
						}else if (errorCode == 5031) {
							isPreFinished = true;
							showConfirmDialog(getString(R.string.msg_err_room_max_member_failed));
						}else {
							Toast.makeText(mApp, getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
							executeBack();
						}
					}else {
						isRoomSession = true;
						callback.onFinishApi(result);
					}
				}
			}
		});
	}
	
	@Override
	protected void executeExitRoomApi(int roomSessionId,
			final DrawApiCallback callback) {
		super.executeExitRoomApi(roomSessionId, callback);
		// The session flag is cleared before the request, so it is false even if the request
		// fails.
		isRoomSession = false;
		// Without a network the server is not told. The screen shows an error and leaves at once.
		if (!mNetworkConnected) {
			Toast.makeText(mApp, getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
			executeBack();
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("draw_room_session_id", String.valueOf(roomSessionId));
		// True when exactly one member is listed, so the server learns whether this exit empties
		// the room.
		bundle.putBoolean("is_last_member", mRoomMemberList != null && mRoomMemberList.size() == 1);
		String url = "https://chat.example/service/v1/draw_room_session_members";
		ApiRequester.executeParallel(mApp, url, METHOD.DELETE, bundle, new ApiVFinishCallback() {
			@Override
			public void callback(String result) {
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
					executeBack();
				}else{
					JsonObject jobj = new Gson().fromJson(result, JsonObject.class);
					if (null == jobj) {
						Toast.makeText(mApp, getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
					}else if (jobj.has("code")) {
						int errorCode = jobj.get("code").getAsInt();
						if (errorCode == 4030) {
							Toast.makeText(mApp, getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
							executeBack();
						}else if (errorCode == 4041) {
							showConfirmDialog(getString(R.string.msg_err_room_already_closed));
						}else {
							Toast.makeText(mApp, getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
							executeBack();
						}
					}else {
						callback.onFinishApi(result);
					}
				}
			}
		});
	}
	
	/**
	 * Either dismissal path, OK or cancel, leaves the screen through executeBack.
	 */
	private void showConfirmDialog(String message) {
		Dialog dialog = new CustomAlertDialog.Builder(getActivity())
							.setMessage(message)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									executeBack();
								}
							})
							.setPositiveButton(R.string.com_ok, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									executeBack();
								}
							}) .create();
							dialog.show();
	}
}
