/*
 * Background task that POSTs the given parameters to a fixed URI and parses the reply as a JSON
 * object. It returns null when offline, on an empty reply, or on text that does not start with "{"
 * or fails to parse. No common API parameters are added, so any that are needed must come from the
 * caller's bundle.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsonTask extends AsyncTask<Bundle, Integer, JSONObject> {
	protected String mUri;
	protected Context mContext;
	protected Context mAppContext;

	public BaseJsonTask(String uri, Context context) {
		mUri = uri;
		mContext = context;
		mAppContext = context.getApplicationContext();
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected JSONObject doInBackground(Bundle... params) {
		Bundle p = params[0];
		JSONObject json = null;
		
		if(CtxUtil.isActiveNetworkConnected(mAppContext)) {
			String result = RemoteContents.post(mUri, p);
			
			// json形式でない場合は処理しない
			if (TextUtils.isEmpty(result) == false && result.startsWith("{")) {
				try {
					json = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return json;
	}
}
