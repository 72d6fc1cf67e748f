/*
 * Builds a sectioned contact list for one account from the local SQLite contact tables.
 * loadInBackground reads paging and filter values from the Bundle and runs one private query
 * method per section. It returns a map whose KEY_INFO_MAP entry is an ordered map from section key
 * to a list of ContactInfo. All the query methods share one SQL pattern: contact left-joined to
 * person, filtered by contact_group tags such as ':all', ':inv', ':par' and ':biz', ordered by
 * display name and paged with LIMIT and OFFSET. The user sections are then split in Java by
 * matching each row against the User list given at construction, through checkMember and
 * getMemberType. On a follow-up page, which is when next_block is true, the stored last section
 * decides where loading resumes, and each section reached after it restarts at offset 0.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.database.DbContactGroup;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.manager.NewcomerManager;
import com.renvetro.ss.teamnote_chatt.ui.fragment.info.ContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.fragment.info.ContactItemInfo;
import com.renvetro.ss.teamnote_chatt.ui.realm.model.User;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * コンタクトグループのリストを作成するローダー。
 */
public class ContactsGroupLoader extends AsyncLoader<Map<String, Object>> {

    /**
     * Bundleに格納するデータのキーの定義。Boolean型
     */
    public static final String KEY_BIZ = "biz";

    /**
     * Bundleに格納するデータのキーの定義。Boolean型
     */
    public static final String KEY_CON = "con";

    /**
     * Bundleに格納するデータのキーの定義。Long型
     * <ul>
     * <li>AccountID</li>
     * </ul>
     */
    public static final String KEY_AID = "aid";

    /**
     * Bundleに格納するデータのキーの定義。String型
     * <ul>
     * <li>グループID</li>
     * </ul>
     */
    public static final String KEY_GNAME = "gname";

    /**
     * 戻り値に格納するデータのキーの定義。Map&lt;String、Object&gt;
     * <ul>
     * <li>表示すべきｱｲﾃﾑ情報のMap</li>
     * </ul>
     */
    public static final String KEY_INFO_MAP = "info_map";

    /**
     * Bundleに格納するデータのキーの定義。Integer型（数値）。
     * <ul>
     * <li>１度に表示するデータの件数</li>
     * </ul>
     */

    public static final String KEY_ONCE_LOAD_COUNT = "once_load_countt";

    /**
     * Bundleに格納するデータのキーの定義。Integer型（数値）。
     * <ul>
     * <li>これまでに表示したデータの件数</li>
     * </ul>
     */

    public static final String KEY_CURRENT_DISP_COUNT = "current_disp_count";

    /**
     * Bundleに格納するデータのキーの定義。boolean型。
     */

    public static final String KEY_NEXT_BLOCK = "next_block";

    /**
     * Bundleに格納するデータのキーの定義。Serializable型（ContactItemInfo.Type）
     * <ul>
     * <li>前回のセクションIDを保持しておく</li>
     * </ul>
     */
    public static final String KEY_LAST_SECTION_DATA = "last_section_data";

    /**
     * Bundleに格納するデータのキーの定義。int型（数値）。
     * <ul>
     * <li>前回表示したデータのOffset</li>
     * </ul>
     */
    public static final String KEY_OFFSET = "offset";

    private boolean isPermission;
    /**
     * Used by DbContactGroup.findPartner and NameManager in loadInBackground, while the query
     * methods call getContext() instead.
     */
    Context context;
    /**
     * Load conditions, read under the KEY_ constants above on each loadInBackground call; a
     * missing numeric key reads as 0 and a missing section reads as null.
     */
    Bundle bundle;
    /**
     * Users that user.% rows are matched against, by chat key and flag, to split them into
     * pending, new and other members; the list is walked once for every user row those three
     * sections fetch.
     */
    private List<User> listUser;


    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param bundle 読み込み条件
     * @param listUser ユーザリスト
     */
    public ContactsGroupLoader(Context context, Bundle bundle, List<User> listUser) {
        super(context);
        this.bundle = bundle;
        this.context = context;
        this.listUser = listUser;
    }

