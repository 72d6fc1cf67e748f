package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One row per member of a party. A party id is shared by every row of the same group, scoped per
 * account (aid).
 */
public class DbExchangeParty {
	public static final String TABLE_NAME = "exchange_party";
	
	// field names.
	public static final String FIELD_ID = "_id";
	public static final String FIELD_AID = "aid";
	public static final String FIELD_PARTY = "party";
	public static final String FIELD_USER = "user";
	
	// record values.
	public Long id;
	public Long aid;
	public String party;
	public String user;
	
	/**
	 * Convert to content values.
	 * @param idInclude whether id include
	 * @return content values
	 */
	public ContentValues toContentValues(boolean idInclude) {
		ContentValues data = new ContentValues();
		if (idInclude) {
			data.put(FIELD_ID, this.id);
		}
		data.put(FIELD_AID, this.aid);
		data.put(FIELD_PARTY, this.party);
		data.put(FIELD_USER, this.user);
		return data;
	}
	
	/**
	 * Create object from content values.
	 * @param contentValues content values
	 * @return object
	 */
	public DbExchangeParty fromContentValues(ContentValues contentValues) {
		// Keys absent from contentValues leave the matching field null.
		this.id = contentValues.getAsLong(FIELD_ID);
		this.aid = contentValues.getAsLong(FIELD_AID);
		this.party = contentValues.getAsString(FIELD_PARTY);
		this.user = contentValues.getAsString(FIELD_USER);
		return this;
	}

	/**
	 * Get data according to party ID and user ID.
	 * @param db database instance
	 * @param aid account user ID
	 * @param party party ID
	 * @param user user ID
	 * @return data object
	 */
	public static DbExchangeParty findByParty(SQLiteDatabase db, Long aid, String party, String user) {
		String where = String.format("%s = ? AND %s = ? AND %s = ?", FIELD_AID, FIELD_PARTY, FIELD_USER);
		String[] args = new String[] { String.valueOf(aid), party, user };
		
		// Only the first matching row is returned; null when there is none.
		Cursor cursor = db.query(TABLE_NAME, null, where, args, null, null, null);
    	try {
	    	if (cursor.moveToFirst()) {
	    		ContentValues contentValues = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
	    		return new DbExchangeParty().fromContentValues(contentValues);
	    	}
	    	return null;
    	} finally {
    		if (cursor != null && !cursor.isClosed()) {
    			cursor.close();
    		}
    	}
	}

	/**
	 * Get list of exchange party Id.
	 * @param db database instace
	 * @return exchange party Id list
	 */
	public static List<DbExchangeParty> getExchangePartyList(SQLiteDatabase db) {
		List<DbExchangeParty> list = new ArrayList<>();
		// Rows of every account, ordered by party and then by user.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, "party,user");
		try {
			if (cursor.moveToFirst()) {
				do {
					ContentValues contentValues = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
					DbExchangeParty item = new DbExchangeParty().fromContentValues(contentValues);
					list.add(item);
				} while(cursor.moveToNext());
			}
		} finally {
    		if (cursor != null && !cursor.isClosed()) {
    			cursor.close();
    		}
		}
		return list;
	}
	
	/**
	 * Get list by party.
	 * @param db database instance
	 * @param aid account user ID
	 * @param party party ID
	 * @return data list
	 */
	public static List<DbExchangeParty> findByParty(SQLiteDatabase db, Long aid, String party) {
		List<DbExchangeParty> list = new ArrayList<DbExchangeParty>();
		
		String where = String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_PARTY);
		// Long.toString unboxes aid, so a null aid throws NullPointerException here.
		String[] args = { Long.toString(aid), party };
		
