/*
 * Queries the local database for contacts the user can pick and returns a cursor sorted by display
 * name. Arguments arrive in the Bundle given at construction and are read only in
 * loadInBackground; a missing user pattern or self user falls back to a default. Every query
 * requires membership in the ':all' contact group, a LIKE match on the user and exclusion of the
 * self user. Optional filters add the ':biz' group, an exclusion list, and, when opened from
 * MainActivity during a running call, restriction to the call's target user.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvetro.ss.common.SimpleCursorLoader;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectLoader extends SimpleCursorLoader {

    public static final String KEY_AID = "aid";
    public static final String KEY_UNAME_PATTERN = "uname_pattern";
    public static final String KEY_UNAME_SELF = "uname_self";
    public static final String KEY_BIZ = "biz";
    public static final String KEY_EXCLUDE_LIST = "exclude_list";

    private Bundle bundle;

    public ContactSelectLoader(Context context, Bundle args) {
        super(context);

        bundle = args;
    }

    @Override
    public Cursor loadInBackground() {
        // Bundle.getLong returns 0 when the key is absent, so a missing aid queries account 0.
        Long aid = bundle.getLong(KEY_AID);
        String from = bundle.getString(App.EXTRA_FROM);
        // True only when the caller passed MainActivity's class name as the origin.
        boolean isFirstAdd = ((!TextUtils.isEmpty(from)) && (from.equals(MainActivity.class.getName())));
        String unamePattern = bundle.getString(KEY_UNAME_PATTERN);
        if (TextUtils.isEmpty(unamePattern)) {
            unamePattern = "user.%@messaging.example";
        }
        String unameSelf = bundle.getString(KEY_UNAME_SELF);
        if (TextUtils.isEmpty(unameSelf)) {
            unameSelf = "public.official@messaging.example";
        }
        Boolean biz = bundle.getBoolean(KEY_BIZ, false);
        ArrayList<String> excludeList = bundle.getStringArrayList(KEY_EXCLUDE_LIST);

        DbHelper dbHelper = DbHelper.getInstance(getContext().getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        // The LEFT OUTER JOIN keeps contacts with no person row; their name falls back from
        // contact name to person nickname to an empty string.
        sql.append("SELECT contact._id, contact.user, COALESCE(contact.name, person.nickname, '') AS name FROM contact LEFT OUTER JOIN person ON person.aid = contact.aid AND person.user = contact.user ");
        sql.append("WHERE 1=1 AND contact.aid = ? AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) AND contact.user LIKE ? AND contact.user != ?");
        if (biz) {
            sql.append(" AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':biz')");
        }
        // The placeholder count equals the list size, and the matching values are appended in the
        // same order further down.
        if (excludeList != null && excludeList.size() > 0) {
            sql.append(" AND contact.user NOT IN (");
            sql.append(DbHelper.createPlaceholder(excludeList));
            sql.append(")");
        }
        // During a call opened from the talk list, only the call partner is offered
        String targetUser = (isFirstAdd && PhoneService.isRunning) ? String.valueOf(PhoneService.getTargetUserJID()) : null;
        if (targetUser != null) {
            sql.append(" AND contact.user = ?");
        }
        // LOCALIZED is Android's locale-aware collation, so names sort by the device language.
        sql.append(" ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC");

        List<String> selectionArgList = new ArrayList<>();
        // The argument order must follow the ? order in the SQL: aid, group, pattern, self, then
        // excluded users, then the target. For example, two excluded users plus a target give
        // seven arguments.
        String[] selectionArgs = new String[]{Long.toString(aid), ":all", unamePattern, unameSelf};
        for (String selectionArg : selectionArgs) {
            selectionArgList.add(selectionArg);
        }
        if (excludeList != null && excludeList.size() > 0) {
            for (String exclude : excludeList) {
                selectionArgList.add(exclude);
            }
        }
        if (targetUser != null) {
            selectionArgList.add(targetUser);
        }
        selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
        return db.rawQuery(sql.toString(), selectionArgs);
    }
}