    @Override
    public Map<String, Object> loadInBackground() {
        // Outer result, holding the echoed KEY_NEXT_BLOCK flag and the KEY_INFO_MAP section map.
        Map<String, Object> response = new HashMap<String, Object>();

        // LinkedHashMap keeps insertion order, so sections come out as public, friend_pending,
        // invite, group, friend_new, friend, newcomer, partner; a section with no rows is left
        // out, except newcomer, which is put even when its query returns nothing.
        Map<String, Object> result_info_map = new LinkedHashMap<String, Object>();
        // Bundle.getLong gives 0 when the key is absent, so a missing account id queries aid 0
        // rather than failing.
        Long aid = this.bundle.getLong(KEY_AID);
        String gname = this.bundle.getString(KEY_GNAME);
        Boolean b_biz = this.bundle.getBoolean(KEY_BIZ, false);
        Boolean b_con = this.bundle.getBoolean(KEY_CON, false);
        int once_load_count = this.bundle.getInt(KEY_ONCE_LOAD_COUNT);
        int current_disp_count = this.bundle.getInt(KEY_CURRENT_DISP_COUNT);
        boolean next_block = this.bundle.getBoolean(KEY_NEXT_BLOCK, false);
        int offset = this.bundle.getInt(KEY_OFFSET);
        // The paging flag goes back to the caller unchanged, so it can tell a first page from a
        // follow-up page in the result.
        response.put(KEY_NEXT_BLOCK, next_block);
        // Section at which the previous page stopped; it is only compared when next_block is true,
        // and a null value there matches no section, so on such a call no gated block runs.
        ContactItemInfo.Type section = (ContactItemInfo.Type) bundle.getSerializable(KEY_LAST_SECTION_DATA);

        DbHelper dbHelper = DbHelper.getInstance(getContext().getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<ContactInfo> temp;
        // With the con flag set, nothing is queried and KEY_INFO_MAP holds an empty map.
        if(!b_con){

            // A first page takes the larger of the two counts and a follow-up page takes the
            // smaller; for example, with once_load_count 20 and current_disp_count 35, a first
            // load asks for 35 and a next block asks for 20, while with current 10 a next block
            // asks for only 10.
            int work_load_count;
            if (!next_block) {
                if (current_disp_count >= once_load_count) {
                    work_load_count = current_disp_count;
                } else {
                    work_load_count = once_load_count;
                }
            } else {
                if (current_disp_count <= once_load_count) {
                    work_load_count = current_disp_count;
                } else {
                    work_load_count = once_load_count;
                }
            }


            //PublicGROUP

            if (work_load_count > 0) {
                // Runs on every first page, or on a follow-up page that stopped in the public
                // section; public rows do not reduce work_load_count.
                if (!next_block || (next_block && section == ContactItemInfo.Type.DATA_PUBLIC)) {
                    temp = (ArrayList<ContactInfo>) getPublicContact(db, b_biz, aid, gname, work_load_count, offset);
                    if (temp.size() > 0) {
                        result_info_map.put("public", temp);
                    }
                    // Switching to the friend section at offset 0 lets the pending block below run
                    // in this same pass and read from its first row.
                    section = ContactItemInfo.Type.DATA_FRIEND;
                    offset = 0;
                }
            }

            if (work_load_count > 0) {
                // friend_pending, friend_new and friend all use the same remaining count and
                // offset, and none of them lowers the count.
                if (!next_block || (next_block && section == ContactItemInfo.Type.DATA_FRIEND)) {
                    temp = (ArrayList<ContactInfo>) getUserContactPending(db, b_biz, aid, gname, work_load_count, offset, listUser);
                    if (temp.size() > 0) {
                        result_info_map.put("friend_pending", temp);
                    }
                }
            }

            //*****INVITE
            if (!next_block || (next_block && section == ContactItemInfo.Type.DATA_INVITE)) {
                // Unlike the blocks around it, this one is not gated on a positive count; with a
                // count of 0 the query gets LIMIT 0 and returns no rows.
                temp = (ArrayList<ContactInfo>) getInviteContact(db, b_biz, aid, gname, work_load_count, offset);
                if (temp.size() > 0) {
                    // Only invite and group rows lower the remaining count; with 20 requested and
                    // 7 invites, the group query is limited to 13.
                    work_load_count -= temp.size();
                    result_info_map.put("invite", temp);
                }

                // Leaving the invite block always moves on to groups from their first row, so a
                // page resumed in the invite section continues through groups and then users.
                section = ContactItemInfo.Type.DATA_GROUP;
                offset = 0;
            }
            //*****GROUP
            if (work_load_count > 0) {
                if (!next_block || (next_block && section == ContactItemInfo.Type.DATA_GROUP)) {
                    // Skipped once invites have used up the whole count, so the group section then
                    // appears on a later page.
                    temp = (ArrayList<ContactInfo>) getGroupContact(db, b_biz, aid, gname, work_load_count, offset);
                    if (temp.size() > 0) {
                        work_load_count -= temp.size();

                        result_info_map.put("group", temp);
                    }
                    // Moving to the friend section here lets both the new-member and the plain
                    // member blocks below run in the same pass with offset 0.
                    section = ContactItemInfo.Type.DATA_FRIEND;
                    offset = 0;
                }
            }
            //FRIEND
            if (work_load_count > 0) {
                if (!next_block || (next_block && section == ContactItemInfo.Type.DATA_FRIEND)) {
                    // Only rows that getMemberType marks "1", meaning added within the last 24
                    // hours, are kept.
                    temp = (ArrayList<ContactInfo>) getUserNewContact(db, b_biz, aid, gname, work_load_count, offset, listUser);
                    if (temp.size() > 0) {
                        result_info_map.put("friend_new", temp);
                    }
                }
            }

            if (work_load_count > 0) {
                if (!next_block || (next_block && section == ContactItemInfo.Type.DATA_FRIEND)) {
                    // Same query as above, but only rows that getMemberType marks "2" are kept; a
                    // row matching no member user, marked "3", is in neither list.
                    temp = (ArrayList<ContactInfo>) getUserContact(db, b_biz, aid, gname, work_load_count, offset, listUser);
                    if (temp.size() > 0) {
                        result_info_map.put("friend", temp);
                    }
                }
            }

            // Newcomers are added on first pages only, and never for the ':fav' group name.
            if (!next_block && !":fav".equals(gname)) {
                Iterator<Map.Entry<String, String>> it = NewcomerManager.getInstance(getContext()).iterator();
                ArrayList<String> jidList = new ArrayList<>();
                while (it.hasNext()) {
                    Map.Entry<String, String> e = it.next();
                    // Only entries whose value is exactly "active" are collected; each key is
                    // passed through UserUtil.parseJid before it is used as a contact id.
                    if ("active".equals(e.getValue())) {
                        jidList.add(UserUtil.parseJid(e.getKey()));
                    }
                }
                // The size check keeps getNewComerUserContact from building an empty IN () list.
                if (jidList.size() > 0) {
                    temp = (ArrayList<ContactInfo>) getNewComerUserContact(db, b_biz, aid, gname, jidList);
                    result_info_map.put("newcomer", temp);
                }
            }

            // The partner entry is added on every page, first or follow-up, whenever findPartner
            // returns a user.
            String user = DbContactGroup.findPartner(context);
            if (user != null) {
                ArrayList<ContactInfo> user_list = new ArrayList<ContactInfo>();
                NameManager nameManager = new NameManager(context);
                ContactInfo item = new ContactInfo();
                item.user = user;
                // The partner's name comes from NameManager.getName, not from the contact tables.
                item.name = nameManager.getName(user);
                user_list.add(item);
                result_info_map.put("partner", user_list);
            }

        }

        response.put(KEY_INFO_MAP, result_info_map);
        return response;
    }

    /**
     * Returns group contacts for the account that carry the ':inv' tag but not ':all'. When
     * s_gname is non-empty they must also carry that tag, and when b_biz is true they must carry
     * ':biz'. Results are ordered by name and paged by loadCount and offset.
     */
    private List<ContactInfo> getInviteContact(SQLiteDatabase db, Boolean b_biz, Long l_aid, String s_gname, int loadCount, int offset) {

        List<ContactInfo> item_list = new ArrayList<>();

        StringBuilder queryStr = new StringBuilder();
        queryStr.append("SELECT contact._id, contact.user, COALESCE(contact.name, person.nickname, '') AS name FROM contact LEFT OUTER JOIN person ON person.aid = contact.aid AND person.user = contact.user WHERE 1=1 AND contact.aid = ?");
        // The clause "LENGTH(COALESCE(?,'')) < 1 OR EXISTS ..." makes the group-name filter apply
        // only when a non-empty name is bound, so an empty gname returns every matching contact.
        queryStr.append(" AND contact.user LIKE 'group.%' AND ( 1=1 AND NOT EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) ) AND ( 1=0 OR LENGTH(COALESCE(?,'')) < 1 OR EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) )");
        if (b_biz) {
            queryStr.append(" AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':biz')");
        }
        queryStr.append(" ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC");
        queryStr.append(" LIMIT ? OFFSET ?");
        // The argument order must follow the placeholders: aid, the excluded tag ':all', the
        // required tag ':inv', the group name twice (for the length test and the EXISTS), then
        // LIMIT and OFFSET.
        String[] queryArgs = new String[] {String.valueOf(l_aid), ":all", ":inv",s_gname,
                                           s_gname, String.valueOf(loadCount), String.valueOf(offset)};

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryStr.toString(), queryArgs);
            // moveToFirst is false for an empty result, and the method then returns an empty list
            // instead of null.
            if (cursor.moveToFirst()) {
                int column_index_user = cursor.getColumnIndex("user");
                int column_index_name = cursor.getColumnIndex("name");

                do {
                    ContactInfo item = new ContactInfo();
                    item.user = cursor.getString(column_index_user);
                    item.name = cursor.getString(column_index_name);
                    item_list.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when the query or a read throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item_list;



    }

    /**
     * 招待中でないグループのコンタクトを取得
     * 
     * @param db データベース
     * @param b_biz サービス情報を表示するか否か
     * @param l_aid アカウントＩＤ
     * @param s_gname グループＩＤ
     * @param loadCount 表示件数
     * @param offset データを読み取る位置
     * @return グループリスト
     */

    private List<ContactInfo> getGroupContact(SQLiteDatabase db, Boolean b_biz, Long l_aid, String s_gname, int loadCount, int offset) {

        List<ContactInfo> item_list = new ArrayList<>();
        StringBuilder queryStr = new StringBuilder();
        // Mirror of the invite query: group contacts must carry ':all' and must not carry ':inv'.
        queryStr.append("SELECT contact._id, contact.user, COALESCE(contact.name, person.nickname, '') AS name FROM contact LEFT OUTER JOIN person ON person.aid = contact.aid AND person.user = contact.user WHERE 1=1 AND contact.aid = ?");
        queryStr.append(" AND contact.user LIKE 'group.%' AND ( 1=1 AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) AND NOT EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) ) AND ( 1=0 OR LENGTH(COALESCE(?,'')) < 1 OR EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) ) AND");
        // Unlike the other queries, b_biz here chooses between two conditions: true keeps only
        // ':biz' groups, and false drops them, instead of adding no condition at all.
        queryStr.append(b_biz ? "" : " NOT");
        queryStr.append(" EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':biz')");
        queryStr.append(" ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC");
        queryStr.append(" LIMIT ? OFFSET ?");
        // Same seven placeholders in the same order as getInviteContact, with ':all' now the
        // required tag and ':inv' the excluded one.
        String[] queryArgs = new String[] {String.valueOf(l_aid), ":all", ":inv", s_gname,
                                           s_gname, String.valueOf(loadCount), String.valueOf(offset)};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryStr.toString(), queryArgs);
            if (cursor.moveToFirst()) {
                int column_index_user = cursor.getColumnIndex("user");
                int column_index_name = cursor.getColumnIndex("name");

                do {
                    ContactInfo item = new ContactInfo();
                    item.user = cursor.getString(column_index_user);
                    item.name = cursor.getString(column_index_name);
                    item_list.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item_list;
    }

    /**
     * 公開アカウントのコンタクトを取得
     * 
     * @param db データベース
     * @param b_biz サービス情報を表示するか否か
     * @param l_aid アカウントＩＤ
     * @param s_gname グループＩＤ
     * @param loadCount 表示件数
     * @param offset データを読み取る位置
     * @return 公開アカウントリスト
     */
    private List<ContactInfo> getPublicContact(SQLiteDatabase db, Boolean b_biz, Long l_aid, String s_gname, int loadCount, int offset) {

        List<ContactInfo> item_list = new ArrayList<ContactInfo>();
        StringBuilder queryStr = new StringBuilder();

        // The select adds contact.introduction, which is copied into each item below.
        queryStr.append("SELECT contact._id, contact.user, contact.introduction, COALESCE(contact.name, person.nickname, '') AS name FROM contact LEFT OUTER JOIN person ON person.aid = contact.aid AND person.user = contact.user WHERE 1=1 AND contact.aid = ?");
        queryStr.append(" AND contact.user LIKE 'public.%' ");
        // Contacts tagged ':par' are left out here; the partner is added separately by
        // loadInBackground.
        queryStr.append(" AND NOT EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':par')");
        queryStr.append(" AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) AND ( 1=0 OR LENGTH(COALESCE(?,'')) < 1 OR EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) )");
        if (b_biz) {
            queryStr.append(" AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':biz')");
        }
        queryStr.append(" ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC");

        queryStr.append(" LIMIT ? OFFSET ?");

        // Six arguments only, because this query has no second fixed tag: aid, ':all', the group
        // name twice, then LIMIT and OFFSET.
        String[] queryArgs = new String[] {String.valueOf(l_aid), ":all", s_gname, s_gname, String.valueOf(loadCount),
                                           String.valueOf(offset)};


        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryStr.toString(), queryArgs);
            if (cursor.moveToFirst()) {
                int column_index_user = cursor.getColumnIndex("user");
                int column_index_name = cursor.getColumnIndex("name");
                int column_index_introduction = cursor.getColumnIndex("introduction");
                NameManager nameManager = new NameManager(getContext());
                do {
                    ContactInfo item = new ContactInfo();
                    item.user = cursor.getString(column_index_user);
                    // The display name comes from NameManager.getPriorityName for the user id, not
                    // from the name column the query computes.
                    item.name = nameManager.getPriorityName(item.user);
                    item.introduction = cursor.getString(column_index_introduction);
                    item_list.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item_list;
    }

    /**
     * ユーザのコンタクトのうち、新規でないメンバーを取得
     * 
     * @param db データベース
     * @param b_biz サービス情報を表示するか否か
     * @param l_aid アカウントＩＤ
     * @param s_gname グループＩＤ
     * @param loadCount 表示件数
     * @param offset データを読み取る位置
     * @param list ユーザ情報リスト
     * @return ユーザリスト
     */
    private List<ContactInfo> getUserContact(SQLiteDatabase db, Boolean b_biz, Long l_aid, String s_gname, int loadCount, int offset,
                    List<User> list) {
        List<ContactInfo> item_list = new ArrayList<ContactInfo>();
        StringBuilder queryStr = new StringBuilder();

        // Same filters as the public query, applied to user.% contacts; the pending, new and other
        // member methods share this exact SQL and differ only in the Java filter applied to each
        // row.
        queryStr.append("SELECT contact._id, contact.user, contact.introduction, COALESCE(contact.name, person.nickname, '') AS name FROM contact LEFT OUTER JOIN person ON person.aid = contact.aid AND person.user = contact.user WHERE 1=1 AND contact.aid = ?");
        queryStr.append(" AND contact.user LIKE 'user.%' ");
        queryStr.append(" AND NOT EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':par')");
        queryStr.append(" AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) AND ( 1=0 OR LENGTH(COALESCE(?,'')) < 1 OR EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) )");
        if (b_biz) {
            queryStr.append(" AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':biz')");
        }
        queryStr.append(" ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC");

        queryStr.append(" LIMIT ? OFFSET ?");

        String[] queryArgs = new String[] {String.valueOf(l_aid), ":all", s_gname, s_gname, String.valueOf(loadCount),
                                           String.valueOf(offset)};


        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryStr.toString(), queryArgs);
            if (cursor.moveToFirst()) {
                int column_index_user = cursor.getColumnIndex("user");
                int column_index_name = cursor.getColumnIndex("name");
                int column_index_introduction = cursor.getColumnIndex("introduction");
                NameManager nameManager = new NameManager(getContext());
                do {
                    // The filter runs after LIMIT and OFFSET, so a page can hold fewer than
                    // loadCount items even when more such members follow further on.
                    String memberType = getMemberType(cursor.getString(column_index_user), list, "member");
                    if (memberType.equals("2")) {
                        ContactInfo item = new ContactInfo();
                        item.user = cursor.getString(column_index_user);
                        // Names come from getPriorityName, so the result follows NameManager
                        // rather than the contact.name and person.nickname columns.
                        item.name = nameManager.getPriorityName(item.user);
                        item.introduction = cursor.getString(column_index_introduction);
                        item_list.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item_list;
    }

    /**
     * ユーザのコンタクトのうち、24時間以内に追加された新規メンバーを取得
     * 
     * @param db データベース
     * @param b_biz サービス情報を表示するか否か
     * @param l_aid アカウントＩＤ
     * @param s_gname グループＩＤ
     * @param loadCount 表示件数
     * @param offset データを読み取る位置
     * @param list ユーザ情報リスト
     * @return ユーザリスト
     */
    private List<ContactInfo> getUserNewContact(SQLiteDatabase db, Boolean b_biz, Long l_aid, String s_gname, int loadCount, int offset,
                    List<User> list) {
        List<ContactInfo> item_list = new ArrayList<ContactInfo>();
        StringBuilder queryStr = new StringBuilder();

        queryStr.append("SELECT contact._id, contact.user, contact.introduction, COALESCE(contact.name, person.nickname, '') AS name FROM contact LEFT OUTER JOIN person ON person.aid = contact.aid AND person.user = contact.user WHERE 1=1 AND contact.aid = ?");
        queryStr.append(" AND contact.user LIKE 'user.%' ");
        queryStr.append(" AND NOT EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':par')");
        queryStr.append(" AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) AND ( 1=0 OR LENGTH(COALESCE(?,'')) < 1 OR EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) )");
        if (b_biz) {
            queryStr.append(" AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':biz')");
        }

        queryStr.append(" ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC");

        queryStr.append(" LIMIT ? OFFSET ?");

        String[] queryArgs = new String[] {String.valueOf(l_aid), ":all", s_gname, s_gname, String.valueOf(loadCount),
                                           String.valueOf(offset)};


        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryStr.toString(), queryArgs);
            if (cursor.moveToFirst()) {
                int column_index_user = cursor.getColumnIndex("user");
                int column_index_name = cursor.getColumnIndex("name");
                int column_index_introduction = cursor.getColumnIndex("introduction");
                NameManager nameManager = new NameManager(getContext());

                do {
                    // Keeps rows marked "1": a user with flag "member" whose time is less than 24
                    // hours old.
                    String memberType = getMemberType(cursor.getString(column_index_user), list, "member");
                    if (memberType.equals("1")) {
                        ContactInfo item = new ContactInfo();
                        item.user = cursor.getString(column_index_user);
                        item.name = nameManager.getPriorityName(item.user);
                        item.introduction = cursor.getString(column_index_introduction);
                        item_list.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item_list;
    }

    /**
     * ユーザのコンタクトのうち、保留中のメンバーを取得
     * 
     * @param db データベース
     * @param b_biz サービス情報を表示するか否か
     * @param l_aid アカウントＩＤ
     * @param s_gname グループＩＤ
     * @param loadCount 表示件数
     * @param offset データを読み取る位置
     * @param list ユーザ情報リスト
     * @return ユーザリスト
     */
    private List<ContactInfo> getUserContactPending(SQLiteDatabase db, Boolean b_biz, Long l_aid, String s_gname, int loadCount, int offset,
                    List<User> list) {
        List<ContactInfo> item_list = new ArrayList<ContactInfo>();
        StringBuilder queryStr = new StringBuilder();

        queryStr.append("SELECT contact._id, contact.user, contact.introduction, COALESCE(contact.name, person.nickname, '') AS name FROM contact LEFT OUTER JOIN person ON person.aid = contact.aid AND person.user = contact.user WHERE 1=1 AND contact.aid = ?");
        queryStr.append(" AND contact.user LIKE 'user.%' ");
        queryStr.append(" AND NOT EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':par')");
        queryStr.append(" AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) AND ( 1=0 OR LENGTH(COALESCE(?,'')) < 1 OR EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ?) )");
        if (b_biz) {
            queryStr.append(" AND EXISTS (SELECT * FROM contact_group WHERE contact_group.aid = contact.aid AND contact_group.user = contact.user AND contact_group.gname = ':biz')");
        }

        queryStr.append(" ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC");

        queryStr.append(" LIMIT ? OFFSET ?");

        String[] queryArgs = new String[] {String.valueOf(l_aid), ":all", s_gname, s_gname, String.valueOf(loadCount),
                                           String.valueOf(offset)};


        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryStr.toString(), queryArgs);
            if (cursor.moveToFirst()) {
                int column_index_user = cursor.getColumnIndex("user");
                int column_index_name = cursor.getColumnIndex("name");
                int column_index_introduction = cursor.getColumnIndex("introduction");
                NameManager nameManager = new NameManager(getContext());

                do {
                    // Keeps rows whose user appears in the list with the flag "pending"; this does
                    // not depend on time, so the same contact can also be listed as a new or other
                    // member only if another User entry with the same chat key has the flag
                    // "member".
                    boolean isPending = checkMember(cursor.getString(column_index_user), list, "pending");
                    if (isPending) {
                        ContactInfo item = new ContactInfo();
                        item.user = cursor.getString(column_index_user);
                        item.name = nameManager.getPriorityName(item.user);
                        item.introduction = cursor.getString(column_index_introduction);
                        item_list.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item_list;
    }

    /**
     * 新しく登録したID一覧のコンタクト情報を取得
     * 
     * @param db データベース
     * @param b_biz サービス情報を表示するか否か
     * @param l_aid アカウントＩＤ
     * @param s_gname グループＩＤ
     * @param jidList 新しく登録しているID一覧
     * @return ユーザリスト
     */
    private List<ContactInfo> getNewComerUserContact(SQLiteDatabase db, Boolean b_biz, Long l_aid, String s_gname, List<String> jidList) {

        // Builds one placeholder per id; for three ids the builder holds "?,?,?" and the arguments
        // become aid followed by the three ids, in order.
        StringBuilder builder = new StringBuilder();
        List<String> queryArgList = new ArrayList<>();
        queryArgList.add(String.valueOf(l_aid));
        int size = jidList.size();
        // The caller only passes a non-empty list, since zero ids would leave the IN clause empty.
        for (int i = 0; i < size; i++) {
            if (i == 0) {
                builder.append("?");
            } else {
                builder.append(",");
                builder.append("?");
            }
            queryArgList.add(String.valueOf(jidList.get(i)));
        }
        List<ContactInfo> newcomerList = new ArrayList<>();
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("SELECT contact._id, contact.user, contact.introduction, COALESCE(contact.name, person.nickname, '') AS name FROM contact LEFT OUTER JOIN person ON person.aid = contact.aid AND person.user = contact.user WHERE 1=1 AND contact.aid = ?");
        queryStr.append(" AND contact.user IN (");
        queryStr.append(builder.toString());
        queryStr.append(") ");
        // There is no LIMIT or OFFSET, so every listed newcomer is returned in one list, ordered
        // by name.
        queryStr.append(" ORDER BY COALESCE(contact.name, person.nickname, '') COLLATE LOCALIZED ASC");
        String[] queryArgs = queryArgList.toArray(new String[0]);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryStr.toString(), queryArgs);

            if (cursor.moveToFirst()) {
                int column_index_user = cursor.getColumnIndex("user");
                int column_index_name = cursor.getColumnIndex("name");
                int column_index_introduction = cursor.getColumnIndex("introduction");
                do {
                    ContactInfo item = new ContactInfo();
                    item.user = cursor.getString(column_index_user);
                    // Here the name is read from the SQL column (contact.name, then
                    // person.nickname, then ''), unlike the user sections, which use NameManager.
                    item.name = cursor.getString(column_index_name);
                    item.introduction = cursor.getString(column_index_introduction);
                    newcomerList.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return newcomerList;
    }

    private boolean checkMember(String jid, List<User> list, String pending) {

        boolean checkMember = false;

        for (User userinfo : list) {
            // The chat key is the jid with "@messaging.example" removed, and it must equal
            // User.getChatKey() exactly.
            String chatKey = jid.replace("@messaging.example", "");

            // Keys are compared with equals, so the match is case-sensitive and getChatKey must
            // not return null.
            if (userinfo.getChatKey().equals(chatKey)) {

                if (pending.equals(userinfo.getFlag())) {

                    checkMember = true;


                    break;
                }
            }
        }
        return checkMember;
    }

    // "1": 24時間以内に追加されたメンバー、"2": それ以外のメンバー、"3": 該当なし
    private String getMemberType(String jid, List<User> list, String member) {
        // "3" is returned when no User matches the chat key with the given flag; only the first
        // matching User decides the result.
        String memberType = "3";
        for (User userinfo : list) {
            String chatKey = jid.replace("@messaging.example", "");
            // Read on every pass of the loop, so each comparison uses the current clock.
            Long current_time = System.currentTimeMillis();

            if (userinfo.getChatKey().equals(chatKey)) {

                if (member.equals(userinfo.getFlag())) {
                    // A member with no stored time counts as an established member, "2".
                    if (TextUtils.isEmpty(userinfo.getTime())) {
                        memberType = "2";
                    } else {
                        // The time is read as epoch milliseconds; a non-numeric value makes
                        // Long.parseLong throw NumberFormatException, which ends the whole load.
                        Long servertime = Long.parseLong(userinfo.getTime());
                        // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int.
                        int dateOffset = 24 * 60 * 60 * 1000;
                        Long elapsed = Long.parseLong(current_time.toString()) - servertime;
                        // Example: now 1,000,000,000 and time 950,000,000 give an elapsed time of
                        // 50,000,000 ms, below 86,400,000, so the result is "1"; a time in the
                        // future gives a negative elapsed time and is also "1".
                        if (elapsed < dateOffset) {
                            memberType = "1"; // new member
                        } else {
                            memberType = "2"; // member expect new member
                        }
                    }

                    break;
                } // memeber

            }
        }
        return memberType;
    }
}
