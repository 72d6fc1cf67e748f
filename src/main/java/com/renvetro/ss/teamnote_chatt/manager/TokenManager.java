/*
 * Holds one process-wide access token, refresh token and expiry, and obtains or renews them from
 * the auth endpoint. getToken hands back the cached token while it has not expired, refreshes it
 * when it has, and otherwise logs in with the app's username and password. refreshToken sends the
 * refresh token and, on 403, drops both tokens and repeats the login through getToken. Every
 * public method is synchronized on the class, and the network calls wait with get(), so callers
 * block and the TokenCallback runs on the calling thread before the method returns; each new token
 * is also pushed to the app with setAccessToken.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * アクセストークンの取得・更新を管理する
 */
public class TokenManager {
	private static final String TAG = "TokenManager";

	private static String accessToken = null;
	private static String refreshToken = null;
	private static long expiresIn = 0;
	private static long refreshedTime = 0;
	
	public static final int RETRY_MAX = 3;
	/**
	 * Counts errors across the process; clearErrorCnt replaces it with a fresh counter rather than
	 * resetting it.
	 */
	private static AtomicInteger errrorCnt = new AtomicInteger();
	
	// TOKEN取得完了の処理を記述します。
    public interface TokenCallback {
        /**
         * Receives the token on success and null on any failure; it may run while the TokenManager
         * class lock is held.
         */
        public void onLoadFinished(String accessToken);
    }
    
