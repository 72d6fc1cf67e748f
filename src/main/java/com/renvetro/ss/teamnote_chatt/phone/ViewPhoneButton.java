/*
 * Runs a SIP phone call from a single image button, covering the button's look and the call's
 * lifecycle. Callers first call setInstance and the boolean setters, which keep their flags as
 * view tags. They then start a call with callPhoneSDK, which builds a listener, gives it to the
 * app and starts the phone helper. Listener events change the icon, audio routing, ringing and the
 * screen-on flag, and post work to a private handler. That handler sends keep-alive, SIP-removal
 * and call-end requests, checks the remaining paid time and retries dialing. Clicks are chosen by
 * the current icon id, so mImageResId acts as the button's state.
 */
package com.renvetro.ss.teamnote_chatt.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.renvetro.ss.draw.DrawActivity;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallState;
import com.renvetro.ss.teamnote_chatt.receiver.DeviceConnectedReceiver;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PhoneStatusInfo;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper;

import library.primus_phone.PrimusPhoneHelper;

/**
 * 電話ボタンの制御を行うビュークラス.
 */
public class ViewPhoneButton extends ImageButton implements View.OnClickListener {
	/** ログ出力用タグ. */
	private static final String TAG = "PHONE" + ViewPhoneButton.class.getSimpleName();

	/** アプリケーションクラス. */
	private App mApp;

	/** アクティビティインスタンス. */
	private Activity mActivity;

	/** ビューハンドラーインターフェース. */
	private PhoneStateViewHandler mViewHandler;

	/** 電話時パラメータ. */
	private PhoneParams mPhoneParams;

	/** UIイベント用ハンドラ. */
	private Handler mHandler = new Handler();

	/** 保持用ハンドラ. */
	private Handler mKeepHandler = new KeepHandler();
	
	/** ヘッドセット制御用ブロードキャストレシーバ. */
	private BroadcastReceiver mHeadSetReceiver;
	
	/** 通話終了判定フラグ. */
	private boolean isCallEnd = false;

	/** 設定済判定フラグ. */
	private boolean isRegistering;
	
	/** キープアライブ通知の間隔(5分). */
	private final long interval = (1000 * 60 * 5);

	/** 設定エラー回数. */
	private int errorRegistCount = 0;

	/** こっそり電話モード判定フラグ. */
	private boolean isDrawRoomChat;
	
	/** フレンド広場画面か判定フラグ. */
	private boolean isFriendPlaza;

	/** エラーによる発信・通話終了判定フラグ. */
	private boolean isErrorDialFinish = false;
	/**
	 * Set by onErrorLog for the CALLING phase and cleared with isErrorDialFinish by callPhoneSDK.
	 * onCallEnd turns the pair into a code: a call error gives 2 even if a dial error also
	 * happened, a dial error alone gives 1, and neither gives 0.
	 */
	private boolean isErrorCallFinish = false;

	/** Dialing用SIP. */
	private String mTargetSIP;

	/** 現在の画像情報. */
	private int mImageResId;
	
	/**
	 * Created in setInstance from the activity and used only by the WHAT_PHONE_LIMIT branch of
	 * KeepHandler, so it is null until setInstance has run.
	 */
	private CoinHelper mCoinHelper;

