/*
 * Keeps one ALMLClient and one Context in static fields shared by every helper, and manages
 * binding that client. The constructor creates the client only the first time. startSetup binds
 * through bind when not yet bound and records success in isBind, and unbind releases the client.
 * Subclasses such as ALMLLicenceHelper use mAlmlClient and mSeed once setup has succeeded, and the
 * message helpers map library result codes to string resources.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.kddi.market.alml.lib.ALMLClient;

public class BaseALMLHelper {
	private static final String TAG = new Object() {

	}.getClass().getEnclosingClass().getSimpleName();

	/** アプリケーション */
	protected App mApp;

	/** seed (チェック用) */
	protected String mSeed;

	// -----------------------------------------------------------------------------------------
	// 状態変数／定数／リソース類
	/** コンテキスト	 */
	protected static Context mContext;

	/** ALMLclient 	 */
	protected static ALMLClient mAlmlClient;

	/** バインド中か 	 */
	protected static boolean isBind;

	/**
	 * バインドチェックリスナー
	 */
	public interface OnBindListener {
		public void onBind(int resultCode);
	}

	/**
	 * コンストラクタ
	 */
	public BaseALMLHelper(Context context) {
		// Example: building a helper from one context and then from another leaves mContext
		// pointing at the first, because both static fields are set only together on the first
		// call.
		if (mAlmlClient == null) {
			mAlmlClient = new ALMLClient();
			mContext = context;
		}
		mApp = (App) context.getApplicationContext();
		mSeed = context.getPackageName();
	}

	// -----------------------------------------------------------------------------------------
	// 公開用メソッド
	/**
	 * バインド
	 */
	public static void bind() {
		bind(null);
	}

	public static void bind(OnBindListener listener) {
		// When already bound, the client is not called again and the listener gets 0, the same
		// code as a fresh successful bind.
		if (isBind == true) {
			if (null != listener) {
				listener.onBind(0);
			}

			return;
		}

		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

		// The client's bind returns its result code directly, so the listener runs before this
		// method returns.
		int resultCode = mAlmlClient.bind(mContext);

		if (null != listener) {
			listener.onBind(resultCode);
		}
	}

	/**
	 * アンバインド
	 */
	public static void unbind() {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
		if (isBind == true) {
			// The flag is cleared first, so a repeated unbind finds it false and does not call the
			// client again.
			isBind = false;
			mAlmlClient.unbind();
		}
	}

	public static boolean isBind() {
		return isBind;
	}

	/**
	 * セットアップリスナー
	 */
	public interface OnSetupListener {
		/**
		 * セットアップ成功
		 */
		public void onSetupSuccess();

		/**
		 * セットアップ失敗
		 */
		public void onSetupFailed(int resultCode);
	}

	/**
	 * セットアップ（未バインドならバインドする）
	 */
	public void startSetup(OnSetupListener onSetupListener) {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
		if (isBind == false) {
			Logger.dbg(TAG, "#startSetup start bind");
			bind(new OnBindListener() {
				@Override
				public void onBind(int resultCode) {
					Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName() + " / " + "result code = "
							+ resultCode);
					if(resultCode == 0) {
						Logger.dbg(TAG, "#startSetup bind success");
						isBind = true;
						if (null != onSetupListener) {
							onSetupListener.onSetupSuccess();
						}
					}
					else {
						Logger.dbg(TAG, "#startSetup bind error");
						isBind = false;
						if (null != onSetupListener) {
							onSetupListener.onSetupFailed(resultCode);
						}
					}
				}
			});
		}
		else {
			Logger.dbg(TAG, "#startSetup binded");
			if (null != onSetupListener) {
				onSetupListener.onSetupSuccess();
			}
		}
	}


	public String getBindErrorMsg(int in_nErrorCode) {
		String strError = "";
		switch (in_nErrorCode) {
		case -1:
			strError = mContext.getString(R.string.aup_msg_bind_alml_market_app_nothing);
			break;

		case -99:
			strError = mContext.getString(R.string.aup_msg_bind_alml_application_error);
			break;

		case -2:
			strError = mContext.getString(R.string.aup_msg_bind_alml_permission_error);
			break;

		default:
			strError = null;
		}

		return strError;
	}

	/**
	 * ライブラリー操作のダイアログを表示するかを判定する
	 * @param in_nResultCode
	 * @return true:表示する, false:表示しない
	 */
	public boolean isShowDialogByLibrary(int in_nResultCode) {
		// True only for -9, -6, -4 and -3; every other code, including 0, gives false.
		boolean isShowDialog = true;

		switch (in_nResultCode) {
		case -9:
		case -6:
		case -4:
		case -3:
			isShowDialog = true;
			break;

		default:
			isShowDialog = false;
			break;
		}

		return isShowDialog;
	}

}
