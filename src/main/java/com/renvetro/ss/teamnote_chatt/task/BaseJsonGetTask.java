/*
 * Background task that GETs the given parameters from a fixed URI and parses the reply as a JSON
 * object. It returns null when there is no active network connection, when the request yields
 * null, or when the text is not valid JSON. Unlike BaseApiTask it adds no common API parameters,
 * so the caller's bundle must carry any it needs.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsonGetTask extends AsyncTask<Bundle, Integer, JSONObject> {
	protected String mUri;
	protected Context mContext;
	protected Context mAppContext;

	public BaseJsonGetTask(String uri, Context context) {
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
			String result = RemoteContents.get(mUri, p);
			// Only a null reply is filtered here. An empty or non-JSON string reaches the parser
			// and fails into the catch, leaving json null.
			if(result != null) {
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
