/*
 * Holds one shared roster per process. It keeps a map of contact entries keyed by user and a map
 * of groups keyed by group name, both concurrent maps in a single lazily created instance. fetch
 * posts a roster list request and blocks until the background task returns. On an "ok" status it
 * clears both maps and rebuilds them by calling _updateRosterEntery for each listed contact.
 * _updateRosterEntery creates or reuses the entry for a user, creates any missing group, and then
 * reconciles group membership with the given group names. Membership is stored only in RosterGroup
 * objects, so getEntries here and RosterEntry.getGroups derive it by scanning the groups.
 */
package com.renvetro.ss.teamnote_chatt.service.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 連絡先のトップに位置し共有される連絡先に対する個人やグループを保持するクラス
 * 
 */
public class Roster {
	
	/**
	 * Group name to group. Groups are created only inside _updateRosterEntery and removed only by
	 * the clear in fetch.
	 */
	final Map<String, RosterGroup> mGroups = new ConcurrentHashMap<String, RosterGroup>();
	/**
	 * User to entry. fetch reads an entry back from here right after _updateRosterEntery has put
	 * it.
	 */
	final Map<String, RosterEntry> mEnteries = new ConcurrentHashMap<String, RosterEntry>();
	
	static Roster sInstance;
	
	private Roster() {
	}

	/**
	 * このクラスのインスタンスを取得する
	 * 
	 */
	public synchronized static Roster getInstance() {
		// The synchronized modifier guards lazy creation, so concurrent first calls all receive
		// the same instance.
		if (sInstance == null) {
			sInstance = new Roster();
		}
		
		return sInstance;
	}
	
	/**
	 * この連絡先が登録されているかどうか
	 * 
	 * @param user ユーザ
	 */
	public RosterEntry getEntry(String user) {
		// Returns null when the user has no entry. The lookup uses the exact key, while
		// RosterGroup.getEntry lowercases its argument.
		return mEnteries.get(user);
	}
	
	public RosterGroup getGroup(final String name) {
		return mGroups.get(name);
	}
	
	public Collection<RosterGroup> getGroups() {
		// The view wraps the live values() of the map rather than a copy, so it reflects groups
		// added or cleared later.
		return Collections.unmodifiableCollection(mGroups.values());
	}
	
	public Collection<RosterEntry> getEntries() {
		// Only entries that belong to at least one group are collected, so an entry registered
		// with an empty group list is in mEnteries but not in this result.
		Set<RosterEntry> allEntries = new HashSet<RosterEntry>();
		
		for (RosterGroup group : getGroups()) {
			allEntries.addAll(group.getEntries());
		}
		
		return Collections.unmodifiableCollection(allEntries);
	}
	
	public boolean fetch(App app) {
		
		//
		// パラメータ
		//
		Bundle params = new Bundle();
		// Common API parameters go in first, so the credentials, mode and action put below
		// overwrite any keys with the same name.
		params.putAll(CtxUtil.getCommonApiParam(app));
		params.putString("username", app.getUsername());
		params.putString("password", app.getPassword());
		params.putString("mode", "roster");
		params.putString("action", "list");
		
		//
		// リクエスト
		//
		String result = null;
		try {
			@SuppressWarnings("unchecked")
			final AsyncTask<Bundle, Void, String> task = new AsyncTask<Bundle, Void, String>() {
				@Override
				protected String doInBackground(Bundle... params) {
					return RemoteContents.post("https://api.messenger.example/api/001/contact.php", params[0]);
				}
			};
			// get() blocks the caller until the POST finishes. An interruption or execution
			// failure leaves result null, and fetch then returns false.
			AsyncTaskExecutionHelper.executeParallel(task, new Bundle[]{params});
			result = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		//
		// 結果チェック
		//
		if (TextUtils.isEmpty(result)) {
			return false;
		}
		JSONObject json = null;
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			return false;
		}
		
		// Any status other than "ok", including a missing one (optString gives an empty string),
		// rejects the response before the current roster is touched.
		if (!"ok".equals(json.optString("status"))) {
			return false;
		}
		
		//
		// 登録
		//
		mGroups.clear();
		mEnteries.clear();
		final JSONArray list = json.optJSONArray("list");
		for (int i = 0; i < list.length(); i ++) {
			final JSONObject data = list.optJSONObject(i);
			final String user = data.optString("jid");
			
			// isNull is true for both a missing key and a JSON null, so either case becomes a Java
			// null for these three fields.
			final String name = data.isNull("nickname") ? null : data.optString("nickname");
			final String customName = data.isNull("edit_nick") ? null : data.optString("edit_nick");
			final String introduction = data.isNull("introduction") ? null : data.optString("introduction");
			
			final List<String> groups = new ArrayList<String>();
			JSONArray groupsJson = data.optJSONArray("groups");
			if (groupsJson != null) {
				for (int j = 0; j < groupsJson.length(); j ++) {
					groups.add(groupsJson.optString(j));
				}
			}
			
			_updateRosterEntery(user, name, customName, groups, introduction);
			// The entry is read back from the map because _updateRosterEntery returns nothing. It
			// is present here because that call always puts it.
			RosterEntry entry = mEnteries.get(user);
			// optLong yields 0 when the field is missing or not numeric.
			long updatetime = data.optLong("updatetime");
			long creationdate = data.optLong("creationdate");
			entry.setUpdatetime(updatetime);
			entry.setCreationdate(creationdate);
		}
		
		return true;
	}
	
	/**
	 * 連絡先エントリの追加または更新
	 * 
	 * @param user ユーザ名
	 * @param name 名前
	 * @param customName 手動編集した名前
	 * @param groups 分類分けされたグループ
	 */
	public void _updateRosterEntery(String user, final String name, final String customName, final List<String> groups) {
		// This overload registers the entry with a null introduction.
		this._updateRosterEntery(user, name, customName, groups, null);
	}
	public void _updateRosterEntery(String user, final String name, final String customName, final List<String> groups, final String introduction) {
		// An existing entry is reused unchanged. Its fields are final, so a known user's name,
		// custom name and introduction are not refreshed here; only group membership changes.
		RosterEntry entry = mEnteries.get(user);
		if (entry == null) {
			entry = new RosterEntry(user, name, customName, introduction, this);
		}
		mEnteries.put(user, entry);
		
		// 登録
		if (groups != null) {
			for (final String groupName : groups) {
				// Null and blank names are skipped. For example, groups ["A", " ", null] creates
				// or joins only group A.
				if (groupName != null && groupName.trim().length() > 0) {
					RosterGroup group = getGroup(groupName);
					if (group == null) {
						group = new RosterGroup(groupName);
						mGroups.put(groupName, group);
					}
					if (!group.contains(entry)) {
						group.addEntry(entry);
					}
				}
			}
		}
		
		// 削除
		for (RosterGroup group : getGroups()) {
			if (group.contains(entry)) {
				if (groups == null || !groups.contains(group.getName())) {
					group.removeEntry(entry);
				}
			} else {
				if (groups != null && groups.contains(group.getName())) {
					group.addEntry(entry);
				}
			}
		}
	}

}
