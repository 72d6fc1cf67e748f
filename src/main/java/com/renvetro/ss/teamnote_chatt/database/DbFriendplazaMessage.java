package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.List;

/**
 * One stored message per row. datetime is kept in text form through DbHelper.
 */
public class DbFriendplazaMessage {
	public static final String TABLE_NAME = "friendplaza_message";

	// field names.
	public static final String FIELD_ID = "_id";
	public static final String FIELD_USERID = "userId";
	public static final String FIELD_USER = "user";
	public static final String FIELD_BODY = "body";
	public static final String FIELD_EXTRA = "extra";
	public static final String FIELD_UUID = "uuid";
	public static final String FIELD_MID = "mid";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_DATETIME = "datetime";
	public static final String FIELD_SEND = "send";
	public static final String FIELD_READ = "read";

	// record values.
	public Long id;
	public Long userId;
	public String user;
	public String body;
	public String extra;
	public String uuid;
	public String mid;
	public int type;
	public Date datetime;
	public int send;
	public int read;

	/**
	 * Convert to content values.
	 * @return content values
	 */
	public ContentValues toContentValues() {
		// _id is never put, so the update in save cannot change the key.
		ContentValues data = new ContentValues();
		data.put(FIELD_USERID, userId);
		data.put(FIELD_USER, user);
		data.put(FIELD_BODY, body);
		data.put(FIELD_EXTRA, extra);
		data.put(FIELD_UUID, uuid);
		data.put(FIELD_MID, mid);
		data.put(FIELD_TYPE, type);
		String strDate = DbHelper.getStringFromDate(datetime);
		data.put(FIELD_DATETIME, strDate);
		data.put(FIELD_SEND, send);
		data.put(FIELD_READ, read);
		return data;
	}

	/**
	 * Fill this object from content values.
	 * @param contentValues content values
	 */
	public void fromContentValues(ContentValues contentValues) {
		this.id = contentValues.getAsLong(FIELD_ID);
		this.userId = contentValues.getAsLong(FIELD_USERID);
		this.user = contentValues.getAsString(FIELD_USER);
		this.body = contentValues.getAsString(FIELD_BODY);
		this.extra = contentValues.getAsString(FIELD_EXTRA);
		this.uuid = contentValues.getAsString(FIELD_UUID);
		this.mid = contentValues.getAsString(FIELD_MID);
		// type, send and read are unboxed into int fields, so those columns must not be null.
		this.type = contentValues.getAsInteger(FIELD_TYPE);
		String strDate = contentValues.getAsString(FIELD_DATETIME);
		Date date = DbHelper.getDateFromString(strDate);
		this.datetime = date;
		this.send = contentValues.getAsInteger(FIELD_SEND);
		this.read = contentValues.getAsInteger(FIELD_READ);
	}
	
