/*
 * Builds the list shown while editing a group from three user lists passed in the Bundle: current
 * members, users to invite and users already invited. It reads names from the local person and
 * contact tables for the union of those users and tags each row with its state. Unlike
 * GroupContactLoader it makes no network calls and refreshes no records.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupEditContactLoader extends AsyncLoader<List<GroupContactInfo>> {

    public static final String KEY_AID = "aid";
    public static final String KEY_MEMBER_LIST = "member_list";
    public static final String KEY_INVITE_LIST = "invite_list";
    public static final String KEY_INVITED_LIST = "invited_list";

    Bundle bundle;

    public GroupEditContactLoader(Context context, Bundle args) {
        super(context);
        bundle = args;
    }

    @Override
    public List<GroupContactInfo> loadInBackground() {
        List<GroupContactInfo> groupContactInfoList = new ArrayList<>();
        Long aid = bundle.getLong(KEY_AID);
        ArrayList<String> memberList = bundle.getStringArrayList(KEY_MEMBER_LIST);
        ArrayList<String> inviteList = bundle.getStringArrayList(KEY_INVITE_LIST);
        ArrayList<String> invitedList = bundle.getStringArrayList(KEY_INVITED_LIST);
        // Each list must be present in the bundle, because building a HashSet from null throws
        // NullPointerException.
        Set<String> memberSet = new HashSet<>(memberList);
        Set<String> inviteSet = new HashSet<>(inviteList);
        Set<String> invitedSet = new HashSet<>(invitedList);
        // Users named in more than one list collapse into a single entry here.
        Set<String> allSet = new HashSet<>(memberSet.size() + inviteSet.size() + invitedSet.size());
        allSet.addAll(memberSet);
        allSet.addAll(inviteSet);
        allSet.addAll(invitedSet);

        DbHelper dbHelper = DbHelper.getInstance(getContext().getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT contact._id, person.user, COALESCE(contact.name, person.nickname, '') AS nickname FROM person LEFT OUTER JOIN contact ON contact.aid = person.aid AND contact.user = person.user ");
        // Only users with a person row and an id starting with "user." are returned; a contact
        // name overrides the nickname.
        sql.append("WHERE 1=1 AND person.aid = ? AND person.user LIKE ? AND person.user IN (");
        sql.append(DbHelper.createPlaceholder(allSet));
        sql.append(") ");
        sql.append("ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC");
        List<String> selectionArgList = new ArrayList<>();
        selectionArgList.add(String.valueOf(aid));
        selectionArgList.add("user.%");
        // Arguments follow the placeholder order: aid, the prefix pattern, then every user from
        // the same unchanged set.
        for (String user : allSet) {
            selectionArgList.add(user);
        }
        String[] selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
        Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);
        try {
            if (cursor.moveToFirst()) {
                int columnIndexUser = cursor.getColumnIndex("user");
                int columnIndexName = cursor.getColumnIndex("nickname");
                do {
                    GroupContactInfo groupContactInfo = new GroupContactInfo();
                    groupContactInfo.user = cursor.getString(columnIndexUser);
                    groupContactInfo.name = cursor.getString(columnIndexName);
                    // Precedence is member, then invite, then invited. For example, a user in both
                    // the invite and invited lists is tagged "invite".
                    groupContactInfo.state = memberSet.contains(groupContactInfo.user) ? "member" : inviteSet.contains(groupContactInfo.user) ? "invite" : invitedSet.contains(groupContactInfo.user) ? "invited" : "";
                    groupContactInfoList.add(groupContactInfo);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return groupContactInfoList;
    }
}
