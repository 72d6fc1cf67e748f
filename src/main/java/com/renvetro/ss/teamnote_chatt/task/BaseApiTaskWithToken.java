/*
 * Background task that sends one HTTP call of the chosen kind and hands the response text to an
 * optional callback. Common API parameters and the OAuth Authorization value go into a separate
 * header bundle, while the caller's bundle carries the request parameters. PUT and DELETE are sent
 * as POST with a _method field. With no active network nothing is sent and the callback receives
 * an empty string.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

public class BaseApiTaskWithToken extends AsyncTask<Bundle, Integer, String> {
	protected String mUri;
	protected METHOD mMethod;
	protected String mOAuthToken;
	protected Context mContext;
	protected ApiFinishCallback mCallback;
	
	public static interface ApiFinishCallback {
		public void callback(String result);
	}
	
	public static enum METHOD {
		GET,
		POST,
		PUT,
		DELETE
	}

	public BaseApiTaskWithToken(Context context, String uri, METHOD method, String oauth_token, ApiFinishCallback callback) {
		// Only the application context is stored; the passed context itself is not kept.
		mContext = context.getApplicationContext();
		mUri = uri;
		mMethod = method;
		mOAuthToken = oauth_token;
		mCallback = callback;
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(Bundle... params) {
		Bundle p = params[0];
		Bundle headers_p = new Bundle();
		
		// 共通項目は追加
		headers_p.putAll(CtxUtil.getCommonApiParam(mContext));

		// Create API Header.
		if (!TextUtils.isEmpty(mOAuthToken)) {
			headers_p.putString("Authorization", "OAuth " + mOAuthToken);
		}

		String res = "";
		if(CtxUtil.isActiveNetworkConnected(mContext)) {
			switch(mMethod) {
			case GET:
				res = RemoteContents.get(mUri, p, headers_p, true);
				break;
			case POST:
				res = RemoteContents.post(mUri, p, headers_p, true);
				break;
			case PUT:
				// POST に _method パラメータを付けて PUT を指定する
				p.putString("_method", "PUT");
				res = RemoteContents.post(mUri, p, headers_p, true);
				break;
			case DELETE:
				// POST に _method パラメータを付けて DELETE を指定する
				p.putString("_method", "DELETE");
				res = RemoteContents.post(mUri, p, headers_p, true);
				break;
			}
		}
		return res;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// onPostExecute runs on the main thread, so the callback runs there too. With a null
		// callback the result is discarded.
		if(mCallback != null) {
			mCallback.callback(result);
		}
	}
}