	/**
	 * Get data according to uuid and type.
	 * @param db database instance
	 * @param uuid party uuid
	 * @param type data msg type
	 * @return data object
	 */
	public static DbFriendplazaMessage getFriendPlazaMessageByUUIDAndType(
			SQLiteDatabase db, String uuid, int type) {
		String where = String.format("%s = ? and %s = ?", FIELD_UUID,
				FIELD_TYPE);
		String[] args = new String[] { uuid, String.valueOf(type) };
		if (type == 1) {
			// type 1 also matches records of type -1.
			where = String.format("%s = ? and (%s = ? or %s = ?)",FIELD_UUID, FIELD_TYPE, FIELD_TYPE);
			args = new String[] { uuid, String.valueOf(type),String.valueOf(-1)};
		}
		// Returns the first match in no defined order, or null when none.
		Cursor cursor = db.query(TABLE_NAME, null, where, args,
				null, null, null);
		try {
			if (cursor.moveToFirst()) {
				ContentValues contentValues = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
				DbFriendplazaMessage message = new DbFriendplazaMessage();
				message.fromContentValues(contentValues);
				return message;
			}
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Update the read field(read=1) according to ids.
	 * @param db database instance
	 * @param idList message database ids
	 * @return result
	 */
	public static boolean updateUnread(SQLiteDatabase db, List<Long> idList) {
		String whereTmp = " IN(";
		String holders = DbHelper.createPlaceholder(idList);
		String[] whereArgs = DbHelper.createStringArray(idList);
		ContentValues cv = new ContentValues();
		cv.put(FIELD_READ, 1);
		// Sets read to 1 for every listed _id. Returns true if at least one row changed.
		int updated = db.update(TABLE_NAME, cv, FIELD_ID + whereTmp + holders
				+ ")", whereArgs);
		return updated > 0;
	}

	/**
	 * Count data which from database
	 * @param db database instance
	 * @return count
	 */
	public static int countData(SQLiteDatabase db) {
		// count(_id) counts the rows with a non-null _id.
		Cursor cursor = db.query(TABLE_NAME, new String[] { "count("
				+ FIELD_ID + ")" }, null, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Save data.
	 * @param db database instance
	 * @return if success, then return true, otherwise return false
	 */
	public boolean save(SQLiteDatabase db) {
		ContentValues contentValues = toContentValues();
		if (this.id != null) {
			if (db.update(TABLE_NAME, contentValues,
					String.format("%s = ?", FIELD_ID),
					new String[] { String.valueOf(this.id) }) > 0) {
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
	 * Delete data.
	 * @param db database instance
	 * @return if success, then return true, otherwise return false
	 */
	public boolean delete(SQLiteDatabase db) {
		return this.id != null
				&& db.delete(TABLE_NAME, String.format("%s = ?", FIELD_ID),
						new String[] { String.valueOf(this.id) }) > 0;
	}

	/**
	 * Delete data by userId.
	 * @param db database instance
	 * @param userId user ID
	 * @return if success, then return true, otherwise return false
	 */
	public static boolean deleteByUserId(SQLiteDatabase db, Long userId) {
		// A null userId returns false without deleting anything.
		if (userId != null) {
			String where = String.format("%s = ?", FIELD_USERID);
			String[] whereArgs = new String[] { String.valueOf(userId) };

			db.delete(TABLE_NAME, where, whereArgs);
			// Success means no row of this userId remains after the delete.
			if (DbHelper.queryNumEntries(db, TABLE_NAME, where, whereArgs) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Delete data by idList.
	 * @param db database instance
	 * @param idList message database ids
	 * @return number of deleted rows
	 */
	public static int deleteByIdList(SQLiteDatabase db, List<Integer> idList) {
		StringBuilder sb = new StringBuilder();
		int size = idList.size();
		// The ids are written straight into the SQL, e.g. [3,7,9] gives "_id in(3,7,9)". Integer
		// values need no quoting.
		for (int i = 0; i < size; i++) {
			sb.append(String.valueOf(idList.get(i)));
			if (i != size - 1) {
				sb.append(",");
			}
		}
		return db.delete(TABLE_NAME, FIELD_ID + " in("+sb.toString()+")", null);
	}
	
	
	/**
	 * Delete data by uuidList.
	 * @param db database instance
	 * @param uuidList message uuids
	 * @return number of deleted rows
	 */
	public static int deleteByUuidList(SQLiteDatabase db, List<String> uuidList) {
		StringBuilder sb = new StringBuilder();
		int size = uuidList.size();
		String[] whereArgs = new String[size];
		// One placeholder per uuid, e.g. 3 uuids give "uuid in(?,?,?)". A null element is bound as
		// the text "null".
		for (int i = 0; i < size; i++) {
			sb.append("?");
			whereArgs[i] = String.valueOf(uuidList.get(i));
			if (i != size - 1) {
				sb.append(",");
			}
		}
		return db.delete(TABLE_NAME, FIELD_UUID+" in("+sb.toString()+")", whereArgs);
	}

	/**
	 * Delete all data from database
	 * @param db database instance
	 * @return if success, then return true, otherwise return false
	 */
	public static boolean deleteAll(SQLiteDatabase db) {
		db.delete(TABLE_NAME, null, null);
		if (DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0) {
			return true;
		}
		return false;
	}

}