		Cursor cursor = db.query(TABLE_NAME, null, where, args, null, null, null);
    	try {
    		// Returns an empty list, not null, when no rows match.
    		if (cursor.moveToFirst()) {
    			list = new ArrayList<DbExchangeParty>();
    			do {
    				ContentValues contentValues = new ContentValues();
    				DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
    				list.add(new DbExchangeParty().fromContentValues(contentValues));
    			} while (cursor.moveToNext());
    		}
    		return list;
    	} finally {
    		if (cursor != null && !cursor.isClosed()) {
    			cursor.close();
    		}
    	}
	}
	
	/**
	 * Get exchange data by array ID.
	 * @param db database instance
	 * @param aid account user Id
	 * @param users party members ID array
	 * @return data list, empty if not exists
	 */
	public static List<DbExchangeParty> findByUsers(SQLiteDatabase db, Long aid, Iterable<String> users) {
		return findByUsers(db, aid, users, false);
	}
	
	/**
	 * Get exchange data by array ID.
	 * @param db database instance
	 * @param aid account user Id
	 * @param users party members ID array
	 * @param not exclude parties whose ID starts with "party."
	 * @return data list, empty if not exists
	 */
	public static List<DbExchangeParty> findByUsers(SQLiteDatabase db, Long aid, Iterable<String> users, boolean not) {
		List<DbExchangeParty> list = new ArrayList<>();
	
		String[] columns = new String[] { FIELD_PARTY };
	    // One placeholder per user id. Binding order below must stay: aid first, then the users in
	    // iteration order.
	    String where = String.format("%s = ? AND %s IN (%s)", FIELD_AID, FIELD_USER, DbHelper.createPlaceholder(users));
	    // Drops parties whose id starts with "party.". SQLite LIKE ignores ASCII case, so
	    // "Party.x" is dropped too.
	    if (not) {
	    	where = String.format("%s AND NOT ( %s LIKE '%s%s' )", where, FIELD_PARTY, "party.", "%");
	    }
	    
	    ArrayList<String> al = new ArrayList<>();
	    al.add(Long.toString(aid));
	    int count = 0;
	    // count includes duplicates, so users ["a","a"] only matches a party holding "a" twice.
	    for (String userId : users) {
	    	al.add(userId);
	    	++count;
	    }
	    String[] whereArgs = al.toArray(new String[al.size()]);
		// Grouping by party gives one candidate per party that holds at least one of the users.
		Cursor cursor = db.query(TABLE_NAME, columns, where, whereArgs, FIELD_PARTY, null, null);
		try {
			if (cursor.moveToFirst()) {
				List<String> ids = new ArrayList<>();
				int index = cursor.getColumnIndex(FIELD_PARTY);
			    do {
			    	String party = cursor.getString(index);
			    	// check if party has all user ids
			    	String partyWhere = String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_PARTY);
			    	String[] partyWhereArgs = new String[] { Long.toString(aid), party };
					Cursor partyCursor = db.query(TABLE_NAME, null, partyWhere, partyWhereArgs, null, null, null);
			    	try {
			    		// The size check skips parties that cannot match before their members are
			    		// compared.
			    		if (partyCursor.getCount() == count) {
			    			ids.clear();
							if (partyCursor.moveToFirst()) {
								int uidx = partyCursor.getColumnIndex(FIELD_USER);
								do {
									ids.add(partyCursor.getString(uidx));
								} while(partyCursor.moveToNext());
								boolean diff = false;
								for (String id : users) {
									// Each match consumes one entry, so every requested user must
									// be present once per occurrence.
									if (!ids.remove(id)) {
										diff = true;
										break;
									}
								}
								if (ids.size() > 0) {
									diff = true;
								}
								// moveToFirst rewinds partyCursor after the member scan so the
								// same rows can be copied out.
								if (!diff && partyCursor.moveToFirst()) {
					    			do {
					    				ContentValues contentValues = new ContentValues();
					    				DatabaseUtils.cursorRowToContentValues(partyCursor, contentValues);
					    				list.add(new DbExchangeParty().fromContentValues(contentValues));
					    			} while (partyCursor.moveToNext());
					    			// The first party whose members equal users exactly is
					    			// returned, and later candidates are not examined.
					    			return list;
			    				}
			    			}
			    		}
			    	} finally {
			    		if (partyCursor != null && !partyCursor.isClosed()) {
			    			partyCursor.close();
			    		}
			    	}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	    return list;
	}
	
	/**
	 * Get exchange by array ID, if it not exists, then create it.
	 * @param db database instance
	 * @param aid account user Id
	 * @param users party members ID array
	 * @return data object
	 */
	public static List<DbExchangeParty> obtainByUsers(SQLiteDatabase db, Long aid, Iterable<String> users) {
		// Passing true means ids starting with "party." are never reused. A UUID string never has
		// that prefix, so parties made here stay reusable.
		List<DbExchangeParty> list = findByUsers(db, aid, users, true);
		if (list == null || list.size() < 1) {
			list = new ArrayList<>();
			// get a random party Id.
			String party;
			// A new random id is drawn until no row of this account already uses it.
			do {
				party = UUID.randomUUID().toString();
			} while (DbExchangeParty.countByParty(db, aid, party) > 0);

			for (String id : users) {
				DbExchangeParty item = new DbExchangeParty();
				item.aid = aid;
				item.party = party;
				item.user = id;
				// A failed save returns an empty list. Rows saved earlier in this loop are not
				// removed here.
				if (!item.save(db)) {
					list.clear();
					break;
				}
				list.add(item);
			}
		}
		return list;
	}
	
	/**
	 * Count data by party.
	 * @param db database instance
	 * @param aid account user ID
	 * @param party party ID
	 * @return count
	 */
	public static int countByParty(SQLiteDatabase db, Long aid, String party) {
		String where = String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_PARTY);
		String[] args = new String[] { Long.toString(aid), party };
		Cursor cursor = db.query(TABLE_NAME, null, where, args, null, null, null);
    	try {
    		return cursor.getCount();
    	} finally {
    		if (cursor != null && !cursor.isClosed()) {
    			cursor.close();
    		}
    	}
	}
	
	/**
	 * Delete data by party.
	 * @param db database instance
	 * @param aid account user ID
	 * @param party party ID
	 * @return result
	 */
	public static int deleteByParty(SQLiteDatabase db, Long aid, String party) {
		String where = String.format("%s = ? AND %s = ?", FIELD_AID, FIELD_PARTY);
		String[] args = new String[] { Long.toString(aid), party };
    	return db.delete(TABLE_NAME, where, args);
	}
	
	/** 
	 * Save data.
	 * @param db database instance
	 * @return if success, then return true, otherwise return false
	 */
	public boolean save(SQLiteDatabase db) {
		// When id is set, the row with that _id is updated, and false is returned if none matched.
		// Otherwise replace inserts the row and the new row id is kept.
		ContentValues contentValues = toContentValues(false);
		if (this.id != null) {
			if (db.update(TABLE_NAME, contentValues, String.format("%s = ?", FIELD_ID), new String[] { String.valueOf(this.id) }) > 0) {	
			} else {
				return false;
			}
		} else {
			long newId = db.replace(TABLE_NAME, null, contentValues);
			if (newId != -1) {
				this.id = newId;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Destroy data.
	 * @param db database instance
	 * @return if success, then return true, otherwise return false
	 */
	public boolean destroy(SQLiteDatabase db) {
		if (this.id != null && db.delete(TABLE_NAME, String.format("%s = ?", FIELD_ID), new String[] { String.valueOf(this.id) }) > 0) {
			// Clearing id makes a later save insert a new row.
			this.id = null;
			return true;
		}
		return false;
	}

	/**
	 * Delete all data from database
	 * @param db database instance
	 * @return if success, then return true, otherwise return false
	 */
	public static boolean deleteAll(SQLiteDatabase db) {
		db.delete(TABLE_NAME, null, null);
    	// Success is judged by recounting the rows, not by the delete result.
    	if (DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0) {
    		return true;
    	}
		return false;
	}
}
