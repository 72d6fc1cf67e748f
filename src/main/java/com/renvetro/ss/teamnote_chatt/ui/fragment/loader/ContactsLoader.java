/*
 * Loads one account's contacts from the local SQLite database in loadInBackground and returns them
 * as ContactInfo items sorted by display name under a localized collation. The constructor keeps
 * the caller's Bundle. loadInBackground reads the account id and an optional group name from it,
 * runs a single query and copies each row's user and display name into a new list, closing the
 * cursor even if reading fails.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.ui.fragment.info.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactsLoader extends AsyncLoader<List<ContactInfo>> {
	
	public static final String KEY_AID = "aid";
	public static final String KEY_GNAME = "gname";
	
	Bundle bundle;
	
	public ContactsLoader(Context context, Bundle bundle) {
		super(context);
		this.bundle = bundle;
	}

	@Override
	public List<ContactInfo> loadInBackground() {
		List<ContactInfo> arrayList = new ArrayList<ContactInfo>();
		
		// getLong returns 0 when KEY_AID is missing, so an absent id queries account 0 instead of
		// failing.
		Long aid = bundle.getLong(KEY_AID);
		// A missing or null group name becomes an empty string, which makes the LENGTH test true
		// and drops the group filter; a value such as "family" keeps only contacts that are also
		// in that group.
		String name = bundle.getString(KEY_GNAME, "");
		
		SQLiteDatabase db = DbHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();
		// Contacts of the ":all" group, narrowed to the given group when one is set.
		Cursor cursor = db.rawQuery(
				"SELECT contact._id, contact.user, COALESCE(contact.name, person.nickname, '') AS nickname FROM contact LEFT OUTER JOIN person ON person.aid = contact.aid AND person.user = contact.user WHERE 1=1 AND contact.aid = ? AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) AND ( LENGTH(COALESCE(?,'')) < 1 OR EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?)  ) ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC",
				new String[]{String.valueOf(aid), ":all", name, name});
		
		try {
			if (cursor.moveToFirst()) {
				int user_index = cursor.getColumnIndex("user");
				int name_index = cursor.getColumnIndex("nickname");
				
				do {
					ContactInfo info = new ContactInfo();
					info.user = cursor.getString(user_index);
					// Never null: the query falls back from contact.name to person.nickname and
					// then to an empty string.
					info.name = cursor.getString(name_index);
					
					arrayList.add(info);
				} while(cursor.moveToNext() == true);
			}
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return arrayList;
	}

}
