/*
 * Represents a named group holding an ordered list of roster entries. Every read and write of the
 * list synchronizes on the list itself. getEntries hands out a copy, so callers can iterate
 * without holding the lock.
 */
package com.renvetro.ss.teamnote_chatt.service.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 連絡先のグループを保持するクラス
 * 
 */
public class RosterGroup {
	
	final String mName;
	private final List<RosterEntry> mEntries;

	RosterGroup(String name) {
		mName = name;
		mEntries = new ArrayList<RosterEntry>();
	}
	
	public String getName() {
		return mName;
	}
	
	public Collection<RosterEntry> getEntries() {
		synchronized (mEntries) {
			return Collections.unmodifiableList(new ArrayList<RosterEntry>(mEntries));
		}
	}
	
	public RosterEntry getEntry(String user) {
		if (user == null) {
			return null;
		}
		
		// The lowercased argument is compared exactly against the stored users. For example,
		// "Bob@x" matches a stored "bob@x".
		String lowerUser = user.toLowerCase();
		
		synchronized (mEntries) {
			for (RosterEntry entry : mEntries) {
				if (entry.getUser().equals(lowerUser)) {
					return entry;
				}
			}
		}
		
		return null;
	}
	
	public boolean contains(RosterEntry entry) {
		synchronized (mEntries) {
			return mEntries.contains(entry);
		}
	}
	
	public boolean contains(String user) {
		return getEntry(user) != null;
	}
	
	public void addEntry(RosterEntry entry) {
		synchronized (mEntries) {
			// Removing before adding keeps at most one copy per user (compared with equals) and
			// moves a re-added entry to the end of the list.
			mEntries.remove(entry);
			mEntries.add(entry);
		}
	}
	
	public void removeEntry(RosterEntry entry) {
		synchronized (mEntries) {
			if (mEntries.contains(entry)) {
				mEntries.remove(entry);
			}
		}
	}

}
