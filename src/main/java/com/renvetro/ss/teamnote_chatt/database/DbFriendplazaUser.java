/*
 * Maps rows of the friendplaza_user table to public fields and back through ContentValues, with
 * save, delete and deleteAll writing through the given SQLiteDatabase. getFriendplazaMyBoxUserList
 * joins friendplaza_message to add each user's unread count and newest message, filling body,
 * datetime and unread, which are not table columns. getFeelingList and getCategoryNameList split
 * the comma-separated feeling and category_names columns. save chooses insert or update from
 * whether id is set, so objects loaded from the database carry their _id forward.
 */
package com.renvetro.ss.teamnote_chatt.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class DbFriendplazaUser {
	public static final String TABLE_NAME = "friendplaza_user";

	// field names.
	public static final String FIELD_ID = "_id";
	public static final String FIELD_USERID = "userId";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_NICKNAME = "nickname";
	public static final String FIELD_SEX = "sex";
	public static final String FIELD_AGE = "age";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_COUNTRY = "country";
	public static final String FIELD_PREFECTURES = "prefectures";
	public static final String FIELD_AREA = "area";
	public static final String FIELD_PHOTO_BINARY = "photo_binary";
	public static final String FIELD_PHOTO = "photo";
	public static final String FIELD_IS_DELETED = "is_deleted";
	public static final String FIELD_IS_BLOCK = "is_block";
	public static final String FIELD_IS_MYACCOUNT = "is_myaccount";
	public static final String FIELD_FEELING = "feeling";
	public static final String FIELD_CATGORYNAMES = "category_names";

	// record values.
	public Long id;
	public Long userId;
	public String username;
	public String nickname;
	public String sex;
	public int age;
	public String message;
	public String country;
	public int prefectures;
	public int area;
	public byte[] photo_binary;
	public String photo;
	public int is_deleted;
	public int is_block;
	public int is_myaccount;
	public String feeling;
	public String category_names;
	/**
	 * body, datetime and unread are neither written by toContentValues nor read by
	 * fromContentValues; only getFriendplazaMyBoxUserList fills them, from the joined message
	 * rows.
	 */
	public String body;
	public Date datetime;
	public Integer unread;
	public String select_category;

	/**
	 * Convert to content values.
	 * @return content values
	 */
	public ContentValues toContentValues() {
		// id is left out so that the insert in save lets the database assign _id, and the update
		// in save never rewrites the key.
		ContentValues data = new ContentValues();
		data.put(FIELD_USERID, userId);
		data.put(FIELD_USERNAME, username);
		data.put(FIELD_NICKNAME, nickname);
		data.put(FIELD_SEX, sex);
		data.put(FIELD_AGE, age);
		data.put(FIELD_MESSAGE, message);
		data.put(FIELD_COUNTRY, country);
		data.put(FIELD_PREFECTURES, prefectures);
		data.put(FIELD_AREA, area);
		data.put(FIELD_PHOTO_BINARY, photo_binary);
		data.put(FIELD_PHOTO, photo);
		data.put(FIELD_IS_DELETED, is_deleted);
		data.put(FIELD_IS_BLOCK, is_block);
		data.put(FIELD_IS_MYACCOUNT, is_myaccount);
		data.put(FIELD_FEELING, feeling);
		data.put(FIELD_CATGORYNAMES, category_names);
		return data;
	}

	/**
	 * Fill this object from content values.
	 * @param contentValues content values
	 */
	public void fromContentValues(ContentValues contentValues) {
		this.id = contentValues.getAsLong(FIELD_ID);
		this.userId = contentValues.getAsLong(FIELD_USERID);
		this.username = contentValues.getAsString(FIELD_USERNAME);
		this.nickname = contentValues.getAsString(FIELD_NICKNAME);
		this.sex = contentValues.getAsString(FIELD_SEX);
		// getAsInteger returns Integer, and assigning it to an int field unboxes it, so the row
		// must hold non-null values for age, prefectures, area and the three is_ flags or a
		// NullPointerException is thrown.
		this.age = contentValues.getAsInteger(FIELD_AGE);
		this.message = contentValues.getAsString(FIELD_MESSAGE);
		this.country = contentValues.getAsString(FIELD_COUNTRY);
		this.prefectures = contentValues.getAsInteger(FIELD_PREFECTURES);
		this.area = contentValues.getAsInteger(FIELD_AREA);
		this.photo_binary = contentValues.getAsByteArray(FIELD_PHOTO_BINARY);
		this.photo = contentValues.getAsString(FIELD_PHOTO);
		this.is_deleted = contentValues.getAsInteger(FIELD_IS_DELETED);
		this.is_block = contentValues.getAsInteger(FIELD_IS_BLOCK);
		this.is_myaccount = contentValues.getAsInteger(FIELD_IS_MYACCOUNT);
		this.feeling = contentValues.getAsString(FIELD_FEELING);
		this.category_names = contentValues.getAsString(FIELD_CATGORYNAMES);
	}

	/**
	 * Get data according to userID.
	 * @param db database instance
	 * @param userId account user ID
	 * @return data object
	 */
	public static DbFriendplazaUser getFriendplazaUser(SQLiteDatabase db,
			Long userId) {
		String where = String.format("%s = ?", FIELD_USERID);
		String[] args = new String[] { String.valueOf(userId) };
		Cursor cursor = db
				.query(TABLE_NAME, null, where, args, null, null, null);
		try {
			// Only the first row is used; with no ORDER BY, which row wins when several share a
			// userId is not fixed. Returns null when nothing matches.
			if (cursor.moveToFirst()) {
				ContentValues contentValues = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
				DbFriendplazaUser user = new DbFriendplazaUser();
				user.fromContentValues(contentValues);
				return user;
			}
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Get blocked friends from database.
	 * @param db database instance
	 * @return blocked friend's userId list 
	 */
	public static List<Long> getBlockedFriendUserIds(SQLiteDatabase db) {
		List<Long> ids = new ArrayList<>();
		// A row whose is_myaccount is NULL is excluded as well, since NULL <> 1 is not true in
		// SQL; the own account is never listed even if blocked.
		String where = String.format("%s = 1 and %s <> 1", FIELD_IS_BLOCK,
				FIELD_IS_MYACCOUNT);
		Cursor cursor = db.query(TABLE_NAME, new String[] { FIELD_USERID },
				where, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					// Index 0 is userId, the only column in the projection.
					ids.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * Get all data which from my box.
	 * @param db database instance
	 * @return my box data list
	 */
	public static List<DbFriendplazaUser> getFriendplazaMyBoxUserList(
			SQLiteDatabase db) {
		List<DbFriendplazaUser> list = new ArrayList<>();

		// The count subquery counts, per userId, messages with send = 0 and type = 2 as unread.
		// The lately subquery takes max(datetime) per userId, and SQLite takes the bare body
		// column from the row holding that maximum. The LEFT OUTER JOINs keep users with no
		// messages, whose unread, body and datetime are NULL; SQLite sorts NULL lowest, so in
		// descending order those users come last.
		String sql = "SELECT user.*, count.unread, lately.body, lately.datetime from friendplaza_user user "
				+ " LEFT OUTER JOIN (SELECT userId, count(*) unread FROM friendplaza_message WHERE send = 0 and type = 2 group by userId) count ON user.userId = count.userId "
				+ " LEFT OUTER JOIN (SELECT userId, max(datetime) datetime, body "
				+ " FROM friendplaza_message group by userId) lately ON user.userId = lately.userId "
				+ " WHERE user.is_myaccount <> 1 "
				+ " ORDER BY datetime desc;";
		Cursor cursor = db.rawQuery(sql, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					DbFriendplazaUser user = new DbFriendplazaUser();
					// Columns are looked up by name. photo_binary and is_myaccount are not read,
					// so they stay null and 0 on these objects.
					user.id = cursor.getLong(cursor.getColumnIndex(FIELD_ID));
					user.userId = cursor.getLong(cursor
							.getColumnIndex(FIELD_USERID));
					user.username = cursor.getString(cursor
							.getColumnIndex(FIELD_USERNAME));
					user.nickname = cursor.getString(cursor
							.getColumnIndex(FIELD_NICKNAME));
					user.sex = cursor
							.getString(cursor.getColumnIndex(FIELD_SEX));
					user.age = cursor
							.getInt(cursor.getColumnIndex(FIELD_AGE));
					user.message = cursor.getString(cursor
							.getColumnIndex(FIELD_MESSAGE));
					user.country = cursor.getString(cursor
							.getColumnIndex(FIELD_COUNTRY));
					user.prefectures = cursor.getInt(cursor
							.getColumnIndex(FIELD_PREFECTURES));
					user.area = cursor.getInt(cursor
							.getColumnIndex(FIELD_AREA));
					user.photo = cursor.getString(cursor
							.getColumnIndex(FIELD_PHOTO));
					user.is_deleted = cursor.getInt(cursor
							.getColumnIndex(FIELD_IS_DELETED));
					user.is_block = cursor.getInt(cursor
							.getColumnIndex(FIELD_IS_BLOCK));
					// body and datetime come from the lately subquery, that is, from the user's
					// newest message.
					user.body = cursor.getString(cursor
							.getColumnIndex(DbFriendplazaMessage.FIELD_BODY));
					String strDate = cursor
							.getString(cursor
									.getColumnIndex(DbFriendplazaMessage.FIELD_DATETIME));
					Date date = DbHelper.getDateFromString(strDate);
					user.datetime = date;
					// unread is the per-user count of messages with send = 0 and type = 2 from the
					// count subquery.
					user.unread = cursor.getInt(cursor.getColumnIndex("unread"));
					user.feeling = cursor.getString(cursor
							.getColumnIndex(FIELD_FEELING));
					user.category_names = cursor.getString(cursor
							.getColumnIndex(FIELD_CATGORYNAMES));

					list.add(user);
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
	 * Save data.
	 * @param db database instance
	 * @return if success, then return true, otherwise return false
	 */
	public boolean save(SQLiteDatabase db) {
		ContentValues contentValues = toContentValues();
		// With an id, the existing row is updated by _id; if no row is affected, for example
		// because it was deleted, false is returned and nothing is inserted.
		if (this.id != null) {
			if (db.update(TABLE_NAME, contentValues,
					String.format("%s = ?", FIELD_ID),
					new String[] { String.valueOf(this.id) }) > 0) {
			} else {
				return false;
			}
		} else {
			// replace inserts the row, or replaces a row that breaks a uniqueness constraint, and
			// returns the new rowid or -1 on error; the rowid becomes this.id, so a later save
			// updates that row.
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
		// Returns false without touching the database when id is null; on success id is kept, so a
		// later save would try to update a row that no longer exists and return false.
		return this.id != null
				&& db.delete(TABLE_NAME, String.format("%s = ?", FIELD_ID),
						new String[] { String.valueOf(this.id) }) > 0;
	}

	/**
	 * Delete all data from database
	 * @param db database instance
	 * @return if success, then return true, otherwise return false
	 */
	public static boolean deleteAll(SQLiteDatabase db) {
		db.delete(TABLE_NAME, null, null);
		// Success is judged by counting the remaining rows after the delete, not by the delete's
		// return value.
		if (DbHelper.queryNumEntries(db, TABLE_NAME, null, null) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Convert feelings (a comma-separated string)into a feeling list.
	 * @return feeling list
	 */
	public List<Integer> getFeelingList() {
		List<Integer> feelings = new ArrayList<>();
		if (!TextUtils.isEmpty(this.feeling)) {
			// StringTokenizer skips empty tokens, so "1,,3" gives [1, 3]; tokens are not trimmed,
			// so "1, 2" passes " 2" to Integer.valueOf, which throws NumberFormatException.
			StringTokenizer t = new StringTokenizer(this.feeling, ",");
			while (t.hasMoreTokens()) {
				feelings.add(Integer.valueOf(t.nextToken()));
			}
		}
		return feelings;
	}

	/**
	 * Convert category names (a comma-separated string)into a category list.
	 * @return category name list
	 */
	public List<String> getCategoryNameList() {
		List<String> categoryNames = new ArrayList<>();
		if (!TextUtils.isEmpty(this.category_names)) {
			// Tokens are kept as they are, spaces included; empty tokens are skipped, so "a,,b"
			// gives [a, b], and a null or empty column gives an empty list.
			StringTokenizer t = new StringTokenizer(this.category_names, ",");
			while (t.hasMoreTokens()) {
				categoryNames.add(t.nextToken());
			}
		}
		return categoryNames;
	}
}
