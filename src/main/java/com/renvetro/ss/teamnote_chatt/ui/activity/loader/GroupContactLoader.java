/*
 * Builds the member and invitee list of one group for display. loadInBackground seeds member and
 * invited sets from GroupManager's stored data, then asks the group API for the current lists. On
 * an 'ok' reply both sets are replaced and saved back with the request time. Each listed user's
 * person record is then refreshed through a thread pool by updPerson, which calls the vcard API
 * only when the local record is missing or more than ten minutes old. Finally names are read from
 * the person and contact tables and each row is tagged as member or invited.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.GroupManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupContactLoader extends AsyncLoader<List<GroupContactInfo>> {

    public static final String KEY_AID = "aid";
    public static final String KEY_GROUP = "group";

    Bundle bundle;
    GroupManager groupManager;

    public GroupContactLoader(Context context, Bundle args) {
        super(context);
        bundle = args;
        groupManager = GroupManager.getInstance(context.getApplicationContext());
    }

    @Override
    public List<GroupContactInfo> loadInBackground() {
        List<GroupContactInfo> groupContactInfoList = new ArrayList<>();
        // Bundle.getLong returns 0 when the key is absent.
        final Long aid = bundle.getLong(KEY_AID);
        final String group = bundle.getString(KEY_GROUP);
        Set<String> memberSet = new HashSet<>();
        Set<String> invitedSet = new HashSet<>();

        // Taken before the network call, so the saved timestamp marks when the fetch began.
        long timestamp = System.currentTimeMillis();
        GroupManager.GroupData groupData = groupManager.obtain(group);

        // If nothing is stored the sets stay empty, and the remote reply becomes the only source.
        if (groupManager.load(groupData)) {
            memberSet.addAll(groupData.getMemberSet());
            invitedSet.addAll(groupData.getInvitedSet());
        }

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getContext()));
        params.putString("mode", "get");
        params.putString("groupname", group);

        String response = RemoteContents.post("https://api.example/api/001/group.php", params);
        // An empty response keeps the cached sets as they are.
        if (!TextUtils.isEmpty(response)) {
            try {
                // Only this constructor can throw here, since the opt methods return defaults; a
                // parse failure therefore keeps the cached sets untouched.
                JSONObject json = new JSONObject(response);
                if ("ok".equals(json.optString("status"))) {
                    // The sets are cleared only after an 'ok' status, so a refused request still
                    // shows cached data.
                    memberSet.clear();
                    JSONArray members = json.optJSONArray("members");
                    if (members != null && members.length() > 0) {
                        for (int i = 0; i < members.length(); ++i) {
                            String member = members.optString(i);
                            if (!TextUtils.isEmpty(member)) {
                                // The server lists bare names; the domain suffix is appended so
                                // they match the user strings stored locally.
                                memberSet.add(member + "@messaging.example");
                            }
                        }
                    }
                    invitedSet.clear();
                    JSONArray invites = json.optJSONArray("invites");
                    if (invites != null && invites.length() > 0) {
                        for (int i = 0; i < invites.length(); ++i) {
                            String invite = invites.optString(i);
                            if (!TextUtils.isEmpty(invite)) {
                                invitedSet.add(invite + "@messaging.example");
                            }
                        }
                    }
                    groupData.setMemberSet(memberSet);
                    groupData.setInviteSet(invitedSet);
                    groupData.setTimestamp(timestamp);
                    // When saving fails the sets on groupData are reset to null, but the local
                    // sets still feed this result.
                    if (!groupManager.save(groupData)) {
                        groupData.setMemberSet(null);
                        groupData.setInviteSet(null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A user found in both sets appears once; the state check below prefers member.
        Set<String> memberInvitedSet = new HashSet<>(memberSet.size() + invitedSet.size());
        memberInvitedSet.addAll(memberSet);
        memberInvitedSet.addAll(invitedSet);

        ExecutorService executor = new ThreadPoolExecutor(1, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        ArrayList<Future<Boolean>> futureList = new ArrayList<>(memberInvitedSet.size());
        // Each task refreshes one user's person row; the loop variable is final so the anonymous
        // Callable can capture it.
        for (final String user : memberInvitedSet) {
            futureList.add(executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return updPerson(aid, user);
                }
            }));
        }
        // Blocks until every refresh finishes so the query below sees updated rows. Results are
        // ignored and failures are only logged; a failed refresh leaves the old person row in
        // place.
        for (Future<Boolean> future : futureList) {
            try {
                future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        executor.shutdown();

        DbHelper dbHelper = DbHelper.getInstance(getContext().getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        StringBuilder sql = new StringBuilder();
        // Driven by the person table, so only users with a person row are listed; a contact name
        // overrides the nickname.
        sql.append("SELECT contact._id, person.user, COALESCE(contact.name, person.nickname, '') AS nickname FROM person LEFT OUTER JOIN contact ON contact.aid = person.aid AND contact.user = person.user ");
        sql.append("WHERE 1=1 AND person.aid = ? AND person.user LIKE ? AND person.user IN (");
        // The placeholder count equals the set size, and the set is unchanged before the arguments
        // are added, so values line up with placeholders.
        sql.append(DbHelper.createPlaceholder(memberInvitedSet));
        sql.append(") ");
        sql.append("ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC");
        List<String> selectionArgList = new ArrayList<>();
        selectionArgList.add(String.valueOf(aid));
        // Limits rows to users whose id starts with "user.".
        selectionArgList.add("user.%");
        for (String user : memberInvitedSet) {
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
                    // Precedence is member, then invited, then an empty string.
                    groupContactInfo.state = memberSet.contains(groupContactInfo.user) ? "member" : invitedSet.contains(groupContactInfo.user) ? "invited" : "";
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

    /**
     * Each pool task gets the writable database through the shared DbHelper instance.
     */
    private boolean updPerson(long aid, String user) {
        DbHelper dbHelper = DbHelper.getInstance(getContext().getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return updPerson(db, aid, user);
    }

    private boolean updPerson(SQLiteDatabase db, long aid, String user) {
        boolean update = false;
        DbPerson dbPerson = DbPerson.findByUser(db, aid, user);
        if (dbPerson == null) {
            update = true;
        } else {
            long now = System.currentTimeMillis();
            long updTime = 0;
            // A null datetime counts as time 0, so such a record is always treated as stale.
            if (dbPerson.datetime != null) {
                updTime = dbPerson.datetime.getTime();
            }
            // For example, a record updated nine minutes ago is 540000 ms old, not above 600000,
            // so no request is made and true is returned.
            if ((now - updTime) > (10 * 60 * 1000)) { // 10分以上経過
                update = true;
            }
        }
        if (update) {
            Bundle params = new Bundle();
            params.putString("mode", "get");
            params.putString("user", user);

            String response = RemoteContents.post("https://api.example/api/001/vcard.php", params);
            if (!TextUtils.isEmpty(response)) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If the JSON cannot be parsed, json stays null and the method falls through to
                // return false.
                if (json != null) {
                    if ("ok".equals(json.optString("status"))) {
                        String nickname = json.optString("nickname");
                        byte[] photo = null;
                        JSONObject photoJson = json.optJSONObject("photo");
                        if (photoJson != null) {
                            String binval = photoJson.optString("binval");
                            if (!TextUtils.isEmpty(binval)) {
                                // An absent or empty binval passes a null photo to the update.
                                photo = Base64.decode(binval, Base64.DEFAULT);
                            }
                        }
                        return updPersonByData(db, aid, user, nickname, photo);
                    }
                }
            }
            // Reached when the response is empty, cannot be parsed, or its status is not 'ok'.
            return false;
        } else {
            return true;
        }
    }

    private boolean updPersonByData(SQLiteDatabase db, long aid, String user, String nickname, byte[] photo) {
        // Writes the new nickname and photo and stamps the current time, so a new refresh within
        // ten minutes is skipped; returns whether the save succeeded.
        DbPerson dbPerson = DbPerson.getByUser(db, aid, user);
        dbPerson.nickname = nickname;
        dbPerson.setPhoto(photo);
        dbPerson.datetime = new Date();
        return dbPerson.save(db);
    }
}
