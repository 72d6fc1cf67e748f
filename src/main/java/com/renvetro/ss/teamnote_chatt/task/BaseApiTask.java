/*
 * Abstract background task that POSTs the given parameters to a fixed URI and returns the raw
 * response text. The first parameter bundle is extended in place with the common API parameters.
 * With no active network connection the request is skipped and the task returns an empty string.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

public abstract class BaseApiTask extends AsyncTask<Bundle, Integer, String> {
	protected String mUri;
	protected Context mContext;
	protected Context mAppContext;

	public BaseApiTask(String uri, Context context) {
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
	protected String doInBackground(Bundle... params) {
		// Only the first bundle is used. putAll below adds the common parameters to the caller's
		// own bundle and overwrites any caller keys with the same names.
		Bundle p = params[0];
		
		// 共通項目は追加
		p.putAll(CtxUtil.getCommonApiParam(mContext));
		
		String ret = "";
		if (CtxUtil.isActiveNetworkConnected(mAppContext)) {
			ret = RemoteContents.post(mUri, p);
		}
		
		return ret;
	}
}
