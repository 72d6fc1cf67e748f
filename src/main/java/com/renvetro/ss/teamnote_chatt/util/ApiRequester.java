/*
 * Runs an authenticated API call on a background task after getting a token from TokenManager, and
 * retries with a refreshed token when the response body reports HTTP 403. executeParallel fetches
 * the token and hands off to execute, which builds a BaseApiTaskWithToken whose completion
 * callback reads http_status. A 403 raises TokenManager's shared error count and then either
 * refreshes the token and re-enters execute or, once the count reaches 3, gives up and passes the
 * response on. The caller's callback gets null when no token can be obtained.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;

public class ApiRequester {
	private final static String TAG = "ApiRequester";
	public interface ApiVFinishCallback {
		public void callback(String result);
	}
	/**
	 * Static and overwritten by each execute, so it holds only the most recent task, which is the
	 * only one kill can cancel.
	 */
	static BaseApiTaskWithToken task;

	public static void executeParallel(App app, String url,
			BaseApiTaskWithToken.METHOD method, Bundle addBundle,
			ApiVFinishCallback callback) {
		TokenManager.getToken(app, new TokenManager.TokenCallback() {
            @Override
            public void onLoadFinished(String token) {
            	if(TextUtils.isEmpty(token)) {
            		if(callback != null) {
            			callback.callback(null);
            		}
            	} else {
            		execute(app,url,method,token,addBundle,callback);
            	}
            }
        });
	}

	private static void execute(final App app, final String url,
			final BaseApiTaskWithToken.METHOD method, final String token, final Bundle addBundle,
			final ApiVFinishCallback callback) {
		try {
			task = new BaseApiTaskWithToken(app, url, method, token,
					new BaseApiTaskWithToken.ApiFinishCallback() {
				@Override
				public void callback(String result) {
					if(!TextUtils.isEmpty(result)) {
						Logger.dbg(TAG, "AccessToken = ****");
						Gson gson = new Gson();
						JsonObject apiResponse = gson.fromJson(
								result.toString(), JsonObject.class);
						// A missing http_status counts as 0, so such a response takes the success
						// path and resets the error count.
						JsonElement httpStatus = apiResponse.has("http_status") ? apiResponse.get("http_status") : null;
						int statusCode = httpStatus !=null ? httpStatus.getAsInt() :0;
						if( statusCode == 403 ) {
							//Token期限切れで403が返ってきた
							int errorCnt = TokenManager.incrementErrorCnt();
							if(errorCnt >= 3) {
								Logger.dbg(TAG, "AccessToken max retry error");
								TokenManager.clearErrorCnt();
								if(callback != null) {
									callback.callback(result);
								}
							} else {
								TokenManager.refreshToken(app, new TokenManager.TokenCallback() {
		                            @Override
		                            public void onLoadFinished(String token) {
		                            	if(TextUtils.isEmpty(token)) {
		                            		if(callback != null) {
		                            			callback.callback(null);
		                            		}
		                            	} else {
		                            		// The retry calls execute again with the new token and
		                            		// the original url, method, extras and callback, so
		                            		// the caller sees only the final outcome.
		                            		execute(app,url,method,token,addBundle,callback);
		                            	}
		                            }
		                        });
							}
						} else {
							TokenManager.clearErrorCnt();
							if(callback != null) {
								callback.callback(result);
							}
						}
					} else {
						if(callback != null) {
							callback.callback(result);
						}
					}
				}
			});
			Bundle bundle = new Bundle();
			// Extras are added after "os", so an "os" key in addBundle replaces this value.
			bundle.putString("os", "android");
			if(addBundle != null) {
				bundle.putAll(addBundle);
			}
			AsyncTaskExecutionHelper.executeParallel(task, new Bundle[]{bundle});
		} catch (Exception e) {
			// An exception while building or starting the task is only printed, and the callback
			// is not called in that case.
			e.printStackTrace();
		}
	}

	public static void kill() {
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
		}
	}
}
