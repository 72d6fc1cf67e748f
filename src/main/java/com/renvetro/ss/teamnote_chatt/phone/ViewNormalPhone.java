/*
 * A phone-call panel that inflates its layout into itself and switches which sections are visible
 * according to a ViewMode. Each tap is routed through one onClick switch to a single registered
 * listener. Mute and speaker act as toggles that report their new state. Call, end, answer,
 * reject, OK and cancel each act as a one-shot latch: a per-button flag is set and the view
 * disabled before the listener is called. Callers fill in the photo, name and messages through
 * setters and pick the visible sections with changeDisplayMode.
 */
package com.renvetro.ss.teamnote_chatt.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

/**
 * 通話ボタン 自作クラス
 *   ・表示モードごとにボタン配置が異なる
 */
public class ViewNormalPhone extends FrameLayout implements View.OnClickListener {

	private static final String TAG = "PHONE" + ViewNormalPhone.class.getSimpleName();

	/**
	 * Single receiver for all button events; while it is null, clicks that need it are dropped.
	 */
	private OnViewNormalPhoneListener mListener;

	/**
	 * One-shot flags, one per latched control. A flag is set on the first accepted click, and
	 * nothing in this class clears it, so later clicks on that control are ignored for the life of
	 * the instance.
	 */
	private boolean isCallButtonClicked;
	private boolean isEndButtonClicked;
	private boolean isAnswerButtonClicked;
	private boolean isRejectButtonClicked;
	private boolean isOkButtonClicked;
	private boolean isCancelButtonClicked;

	private LinearLayout myPhoneLayout;
	private ProfileImageView myPhoto;
	private TextView myName;
	private TextView myMessage;
	private LinearLayout myConversationLayout;
	private ImageButton myCloseButton;
	private Button myMute;
	private Button mySpeaker;
	private Button myEnd;
	private LinearLayout myAnswerLayout;
	private FrameLayout myReject;
	private FrameLayout myAnswer;
	private LinearLayout myAlertLayout;
	private TextView myAlert;
	private LinearLayout myConfirmLayout;
	private Button myOk;
	private FrameLayout myCall;
	private FrameLayout myCallCancel;
	private FrameLayout myProximityLayout;

	/**
	 * 電話アイコンの表示モード
	 */
	public static enum ViewMode {
		/**
		 * 【ConfirmMode】画面表示
		 */
		CONFIRM,

		/**
		 * 通話中画面表示 【ConversationMode】画面表示
		 */
		CONVERSATION,

		/**
		 * 電話受信時の拒否/応答 【AnswerMode】画面表示
		 */
		ANSWER,

		/**
		 * 【AlertMode】画面表示
		 */
		ALERT,

		/**
		 * 近接センサ 【ProximityMode】画面表示
		 */
		PROXIMITY,
	}

	/**
	 * Stays null until changeDisplayMode succeeds for the first time, so getViewMode can return
	 * null before then.
	 */
	public ViewMode mViewMode;



	public ViewNormalPhone(Context context) {
		super(context);
		initialize(context);
	}

