/*
 * Represents one roster contact. The user key, server nickname, user-edited nickname and
 * introduction are fixed at construction, and Roster.fetch sets the update and creation times
 * afterwards. The entry keeps its owning Roster only to compute group membership, which is stored
 * in the groups rather than in the entry. Equality compares the user string alone.
 */
package com.renvetro.ss.teamnote_chatt.service.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 連絡先のエントリ単体を保持するクラス
 * 
 */
public class RosterEntry {

	final String mUser;
	final String mName;
	final String mCustomName;
	final String mIntroduction;
	final Roster mRoster;
	private long mUpdatetime;
	private long mCreationdate;
	
	/**
	 * constructor
	 * 
	 * @param user ユーザ
	 * @param name ユーザ登録ニックネーム
	 * @param customName 手動編集したニックネーム
	 * @param introduction 自己紹介文
	 * @param roster 登録する Roster
	 */
	RosterEntry(String user, final String name, final String customName, final String introduction, Roster roster) {
		mUser = user;
		mName = name;
		mCustomName = customName;
		mIntroduction = introduction;
		mRoster = roster;
	}

	/**
	 * 登録しているユーザ名
	 * 
	 * @return user
	 */
	public String getUser() {
		return mUser;
	}
	
	public String getName() {
		return mName;
	}
	
	/**
	 * 手動編集したニックネーム
	 * 
	 * @return nickname
	 */
	public String getCustomName() {
		return mCustomName;
	}
	
	public String getIntroduction() {
		return mIntroduction;
	}
	
	/**
	 * このエントリが所属するグループ一覧
	 * 
	 */
	public Collection<RosterGroup> getGroups() {
		// Scans every group of the owning roster and keeps those that contain this entry. The
		// result is a snapshot and does not follow later membership changes.
		List<RosterGroup> groups = new ArrayList<RosterGroup>();
		
		for (RosterGroup group : mRoster.getGroups()) {
			if (group.contains(this)) {
				groups.add(group);
			}
		}
		
		return Collections.unmodifiableCollection(groups);
	}
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		
		if (o != null && o instanceof RosterEntry) {
			RosterEntry other = (RosterEntry)o;
			
			// Two entries for the same user are equal even when their names differ. RosterGroup's
			// contains, addEntry and removeEntry rely on this comparison.
			return mUser.equals(other.getUser());
		}
		
		return false;
	}

	public long getUpdatetime() {
		return mUpdatetime;
	}

	public void setUpdatetime(long updatetime) {
		this.mUpdatetime = updatetime;
	}

	public long getCreationdate() {
		return mCreationdate;
	}

	public void setCreationdate(long mCreationdate) {
		this.mCreationdate = mCreationdate;
	}
	
	
}