	/**
	 * コンストラクタ.
	 *
	 * @param context
	 *            コンテキスト
	 */
	public ViewPhoneButton(final Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            属性セットオブジェクト
	 */
	public ViewPhoneButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            属性セットオブジェクト
	 * @param defStyle
	 *            スタイル
	 */
	public ViewPhoneButton(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * 初期化処理.
	 *
	 * @param context
	 *            コンテキスト
	 */
	private void initialize(final Context context) {
		Logger.dbg(TAG, "ViewPhoneButton.initialize");

		// The button is its own click listener, so every tap reaches onClick, which picks an
		// action from mImageResId.
		this.setOnClickListener(this);

		// リソースIDは後で設定するので、とりあえず待合入室画像を入れておく
		App app = (App) context.getApplicationContext();
		// setImageResource here does not update mImageResId, which stays 0 until the first
		// updateIcon post runs. Until then onClick falls through to its default branch and does
		// nothing.
		final int waitRoomInResId = ThemeUtil.getResourceId(app.getThemeId(), "PHONE_BUTTON_WAITROOMIN");
		this.setImageResource(waitRoomInResId);
	}

	/**
	 * 電話ボタンのインスタンスを構築する.
	 *
	 * @param app
	 *            アプリケーションクラス
	 * @param activity
	 *            アクティビティ
	 * @param viewHandler
	 *            ハンドラー
	 * @param callingState
	 *            電話時パラメータ
	 * @param isOpenly
	 *            こっそり電話モードフラグ
	 * @param isClipPlaza
	 *            フレンド広場画面フラグ
	 */
	public void setInstance(final App app, final Activity activity,
			final PhoneStateViewHandler viewHandler,
			final PhoneParams callingState, final boolean isOpenly, final boolean isClipPlaza) {
		// Must be called before closePhone, updateIcon, onClick or callPhoneSDK, because they all
		// use mApp and the tags set below.
		this.mApp = app;
		this.mActivity = activity;
		this.mViewHandler = viewHandler;
		this.mPhoneParams = callingState;
		this.isDrawRoomChat = isOpenly;
		this.isFriendPlaza = isClipPlaza;

		mCoinHelper = new CoinHelper(activity);

		// 各フラグを初期値trueで設定
		this.setTag(R.id.view_tag_phone_incoming_myself, true);
		this.setTag(R.id.view_tag_phone_incoming_yourself, true);
		this.setTag(R.id.view_tag_phone_available, true);
		this.setTag(R.id.view_tag_phone_purchased, true);

	}

	/**
	 * "着信設定を設定"イベント.
	 * @param incomingEnabled 着信設定
	 */
	public void setIncomingEnabledMyself(final boolean incomingEnabled) {
		Logger.dbg(TAG, "setIncomingEnabledMyself");
		Logger.dbg(TAG, "incomingEnabled: " + incomingEnabled);

		// The setters only store the flag and never change the icon; onClick and closePhone read
		// the flags later.
		this.setTag(R.id.view_tag_phone_incoming_myself, incomingEnabled);
	}

	/**
	 * "Yourself着信設定を設定"イベント.
	 * @param incomingEnabled 着信設定
	 */
	public void setIncomingEnabledYourself(final boolean incomingEnabled) {
		Logger.dbg(TAG, "setIncomingEnabledYourself");
		Logger.dbg(TAG, "incomingEnabled: " + incomingEnabled);

		this.setTag(R.id.view_tag_phone_incoming_yourself, incomingEnabled);
	}

	/**
	 * "電話が利用可能を設定"イベント.
	 * @param phoneAvailable 電話利用可否
	 */
	public void setPhoneAvailable(final boolean phoneAvailable) {
		Logger.dbg(TAG, "setPhoneAvailable");
		Logger.dbg(TAG, "phoneAvailable: " + phoneAvailable);

		this.setTag(R.id.view_tag_phone_available, phoneAvailable);
	}

	/**
	 * "プレミアムを設定"イベント.
	 * @param purchased 購入済みフラグ
	 */
	public void setPurchased(boolean purchased) {
		Logger.dbg(TAG, "setPurchased");
		Logger.dbg(TAG, "purchased: " + purchased);

		this.setTag(R.id.view_tag_phone_purchased, purchased);
	}

	/**
	 * "終了"イベント.
	 */
	public void closePhone() {
		Logger.dbg(TAG, "isRegistering: " + isRegistering);

		// Clearing this means the next onNoCall schedules one dial retry again instead of closing
		// the phone.
		isCallEnd = false;

		// mApp.closePhone is called only when onRegistering has reported a registration, and the
		// flag is cleared so a second closePhone skips it.
		if (isRegistering == true) {
			isRegistering = false;
			this.mApp.closePhone();
		}

		final CallState state = this.mApp.getCallState();
		// A positive call_id means a call record exists, so the same state request that
		// WHAT_SIP_REMOVE sends is made, with both flags false.
		if (state.call_id > 0L) {
			PhoneStateTask.taskRequestSipState(this.mApp, null, state, false, false, null);
		}

		// Stops the self-rescheduling keep-alive and limit checks and any pending dial retry.
		// SIP-removal and draw-room messages that are already queued are left to run.
		mKeepHandler.removeMessages(KeepHandler.WHAT_KEEP_ALIVE);
		mKeepHandler.removeMessages(KeepHandler.WHAT_PHONE_LIMIT);
		mKeepHandler.removeMessages(KeepHandler.WHAT_DIAL_TRY);
		
		// This goes through updateIcon's guard. If the button is purchased and already shows the
		// disabled icon, the ready icon is dropped and the button stays disabled.
		if ((Boolean)getTag(R.id.view_tag_phone_purchased)) {
			this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_READY_DRAW_CHAT"));
		} else {
			this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_DISABLE"));
		}

		// The receiver is unregistered only through a DrawActivity, but the reference is dropped
		// for any activity.
		if (mHeadSetReceiver != null && mActivity != null) {
			if (mActivity instanceof DrawActivity) {
				((DrawActivity) mActivity).doUnRegisterHeadSetReceiver();
			}
			mHeadSetReceiver = null;
		}

	}

	/**
	 * リスナー生成.
	 * @return onCallBackValue リスナーのコールバック
	 */
	private PrimusPhoneHelper.PrimusPhoneListener getDrawTalkListener(final String targetSip) {
		// The target is kept for onNoCall's retry. onDialing empties it, so no retry is scheduled
		// once dialing has started.
		mTargetSIP = targetSip;
		return new PrimusPhoneHelper.PrimusPhoneListener() {
			@Override
			public void onNoCall() {
				Logger.dbg(TAG, "Listener: onNoCall");
				ViewPhoneButton.this.setHandsFree(false);
				// The first onNoCall schedules a redial and sets isCallEnd; a second one closes
				// the phone. Example with target "s1": the first event posts WHAT_DIAL_TRY with
				// obj "s1" after 1000 ms. The next event calls closePhone, which resets isCallEnd
				// and removes that retry.
				if (isCallEnd) {
					Logger.dbg(TAG, "isCallEnd: " + isCallEnd);
					closePhone();
				} else {
					//通話なし
					// Sipコールエラーが発生しているため、再ダイヤルを行います
					if (!TextUtils.isEmpty(mTargetSIP)) {
						Logger.dbg(TAG, "targetSip: " + mTargetSIP);
						final Message msg = new Message();
						msg.what = KeepHandler.WHAT_DIAL_TRY;
						msg.obj = mTargetSIP;
						mKeepHandler.sendMessageDelayed(msg, KeepHandler.DIAL_RETRY_INTERVAL);
					}
					isCallEnd = true;
				}
			}

			@Override
			public void onDialing(String sip) {
				Logger.dbg(TAG, "Listener: onDialing");
				mTargetSIP = "";
				mViewHandler.onDialing();
				// Keeps the screen on while ringing out; onCallEnd clears the flag.
				mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				ViewPhoneButton.this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_HANGUP"));

				// The paid-time check runs only in the friend plaza. It starts one second after
				// dialing and then reschedules itself from KeepHandler.
				if (isFriendPlaza) {
					mKeepHandler.sendEmptyMessageDelayed(KeepHandler.WHAT_PHONE_LIMIT, 1000);
				}

				mApp.getPhoneHelper().getAudioControler().focusGain(null);
				// The last argument is true for an outgoing ring and false for the incoming ring
				// in onInComing.
				mApp.getPhoneHelper().startRing(mActivity, 0, true);
			}

			@Override
			public void onInComing(String sip) {
				Logger.dbg(TAG, "Listener: onInComing: " + sip);
				mViewHandler.onInComming();
				mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				ViewPhoneButton.this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_RECEVING"));

				mApp.getPhoneHelper().getAudioControler().focusGain(null);
				mApp.getPhoneHelper().startRing(mActivity, 0, false);
			}

			@Override
			public void onCalling(String sip) {
				Logger.dbg(TAG, "Listener: onCalling: " + sip);

				// 通話が始まった場合に「ヘッドセットを抜いてください」の
				// メッセージを破棄する。
				mViewHandler.clearHeadMessage();

				// A new headset receiver is made for each connected call. Its callback turns the
				// speaker off when a headset connects and back on when one is removed. It is
				// registered only through a DrawActivity, and closePhone unregisters it.
				mHeadSetReceiver = DeviceConnectedReceiver.getHeadSetConnectedReceiver(getHeadSetCallback());
				if (mActivity instanceof DrawActivity) {
					((DrawActivity) mActivity).doRegisterHeadSetReceiver(mHeadSetReceiver, DeviceConnectedReceiver.getHeadSetFilter());
				}

				mApp.getPhoneHelper().stopRing();
				mApp.getPhoneHelper().startInCalling(mActivity, 0, null);
				// The speaker is on by default once the call connects, unless the headset callback
				// later switches it off.
				setHandsFree(true);
			}

			@Override
			public void onCallEnd(String sip) {
				Logger.dbg(TAG, "Listener: onCallEnd: " + sip);
				mApp.getPhoneHelper().stopRing();
				mApp.getPhoneHelper().stopInCalling();
				mApp.getPhoneHelper().getAudioControler().abandonFocus();

				// For the draw-room mode only, the server is told the call ended, using call_id
				// and draw_room_id from the phone params.
				if (isDrawRoomChat) {
					mKeepHandler.sendEmptyMessage(KeepHandler.WHAT_DRAW_ROOM_CALLEND);
				}

				mKeepHandler.removeMessages(KeepHandler.WHAT_PHONE_LIMIT);
				mKeepHandler.removeMessages(KeepHandler.WHAT_KEEP_ALIVE);

				// サーバに残っているSIP情報の削除を要求する
				mKeepHandler.sendEmptyMessage(KeepHandler.WHAT_SIP_REMOVE);

				setHandsFree(false);

				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// エラー発生により通話が終了した場合、続けて発信するための措置をおこなう
				int ret = 0;
				// Example: a CALLING error followed by a DIALING error leaves both flags true, and
				// the handler receives 2.
				if (isErrorCallFinish) {
					ret = 2;
				}
				else if (isErrorDialFinish) {
					ret = 1;
				}
				if (mViewHandler != null) {
					mViewHandler.onCallEnd(ret);
				}
				ViewPhoneButton.this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_WAITROOMIN"));
			}

			@Override
			public void onHold(String sip) {
				Logger.dbg(TAG, "Listener: onHold");
			}

			@Override
			public void onNotRegistered() {
				Logger.dbg(TAG, "Listener: onNotRegistered");
			}

			@Override
			public void onRegistering() {
				Logger.dbg(TAG, "Listener: onRegistering");
				// Read by closePhone, which uses it to decide whether to call mApp.closePhone, and
				// exposed through IsRegistering.
				isRegistering = true;
				errorRegistCount = 0;

			}

			@Override
			public void onRegisterFail() {
				// The failure count is reset to zero by onRegistering; after a failure here the
				// phone helper is stopped.
				Logger.dbg(TAG, "Listener: onRegisterFail");

				// 失敗した場合、ライブラリを終了する。
				errorRegistCount++;
				Logger.dbg(TAG, "errorRegistCount: " + errorRegistCount);
				if (errorRegistCount >= 0) {
					mApp.getPhoneHelper().stopPhone();
				}
			}

			@Override
			public void onDisconnect() {
				Logger.dbg(TAG, "Listener: onRegistering");
				mApp.getPhoneHelper().hangup();
			}

			@Override
			public void onErrorLog(PrimusPhoneHelper.PhoneState phoneState, String sip) {
				// Only records which phase failed. The flags take effect in onCallEnd and are
				// cleared at the next callPhoneSDK.
				switch (phoneState) {
					case DIALING:
						isErrorDialFinish = true;
						break;
					case CALLING:
						isErrorCallFinish = true;
						break;	
					default:
						break;
				}
			}


		};
	}

	/**
	 * "発信"イベント. <br />
	 * コンストラクタに渡されたハンドラーを通じてViewの状態を切り替えることに注意すること.
	 * @param params 電話時パラメータ
	 * @param targetSip 発信予定の端末SIP
	 */
	public void callPhoneSDK(final PhoneParams params, final String targetSip, Uri ringUri, Uri ringingUri) {
		Logger.dbg(TAG, "callPhoneSDK");

		// If onNoCall has already set isCallEnd, the previous session is closed first, so its
		// registration and queued messages do not leak into this call.
		if (isCallEnd) {
			closePhone();
		}

		// The keep-alive fires at once and then reschedules itself every interval (300000 ms).
		// closePhone and onCallEnd remove it.
		mKeepHandler.sendEmptyMessage(KeepHandler.WHAT_KEEP_ALIVE);
		isErrorDialFinish = false;
		isErrorCallFinish = false;
		// The listener is stored in a field and handed to the app before startPhone, so events
		// from the new session reach it.
		primusListener = this.getDrawTalkListener(targetSip);
		this.mApp.initPhone(primusListener);
		// The app name and both ring URIs are passed into the phone setting that the call state's
		// SIP data converts to.
		final String host_name = mApp.getString(R.string.com_appName);
		this.mApp.getPhoneHelper().startPhone(
			params.getCallState().sip.convertPhoneSetting(host_name, ringUri, ringingUri)
		);

	}

	/**
	 * アイコン画像を更新する.
	 * @param resId 変更後の画像
	 */
	public void updateIcon(final int resId) {
		// While the button is purchased and showing the disabled icon, only the waiting-room icon
		// may replace it. Example: a hangup icon requested in that state is ignored, but the
		// waiting-room icon is applied.
		if ((Boolean)getTag(R.id.view_tag_phone_purchased)
				&& mImageResId == ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_DISABLE")
				&& resId != ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_WAITROOMIN")) {
			return;
		}
		// The Handler was made when this view was constructed, so the post runs on that thread's
		// looper. mImageResId changes only when the post runs, so a read right after updateIcon
		// still sees the old id.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mImageResId = resId;
				setImageResource(mImageResId);
			}
		});
	}

	/**
	 * ハンズフリーをOn Offする.
	 * @param on ハンズフリーのON/OFF
	 */
	public void setHandsFree(final boolean on) {
		this.mApp.getPhoneHelper().getAudioControler().setHandsFree(on);
	}

	/**
	 * ヘッドセット接続判定レシーバーコールバック.
	 * @return callback ヘッドセット接続判定のコールバック
	 */
	private DeviceConnectedReceiver.Callback<DeviceConnectedReceiver.HeadSetConnecter> getHeadSetCallback() {
		return new DeviceConnectedReceiver.Callback<DeviceConnectedReceiver.HeadSetConnecter>() {

			@Override
			public void Connected(DeviceConnectedReceiver.HeadSetConnecter result) {
				// Connecting a headset moves audio off the speaker; removing it switches the
				// speaker back on.
				setHandsFree(false);

			}

			@Override
			public void DisConnect(DeviceConnectedReceiver.HeadSetConnecter result) {
				setHandsFree(true);

			}
		};
	}

	/**
	 * Returns 0 until the first posted icon update has run.
	 */
	public int getImageResId() {
		return mImageResId;
	}

	private PrimusPhoneHelper.PrimusPhoneListener primusListener;
	
	/**
	 * A non-static inner handler that reads the outer button's fields. It is built by the field
	 * initializer, so it uses the looper of the thread that constructed the view.
	 */
	private class KeepHandler extends Handler {
		/** サーバにSIP情報が残っている場合削除するメッセージ. */
		public static final int WHAT_SIP_REMOVE = 1;

		/** クリップ広場の通話残時間チェックのメッセージ. */
		public static final int WHAT_PHONE_LIMIT = 2;

		/** こっそり電話終了時に、待ち合い情報に対して通知を行うメッセージ. */
		public static final int WHAT_DRAW_ROOM_CALLEND = 3;

		/** 発信時に接続があやしい場合の再接続メッセージ. */
		public static final int WHAT_DIAL_TRY = 4;

		/** 5分置きに起動するキープアライブメッセージ. */
		public static final int WHAT_KEEP_ALIVE = 0;

		/**
		 * Both the paid-time check and the dial retry repeat after 1000 ms.
		 */
		public static final int PHONE_LIMIT_INTERVAL = 1000;
		public static final int DIAL_RETRY_INTERVAL = 1000;

		@Override
		public void handleMessage(Message msg) {
			Logger.dbg(TAG, "KeepHandler what: " + msg.what);
			switch (msg.what) {
				case WHAT_KEEP_ALIVE:
					// InComing状態にするためにサーバに通知し、5分後に自動的にメッセージを起動するようにする。
					PhoneStateTask.taskRequestSipState(ViewPhoneButton.this.mApp, ViewPhoneButton.this.mActivity, ViewPhoneButton.this.mPhoneParams.getCallState(), true, true, null);
					sendEmptyMessageDelayed(KeepHandler.WHAT_KEEP_ALIVE, interval);
					break;
				case WHAT_SIP_REMOVE:
					PhoneStateTask.taskRequestSipState(ViewPhoneButton.this.mApp, null, ViewPhoneButton.this.mPhoneParams.getCallState(), false, false, null);
					break;
				case WHAT_PHONE_LIMIT:
					// If the result is SUCCESS with status "ok", the check runs again after one
					// second. SUCCESS with any other status hangs up and cancels further checks. A
					// non-SUCCESS result retries after one second, but only while the activity is
					// alive and not finishing.
					mCoinHelper.executePhoneCheck(new CoinHelper.PhoneStateCallBack() {
						@Override
						public void onFinishExecute(CoinHelper.COIN_USAGE_STATUS result, PhoneStatusInfo param2) {
							if (result == CoinHelper.COIN_USAGE_STATUS.SUCCESS) {
								if ("ok".equals(param2.status)) {									
									Logger.dbg(TAG, "KeepHandler WHAT_PHONE_LIMIT : true");
									if (mActivity != null && !mActivity.isFinishing()) {
										sendEmptyMessageDelayed(KeepHandler.WHAT_PHONE_LIMIT, PHONE_LIMIT_INTERVAL);
									}
								} else {
									Logger.dbg(TAG, "KeepHandler WHAT_PHONE_LIMIT : false");
									mApp.getPhoneHelper().hangup();
									removeMessages(KeepHandler.WHAT_PHONE_LIMIT);
								}
								
							} else {
								if (mActivity != null && !mActivity.isFinishing()) {
									sendEmptyMessageDelayed(KeepHandler.WHAT_PHONE_LIMIT, PHONE_LIMIT_INTERVAL);
								}
							}
						}
					});
					break;
				case WHAT_DRAW_ROOM_CALLEND:
					// Reads call_id and draw_room_id from the current call state each time the
					// message runs.
					PhoneStateTask.taskDrawRoomCallEnd(
							mApp,
							mPhoneParams.getCallState().call_id,
							mPhoneParams.getCallState().draw_room_id, null);
					break;
				case WHAT_DIAL_TRY:
					// obj holds the target SIP that onNoCall put in the message.
					final String forDial = msg.obj.toString();
					BaseApiTaskWithToken.ApiFinishCallback callback = new BaseApiTaskWithToken.ApiFinishCallback() {
						
						@Override
						public void callback(String result) {
							if (!TextUtils.isEmpty(result)) {
								removeMessages(WHAT_DIAL_TRY);
								mApp.getPhoneHelper().dial(forDial);
							}
						}
					};
					// While the activity lives, this asks for the SIP state and posts a copy of
					// the message again after one second. The copy is needed because the looper
					// recycles msg after dispatch. Once the callback gets a non-empty result,
					// pending retries are removed and the target is dialed.
					if (mActivity != null && !mActivity.isFinishing()) {
						Message forSip = new Message();
						forSip.copyFrom(msg);
						PhoneStateTask.taskGetSipState(
							mApp, null, ViewPhoneButton.this.mPhoneParams.getCallState(),
							false, false, callback);
					
						sendMessageDelayed(forSip, PHONE_LIMIT_INTERVAL);
					}
					break;
				default: 
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		final PrimusPhoneHelper helper = this.mApp.getPhoneHelper();
		Logger.dbg(TAG, "ViewPhoneButton.onClick");

		// The branches match concrete drawable ids, so whatever id updateIcon last applied selects
		// the action. Any other id, including 0, does nothing.
		switch (mImageResId) {
			case R.drawable.phone_wait_room_in:
				// 自分が待合室に入っている画像
				// 着信待機なし
				Logger.dbg(TAG, "R.drawable.phone_wait_room_in");
				break;
			case R.drawable.phone_ready_blue:		// fall through
			case R.drawable.phone_ready_brown:		// fall through
			case R.drawable.phone_ready_light_blue:	// fall through
			case R.drawable.phone_ready_navy_blue:	// fall through
			case R.drawable.phone_ready_pink:		// fall through
			case R.drawable.phone_ready_white:		// fall through
				// 発信可能状態
				boolean isPreCallPassed = true;
				// Checks run in this order: availability, purchase (friend plaza only), then own
				// incoming setting. The partner's incoming setting is checked only outside the
				// draw-room mode. The first check that fails shows its message and disables the
				// icon.
				if (isDrawRoomChat == false) {
					if ((Boolean)getTag(R.id.view_tag_phone_available) == false) {
						// 更新ボタンを押してくださいポップアップ
						mViewHandler.unavailablePhone();
						this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_DISABLE"));
						isPreCallPassed = false;
					} else if ((Boolean)getTag(R.id.view_tag_phone_purchased) == false && isFriendPlaza) {
						// アイテムを購入してからポップアップ
						mViewHandler.unPurchased();
						this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_DISABLE"));
						isPreCallPassed = false;
					} else if ((Boolean)getTag(R.id.view_tag_phone_incoming_myself) == false) {
						mViewHandler.disableInCommingMyself();
						this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_DISABLE"));
						isPreCallPassed = false;
					} else if ((Boolean)getTag(R.id.view_tag_phone_incoming_yourself) == false) {
						// 相手が着信待ち受けを許可していません
						mViewHandler.disableInCommingYourself();
						this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_DISABLE"));
						isPreCallPassed = false;	
					}
				} else {
					if ((Boolean)getTag(R.id.view_tag_phone_available) == false) {
						// 更新ボタンを押してくださいポップアップ
						mViewHandler.unavailablePhone();
						this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_DISABLE"));
						isPreCallPassed = false;
					} else if ((Boolean)getTag(R.id.view_tag_phone_purchased) == false && isFriendPlaza) {
						// アイテムを購入してください
						mViewHandler.unPurchased();
						this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_DISABLE"));
						isPreCallPassed = false;
					} else if ((Boolean)getTag(R.id.view_tag_phone_incoming_myself) == false) {
						mViewHandler.disableInCommingMyself();
						this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_DISABLE"));
						isPreCallPassed = false;
					}
					// こっそり電話(WaitRoom)だけは、相手が着信待ち受けを許可していなくても
					// 発信ボタンを押せるようにする
				}
				// Only the view handler is notified here; dialing itself is not started in this
				// method.
				if (isPreCallPassed) {
					// 事前の制限チェックに通過していたら発信処理を行う
					mViewHandler.onPreDialing();
				}
				break;
			case R.drawable.tyakusin:
				// 着信時
				helper.answer();
				this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_HANGUP"));
				break;
			case R.drawable.phone_hangup:
				// Hangs up and returns the icon to the waiting state; the cleanup runs in the
				// listener callbacks.
				helper.hangup();
				this.updateIcon(ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_WAITROOMIN"));
				break;
			case R.drawable.phone_disable:
				Logger.dbg(TAG, "R.drawable.phone_disable");
				// Shows the reason for the disabled state using the same priority as the ready
				// branch, without changing the icon. If every check passes, the tap does nothing.
				if ((Boolean)getTag(R.id.view_tag_phone_available) == false) {
					// 更新ボタンを押してくださいポップアップ
					mViewHandler.unavailablePhone();
				} else if ((Boolean)getTag(R.id.view_tag_phone_purchased) == false && isFriendPlaza) {
					// アイテムを購入してください
					mViewHandler.unPurchased();
				} else if ((Boolean)getTag(R.id.view_tag_phone_incoming_myself) == false) {
					// 自分が着信待ち受けを許可していません
					mViewHandler.disableInCommingMyself();
				} else if ((Boolean)getTag(R.id.view_tag_phone_incoming_yourself) == false) {
					// 相手が着信待ち受けを許可していません
					mViewHandler.disableInCommingYourself();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns the flag that onRegistering sets and closePhone clears.
	 */
	public boolean IsRegistering() {
		return isRegistering;
	}
}
