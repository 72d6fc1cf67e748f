/*
 * Resolves display names for chat ids (jids), trying an in-memory cache, then the stored custom
 * name, then the stored user name, and for getPriorityName finally a remote vcard nickname. Names
 * that are found are cached per jid until reset clears the cache, and because the cache is read
 * first, a cached entry hides later changes in the database. Database lookups use a readable
 * handle taken once in the constructor.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class NameManager {

	private App mApp;
	private Context mContext;
	private SQLiteDatabase mDb;
	
	/**
	 * Keyed by the jid string exactly as passed in; it is unsynchronized and has no size bound.
	 */
	private final HashMap<String, String> mPriorityNameCache = new HashMap<String, String>();
	
	public NameManager(Context context) {
		mContext = context;
		mApp = (App) context.getApplicationContext();
		mDb = DbHelper.getInstance(mApp).getReadableDatabase();
	}
	
	/**
	 * A missing name or the name_noName placeholder triggers the vcard lookup, which blocks the
	 * calling thread on a network request. The vcard result then replaces the name even when it is
	 * null, so a user with only the placeholder and no nickname gets null rather than the
	 * placeholder.
	 */
	public String getPriorityName(String jid) {
		String name = getNameManager(jid);

		if (!TextUtils.isEmpty(name) && !name.equals(mApp.getString(R.string.name_noName))) {
			// 名前が設定されている場合のみキャッシュに保持
			mPriorityNameCache.put(jid, name);
		} else {
			// 未設定はニックネーム取得
			name = getNickNameFromVcard(jid);
			if (!TextUtils.isEmpty(name)) {
				// ニックネームだったらキャッシュに登録
				mPriorityNameCache.put(jid, name);
			}
		}
		return name;
	}

	public String getNameManager(String jid) {
		String name = mPriorityNameCache.get(jid);
		if (TextUtils.isEmpty(name)) {
			name = getCustomName(jid);
		}
		if (TextUtils.isEmpty(name)) {
			name = getName(jid);
		}
		return name;
	}

	/**
	 * MessageLoader用
	 */
	public String getPriorityNameForMessageLoader(String jid) {
		// Unlike getPriorityName, this never goes to the network and caches the placeholder name
		// as well.
		String name = getNameManager(jid);

		if (!TextUtils.isEmpty(name)) {
			mPriorityNameCache.put(jid, name);
		}
		return name;
	}

	public String getCustomName(String jid) {
		return DbHelper.getCustomNameByUser(mDb, mApp.getAID(), UserUtil.parseJid(jid));
	}
	
	/**
	 * Tconnect-style jids are answered by UserUtil without the database; other jids are looked up
	 * under the app's account id parsed as a long, so a non-numeric id throws
	 * NumberFormatException.
	 */
	public String getName(String jid) {
		if (UserUtil.isTconnectUser(jid)) {
			return UserUtil.getTconnectUser(jid);
		}
		return DbHelper.getNameByUser(mDb, Long.valueOf(mApp.getAID()), UserUtil.parseJid(jid));
	}

	public String getAddressName(String jid) {
		return ContactManager.getAddressName(mContext, mDb, UserUtil.parseJid(jid));
	}

	public void reset() {
		mPriorityNameCache.clear();
	}
	
	private String getNickNameFromVcard(String jid) {
		String rtnJson = null;
		Bundle value = new Bundle();
		value.putString("mode", "get");
		value.putString("user",  jid);
		try {
			AsyncTask<Bundle, Void, String> task = new AsyncTask<Bundle, Void, String>() {
				@Override
				protected String doInBackground(Bundle... params) {
					return RemoteContents.post("https://teamnote.example/api/001/vcard.php", params[0]);
				}
			};
			// Runs on a parallel executor, but task.get() waits for it, so the call is effectively
			// synchronous; an interrupt or task failure leaves rtnJson null and the method returns
			// null.
			AsyncTaskExecutionHelper.executeParallel(task, new Bundle[]{value});
			rtnJson = task.get();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		} 
		String rtnVal = null;
	    if(!TextUtils.isEmpty(rtnJson)) {
	    	JSONObject jsonObj = null;
	    	try {
	    		jsonObj = new JSONObject(rtnJson);
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
	    	if(jsonObj != null) {
	    		// Only a status of "ok" yields a nickname; optString gives an empty string when
	    		// the field is absent.
	    		if("ok".equals(jsonObj.optString("status"))) {
	    			rtnVal = jsonObj.optString("nickname");
	    		}
	    	}
	    }
	    return rtnVal;
    }
}
