/*
 * Requests a license check through the shared ALMLClient from BaseALMLHelper and verifies the
 * returned signature before reporting a result. requestLicense stores the listener and calls
 * authorizeLicense with the package name as seed. The client answers through mALCallback, which
 * checks the result code and apassStatus, runs checkLicense only when both pass, and always hands
 * a LicenceResult to the listener. checkLicense RSA-decrypts the signature with the key from
 * decodePublicKey and compares the text to the auth data followed by the seed. getErrorMessage
 * turns a LicenceResult into a message for the user.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.Context;
import android.text.TextUtils;

import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ALMLLicenceHelper extends BaseALMLHelper {
	private static final String TAG = new Object() {

	}.getClass().getEnclosingClass().getSimpleName();
	/** ライセンス結果 		true:正常,false:ライセンスエラー 	*/
	public static boolean isLicenseOk;

	/**
	 * ライセンス結果
	 */
	public static class LicenceResult {
		/** タスク結果 		ResultCode			 	*/
		public int resultCode;

		/** apass状態			ApassStatus			 	*/
		public int apassStatus;

		/** ライセンス結果 		true:正常,	false:ライセンスエラー 	*/
		public boolean isValidLicence;
	};

	/**
	 * ライセンスチェックリスナー
	 */
	public interface OnLicenceListener {
		public void onLicenceResult(LicenceResult result);
	}

	/**
	 * Replaced on each requestLicense, so if a second request starts before the first answers,
	 * both results go to the newer listener.
	 */
	private OnLicenceListener mOnLicenceListener;

	/** ライセンスリクエスト結果 	Callback			 	*/
	private ALMLClient.IALMLClientCallback mALCallback = new ALMLClient.IALMLClientCallback() {
		@Override
		public void onAuthorizeLicenseResult(int resultCode, String signature, String licenseAuthData,
				Map<String, Object> extras) {

			LicenceResult result = new LicenceResult();
			result.resultCode = resultCode;

			// With no extras, apassStatus becomes 0, which fails the check below and maps to the
			// not-apass-appli message in getAppassStatusErrorMsg.
			if (extras == null) {
				result.apassStatus = 0;
			} else {
				result.apassStatus = (Integer) extras.get("apassStatus");
			}

			Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName() + " / " + "result code = "
					+ result.resultCode + " / " + "apassStatus code = " + result.apassStatus);

			// 結果コードが正常かつapass状態が1の場合のみライセンスを検証する
			if ((resultCode == 0)
					&& (1 == result.apassStatus)) {
				isLicenseOk = checkLicense(signature, licenseAuthData);
				result.isValidLicence = isLicenseOk;

				// A failed signature check replaces the result code with -99, so
				// getResultCodeErrorMsg reports an application error even though the request
				// itself returned 0.
				if (!isLicenseOk) {
					result.resultCode = -99;
				}

				if (null != mOnLicenceListener) {
					mOnLicenceListener.onLicenceResult(result);
				}
			}
			else {
				// Any other result code or apassStatus skips verification, and the listener gets
				// the codes unchanged so getErrorMessage can explain them.
				isLicenseOk = false;
				result.isValidLicence = isLicenseOk;

				if (null != mOnLicenceListener) {
					mOnLicenceListener.onLicenceResult(result);
				}
			}
		}
	};

	public ALMLLicenceHelper(Context context) {
		super(context);
	}

	// -----------------------------------------------------------------------------------------
	// 公開用メソッド
	/**
	 * ライセンス認証をリクエストする
	 */
	public void requestLicense(OnLicenceListener listener) {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
		isLicenseOk = false;
		mOnLicenceListener = listener;
		// mSeed is the package name, so one string serves as both the requested package and the
		// seed that checkLicense expects after the auth data.
		mAlmlClient.authorizeLicense(mContext.getPackageName(), mALCallback, mSeed);
	}

	/**
	 * ライセンスチェック
	 */
	private boolean checkLicense(String signature, String authData) {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
		// ライセンスチェック
		if (signature == null) {
			return false;
		}

		// 公開鍵作成
		PublicKey key = decodePublicKey();
		if (key == null) {
			return false;
		}

		// デコード
		byte[] signVal = Base64.decode(signature, 2);

		// Cipher取得
		Cipher cipher = null;
		try {
			// Decrypting with the public key recovers what was produced with the matching private
			// key. Every failure from here on returns false instead of throwing.
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (NoSuchPaddingException e) {
			return false;
		}

		// 復号初期化
		try {
			cipher.init(Cipher.DECRYPT_MODE, key);
		} catch (InvalidKeyException e) {
			return false;
		}

		// 復号化
		byte[] deCryptCode;
		try {
			deCryptCode = cipher.doFinal(signVal);
		} catch (IllegalBlockSizeException e) {
			return false;
		} catch (BadPaddingException e) {
			return false;
		}
		// Example: auth data "abc" with package "com.example" must decrypt to exactly
		// "abccom.example"; any difference fails the check. The bytes are read with the platform
		// default charset.
		String deCryptString = new String(deCryptCode);
		// ライセンス判定
		if (!deCryptString.equals(authData + mSeed)) {
			return false;
		}
		return true;
	}

	/**
	 * 公開鍵デコード
	 */
	private PublicKey decodePublicKey() {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
		// 公開鍵文字列
		String pubKey = ConstDecrypter.decrypt("");
		// デコード
		byte[] decodedKey = Base64.decode(pubKey, 2);
		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec x509keySpec = new X509EncodedKeySpec(decodedKey);
			return keyFactory.generatePublic(x509keySpec);
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (InvalidKeySpecException e) {
			return null;
		}
	}
	/**
	 * エラーメッセージを取得する
	 */
	public String getErrorMessage(LicenceResult result) {
		// A message for apassStatus takes priority, and the result-code message is used only when
		// there is none. Example: apassStatus 1 with resultCode -98 gives the
		// market-app-disconnect text, while apassStatus 1 with resultCode 3 finds neither and
		// falls back to the unknown-error string.
		String s = getAppassStatusErrorMsg(result.apassStatus);
		if (TextUtils.isEmpty(s)) {
			s = getResultCodeErrorMsg(result.resultCode);
		}
		if ((result.apassStatus == 0 && result.resultCode == 0) || (!TextUtils.isEmpty(s))) {
			return s;
		}
		return mContext.getString(R.string.aup_msg_err_unknown_available_error);
	}

	/**
	 * Only statuses 2 and 0 have messages. Status 1, the one the callback accepts, returns null,
	 * so getErrorMessage falls through to the result code.
	 */
	public String getAppassStatusErrorMsg(int in_nStatusCode) {
		switch (in_nStatusCode) {
		case 2:
			return mContext.getString(R.string.aup_msg_alml_apass_status_not_joined);
		case 0:
			return mContext.getString(R.string.aup_msg_alml_apass_status_not_apass_appli);
		default:
			return null;
		}
	}

	/**
	 * Returns null for any code not listed, including 0, and getErrorMessage then uses the
	 * unknown-error text unless apassStatus supplied a message.
	 */
	public String getResultCodeErrorMsg(int in_nErrorCode) {
		String strError;
		switch (in_nErrorCode) {
		case -98:
			strError = mContext.getString(R.string.aup_msg_lics_alml_market_app_disconnect);
			break;

		case -93:
			strError = mContext.getString(R.string.aup_msg_lics_alml_disabled_auidsetting);
			break;

		case -8:
			strError = mContext.getString(R.string.aup_msg_lics_alml_input_error);
			break;

		case -2:
			strError = mContext.getString(R.string.aup_msg_lics_alml_server_error);
			break;

		case -40:
			strError = mContext.getString(R.string.aup_msg_lics_alml_auone_token_not_setup);
			break;

		case -5:
			strError = mContext.getString(R.string.aup_msg_lics_alml_updating);
			break;

		case -7:
			strError = mContext.getString(R.string.aup_msg_lics_alml_illegal_access);
			break;

		case -99:
			strError = mContext.getString(R.string.aup_msg_lics_alml_application_error);
			break;

		case -1:
			strError = mContext.getString(R.string.aup_msg_lics_alml_connect_error);
			break;

		default:
			strError = null;
		}

		return strError;
	}
}