	public ViewNormalPhone(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * Shared by both constructors. Every field lookup below depends on the inflate call having
	 * attached the layout to this view first.
	 */
	private void initialize(Context context) {
		Logger.dbg(TAG, "ViewPhoneButton.initialize");

		// View 定義
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated hierarchy directly under this
		// FrameLayout, which is why findViewById on this view can locate the children.
		inflater.inflate(R.layout.view_normal_phone, this);

		// 画面要素の取得
		myPhoneLayout = (LinearLayout)findViewById(R.id.myPhoneLayout);
		myPhoto = (ProfileImageView)findViewById(R.id.myPhoto);
		myName = (TextView)findViewById(R.id.edtFirstNameJP);
		myMessage = (TextView)findViewById(R.id.myMessage);
		myConversationLayout = (LinearLayout)findViewById(R.id.myConversationLayout);
		myCloseButton = (ImageButton)findViewById(R.id.myCloseButton);
		myMute = (Button)findViewById(R.id.myMute);
		mySpeaker = (Button)findViewById(R.id.mySpeaker);
		myEnd = (Button)findViewById(R.id.myEnd);
		myAnswerLayout = (LinearLayout)findViewById(R.id.myAnswerLayout);
		myReject = (FrameLayout)findViewById(R.id.myReject);
		myAnswer = (FrameLayout)findViewById(R.id.myAnswer);
		myAlertLayout = (LinearLayout)findViewById(R.id.myAlertLayout);
		myAlert = (TextView)findViewById(R.id.myAlert);
		myOk = (Button)findViewById(R.id.myOk);
		myConfirmLayout = (LinearLayout)findViewById(R.id.myConfirmLayout);
		myCall = (FrameLayout)findViewById(R.id.myCall);
		myCallCancel = (FrameLayout)findViewById(R.id.myCallCancel);
		myProximityLayout = (FrameLayout)findViewById(R.id.myProximityLayout);

		// 各画面要素に対してリスナを設定
		myCloseButton.setOnClickListener(this);
		myMute.setOnClickListener(this);
		mySpeaker.setOnClickListener(this);
		myEnd.setOnClickListener(this);
		myReject.setOnClickListener(this);
		myAnswer.setOnClickListener(this);
		myOk.setOnClickListener(this);
		myCall.setOnClickListener(this);
		myCallCancel.setOnClickListener(this);
		// The proximity overlay has no case in onClick, so its taps fall through to default and do
		// nothing. Registering a listener still makes it clickable, so it takes touches that would
		// otherwise reach the views below it.
		myProximityLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id; ids with no case, including the proximity overlay, are ignored.
		switch (v.getId()) {
		case R.id.myCloseButton: {
			if (mListener != null) {
				mListener.onCloseButtonClick();
			}
			break;
		}
		case R.id.myMute: {
			// セレクト状態を反転させる
			myMute.setSelected(!myMute.isSelected());

			// The selected state is flipped even when no listener is set, so the button's look and
			// the reported value always match. For example, the first tap passes true and the
			// second passes false.
			if (mListener != null) {
				mListener.onMuteButtonClick(myMute.isSelected());
			}
			break;
		}
		case R.id.mySpeaker: {
			// セレクト状態を反転させる
			mySpeaker.setSelected(!mySpeaker.isSelected());

			if (mListener != null) {
				mListener.onSpeakerButtonClick(mySpeaker.isSelected());
			}
			break;
		}
		case R.id.myEnd: {
			// Both conditions must hold before the flag is set. A tap made before a listener is
			// registered therefore leaves the latch open for a later tap. The view is disabled
			// before the callback runs, so a second tap arriving during the callback is rejected.
			if (mListener != null && !isEndButtonClicked) {
				isEndButtonClicked = true;
				myEnd.setEnabled(false);

				mListener.onEndButtonClick();
			}
			break;
		}
		case R.id.myReject: {
			if (mListener != null && !isRejectButtonClicked) {
				isRejectButtonClicked = true;
				myReject.setEnabled(false);

				mListener.onRejectButtonClick();
			}
			break;
		}
		case R.id.myAnswer: {
			if (mListener != null && !isAnswerButtonClicked) {
				isAnswerButtonClicked = true;
				myAnswer.setEnabled(false);

				mListener.onAnswerButtonClick();
			}
			break;
		}
		case R.id.myOk: {
			if (mListener != null && !isOkButtonClicked) {
				isOkButtonClicked = true;
				myOk.setEnabled(false);

				mListener.onOkButtonClick();
			}
			break;
		}
		case R.id.myCall: {
			if (mListener != null && !isCallButtonClicked) {
				isCallButtonClicked = true;
				myCall.setEnabled(false);

				mListener.onCallButtonClick();
			}
			break;
		}
		case R.id.myCallCancel: {
			if (mListener != null && !isCancelButtonClicked) {
				isCancelButtonClicked = true;
				myCallCancel.setEnabled(false);

				mListener.onCallCancelButtonClick();
			}
			break;
		}
		default:
			break;
		}
	}

	public interface OnViewNormalPhoneListener {
		void onCallButtonClick();

		void onEndButtonClick();

		void onRejectButtonClick();

		void onAnswerButtonClick();

		void onCloseButtonClick();

		void onMuteButtonClick(boolean selected);

		void onSpeakerButtonClick(boolean selected);

		void onOkButtonClick();

		void onCallCancelButtonClick();
	}

	/**
	 * Passing null stops delivery, and the latched buttons then leave their flags untouched.
	 */
	public void setOnViewNormalPhoneListener(OnViewNormalPhoneListener l) {
		mListener = l;
	}

	/**
	 * スピーカーモードの変更
	 * 
	 * @param on
	 *            true：スピーカーをONにする
	 */
	public void setSpeakerMode(boolean on) {
		// Only updates how the button looks; the listener is not notified, unlike a tap.
		mySpeaker.setSelected(on);
	}


	/**
	 * アイコンの表示モード変更
	 * 
	 * @param mode
	 *            表示モード
	 */
	public void changeDisplayMode(ViewMode mode) {
		// Each branch records the mode and then sets visibility. PROXIMITY and null both reach the
		// final else and throw, and mViewMode is left unchanged when that happens.
		if (mode == ViewMode.CONFIRM) {
			mViewMode = ViewMode.CONFIRM;
			myPhoneLayout.setVisibility(VISIBLE);
			myConversationLayout.setVisibility(GONE);
			myAnswerLayout.setVisibility(GONE);
			myConfirmLayout.setVisibility(VISIBLE);
			myAlertLayout.setVisibility(GONE);
			myCloseButton.setVisibility(GONE);
		} else if (mode == ViewMode.CONVERSATION) {
			mViewMode = ViewMode.CONVERSATION;
			myPhoneLayout.setVisibility(VISIBLE);
			myConversationLayout.setVisibility(VISIBLE);
			myCloseButton.setVisibility(VISIBLE);
			myAnswerLayout.setVisibility(GONE);
			myConfirmLayout.setVisibility(GONE);
			myAlertLayout.setVisibility(GONE);
		} else if (mode == ViewMode.ANSWER) {
			mViewMode = ViewMode.ANSWER;
			myPhoneLayout.setVisibility(VISIBLE);
			myConversationLayout.setVisibility(GONE);
			myCloseButton.setVisibility(GONE);
			myAnswerLayout.setVisibility(VISIBLE);
			myConfirmLayout.setVisibility(GONE);
			myAlertLayout.setVisibility(GONE);
		} else if (mode == ViewMode.ALERT) {
			mViewMode = ViewMode.ALERT;
			// Unlike the other branches, ALERT only hides the phone layout and shows the alert. It
			// leaves the conversation, answer and confirm layouts as they were, and does not reset
			// the alert layout in the other modes' direction.
			myPhoneLayout.setVisibility(GONE);
			myAlertLayout.setVisibility(VISIBLE);
			myCloseButton.setVisibility(GONE);
		} else {
			// For example, changeDisplayMode(PROXIMITY) throws with the message "invalid view mode
			// : PROXIMITY"; use showProximityLayout for that overlay instead.
			throw new RuntimeException("invalid view mode : " + mode);
		}
	}


	/**
	 * PROXIMITY の要素を表示
	 */
	public void showProximityLayout() {
		myProximityLayout.setVisibility(VISIBLE);
	}

	/**
	 * PROXIMITY の要素を非表示
	 */
	public void hideProximityLayout() {
		myProximityLayout.setVisibility(GONE);
	}

	/**
	 * 【発信】のFrameLayoutのenabled 切り替え
	 */
	public void setCallButtonEnabled(boolean enabled) {
		// Turning the view back on does not clear isCallButtonClicked, so onClick still ignores
		// later taps once the latch has fired. The answer and end setters below behave the same
		// way.
		myCall.setEnabled(enabled);
	}

	/**
	 * 【応答】のFrameLayoutのenabled 切り替え
	 */
	public void setAnswerButtonEnabled(boolean enabled) {
		myAnswer.setEnabled(enabled);
	}

	/**
	 * 【終了】のButtonのenabled 切り替え
	 */
	public void setEndButtonEnabled(boolean enabled) {
		myEnd.setEnabled(enabled);
	}

	/**
	 * 表示モードの取得
	 */
	public ViewMode getViewMode() {
		// Returns the mode last set by changeDisplayMode. The proximity overlay state is not part
		// of it.
		return mViewMode;
	}


	/*
	 * メンバーの情報をセットするメソッド
	 * 
	 */

	/**
	 * メンバーの写真をセットする
	 * 
	 * @param bitmap 写真
	 */
	public void setPhoto(Bitmap bitmap) {
		myPhoto.setImageBitmap(bitmap);
	}

	/**
	 * メンバーの名前をセットする
	 * 
	 * @param name
	 *            {@link String}
	 */
	public void setName(String name) {
		myName.setText(name);
	}

	/**
	 * メンバーのメッセージをセットする
	 * 
	 * @param message
	 *            {@link String}
	 */
	public void setMessage(String message) {
		myMessage.setText(message);
	}

	/**
	 * アラートにメッセージをセットする
	 * 
	 * @param message
	 *            {@link String}
	 */
	public void setAlertMessage(String message) {
		myAlert.setText(message);
	}

	/**
	 * デフォルト画像（ID 依存）をセットする
	 * 
	 * @param userId {@link String}
	 */
	public void setUserDefault(String userId) {
		App app = (App)getContext().getApplicationContext();

		// Requires the application context to be an App instance, otherwise the cast throws. The
		// drawable is chosen by ThemeUtil from the current theme id together with userId, and it
		// replaces any bitmap set earlier through setPhoto.
		myPhoto.setImageResource(ThemeUtil.getUserDefault(app.getThemeId(), userId));
	}

}