    /**
     * The return value is non-null only when this call performed a fresh login; the cached-token
     * and failure paths return null and report through the handler instead.
     */
    public synchronized static String getToken(App app, TokenCallback handler) {

		Logger.dbg(TAG, "#"+new Throwable().getStackTrace()[0].getMethodName());

		String password = app.getPassword();
		
		if (password.length() < 0) {
			return null;
        }

		// A cached token or an empty username skips the login request; in that branch an unexpired
		// or never-timed token goes straight to the handler, which receives null when neither
		// token nor username is set.
		if (!TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(app.getUsername())) {
			if (isExpired()) {
				// トークンが期限切れなので更新処理リクエスト
				refreshToken(app, handler);
			} else {
				// 期限切れでない場合は有効なトークンを返す
				Logger.dbg(TAG, "getToken return unexpired token");

				if (handler != null) {
					handler.onLoadFinished(accessToken);
				}
			}
			return null;
        }
        
        AsyncTask task = new BaseApiTaskWithToken(app, "https://teamnote.example/service/v1/auth", BaseApiTaskWithToken.METHOD.POST, null, null);
        Bundle bundle = new Bundle();
        bundle.putString("username", app.getUsername());
        bundle.putString("password", password);
        AsyncTaskExecutionHelper.executeParallel(task, new Bundle[]{bundle});
        try {
			String result = (String) task.get();
			if (result != null && !TextUtils.isEmpty(result)) {
				JsonObject object = new Gson().fromJson(result.toString() , JsonObject.class);
				// http_status stays 0 when the field is absent, which takes the error branch.
				int http_status = 0;
				if(object.get("http_status") != null){
					http_status = object.get("http_status").getAsInt();
				}
				if (http_status == 200) {
					accessToken = object.get("accessToken").getAsString();
					refreshToken = object.get("refreshToken").getAsString();
					// An expiresIn of 3600 from the server becomes 3,600,000 here.
					expiresIn = object.get("expiresIn").getAsInt() * 1000; // 秒単位をミリ秒に変換
					refreshedTime = System.currentTimeMillis();     // 取得した時間になる
					if (handler != null) {
						handler.onLoadFinished(accessToken);
					}

					Logger.dbg(TAG, "getToken succeeded" +
							" / expiresIn = " + expiresIn + " / refreshedTime = " + refreshedTime);
					
					app.setAccessToken(accessToken);
    				return accessToken;                     
				} else {
					Logger.dbg(TAG, "getToken error = " + result);
					if (handler != null) {
						handler.onLoadFinished(null);
					}
				}
			} else {
				Logger.dbg(TAG, "getToken error {result is null}");
				if (handler != null) {
					handler.onLoadFinished(null);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			if (handler != null) {
				handler.onLoadFinished(null);
			}
		} catch (ExecutionException e) {
			e.printStackTrace();
			if (handler != null) {
				handler.onLoadFinished(null);
			}
		}
        return null;
        
    }
	
	
	/**
	 * With no access token held, this becomes a full login through getToken; the two methods can
	 * call each other while holding the class lock because Java monitors are reentrant.
	 */
	public synchronized static String refreshToken(App app, TokenCallback handler) {

		Logger.dbg(TAG, "#"+new Throwable().getStackTrace()[0].getMethodName());

		if (TextUtils.isEmpty(accessToken)) {
			getToken(app, handler);
			return null;
        }
		
		AsyncTask task = new BaseApiTaskWithToken(app, "https://teamnote.example/service/v1/auth", BaseApiTaskWithToken.METHOD.PUT, null, null);
        Bundle bundle = new Bundle();
        // Sends the refresh token saved by the last successful login or refresh.
        bundle.putString("refresh_token", refreshToken);
        AsyncTaskExecutionHelper.executeParallel(task, new Bundle[]{bundle});
        try {
			String result = (String) task.get();
			if (result != null && !TextUtils.isEmpty(result)) {
				JsonObject object = new Gson().fromJson(result.toString() , JsonObject.class);
				int http_status = 0;
				if(object.get("http_status") != null){
					http_status = object.get("http_status").getAsInt();
				}

				// On 403 both tokens are cleared so that getToken skips its cached branch and logs
				// in again, reporting to the same handler.
				if (http_status == 403) {
					// ローカル値を使わずにサーバーから取得する
					accessToken = null;
					refreshToken = null;
					getToken(app, handler);
					return null;
				}

				if (http_status == 200) {
					accessToken = object.get("accessToken").getAsString();
					refreshToken = object.get("refreshToken").getAsString();
					expiresIn = object.get("expiresIn").getAsInt() * 1000; // 秒単位をミリ秒に変換
					refreshedTime = System.currentTimeMillis();     // 取得した時間になる
					if (handler != null) {
						handler.onLoadFinished(accessToken);
					}

					Logger.dbg(TAG, "refreshToken succeeded / expiresIn = " + expiresIn + "ms / refreshedTime = " + refreshedTime);

					app.setAccessToken(accessToken);
    				return accessToken;                     
				} else {
					Logger.dbg(TAG, "refreshToken error = " + result);
					if (handler != null) {
						handler.onLoadFinished(null);
					}
				}
			} else {
				Logger.dbg(TAG, "refreshToken error {result is null}");
				if (handler != null) {
					handler.onLoadFinished(null);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			if (handler != null) {
				handler.onLoadFinished(null);
			}
		} catch (ExecutionException e) {
			e.printStackTrace();
			if (handler != null) {
				handler.onLoadFinished(null);
			}
		}
        return null;
        
    }

	/**
	 * アクセストークンが期限切れかどうかを判定する
	 *
	 * @return true:期限切れ false:有効
	 */
	private synchronized static boolean isExpired() {
		// No expiry recorded means not expired, so nothing is refreshed before the first
		// successful fetch sets the timing. Example: refreshedTime 1,000,000 and expiresIn
		// 3,600,000 expire once the clock passes 4,600,000.
		if (expiresIn == 0
				|| refreshedTime == 0) {
			return false;
		}

		long diff = System.currentTimeMillis() - refreshedTime;
		return diff > expiresIn;
    }
	
	public synchronized static int incrementErrorCnt() {
		// Returns the count before incrementing, so the first call after a clear returns 0.
		return errrorCnt.getAndIncrement();
	}
	
	public synchronized static void clearErrorCnt() {
		errrorCnt = new AtomicInteger();
	}

	/**
	 * Zeroing expiresIn and refreshedTime also makes isExpired report false until the next fetch,
	 * and the next getToken logs in afresh as long as a username is set.
	 */
	public synchronized static void clearToken() {
		accessToken = null;
		refreshToken = null;
		expiresIn = 0;
		refreshedTime = 0;
		clearErrorCnt();
	}
}
