/*
 * Models system rows in a chat: the abstract base keeps a final text and reports TYPE_ID_SYSTEM,
 * and both nested subclasses just pass the text up. AnnounceChatInfo also turns a JSON event body
 * into display text. It reads the body's type, resolves each involved id to a display name through
 * NameManager, and formats a string resource. Any other type, or an entry event outside a group,
 * yields null.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SystemChatInfo extends ChatInfo {
    /** テキスト */
    private final CharSequence text;


    /**
     * テキストを設定します。
     *
     * @param text テキスト
     */
    public SystemChatInfo(CharSequence text) {
        this.text = text;
    }

    /**
     * 種別を取得します。
     *
     * @return 種別
     */
    @Override
    public int getType() {
        return TYPE_ID_SYSTEM;
    }

    /**
     * テキストを取得します。
     *
     * @return テキスト
     */
    public CharSequence getText() {
        return text;
    }

    public static class AnnounceChatInfo extends SystemChatInfo {

        /**
         * テキストを設定します。
         *
         * @param text テキスト
         */
        public AnnounceChatInfo(CharSequence text) {
            super(text);
        }

        /**
         * Returns null when no branch sets a message, so callers must be ready for it; a missing
         * type field matches no branch.
         */
        public static String parseJsonToString(Context context, NameManager nameManager, boolean isGroup, SQLiteDatabase db, long roomId, JSONObject body) {

            String result = null;
            String type = body.optString("type");
            if ("leave".equals(type)) {
                // Each bare id gets the "@messaging.example" suffix before the name lookup.
                String operator = nameManager.getPriorityName(body.optString("operator") + "@messaging.example");
                if(isGroup) {
                    result = context.getString(R.string.msg_info_leave_group_member, operator);
                } else {
                    result = context.getString(R.string.msg_leave_party_member, operator);
                }

            } else if ("entry".equals(type)) {
                String operator = nameManager.getPriorityName(body.optString("operator") + "@messaging.example");
                // users may come as an array of ids or as an object; optJSONArray returns null for
                // the object form, which sends control to the fallback.
                JSONArray jsonArray = body.optJSONArray("users");
                List<String> users = new ArrayList<>();
                if (jsonArray != null) {
                    // Ids are resolved in array order, so ids a and b give the name for a, a
                    // comma, then the name for b.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String name = nameManager.getPriorityName(jsonArray.optString(i) + "@messaging.example");
                        users.add(name);
                    }
                } else {
                    JSONObject jsonObject = body.optJSONObject("users");
                    if (jsonObject != null){
                        // Only the entry under key 1 is read from the object form, so it adds at
                        // most one name; with neither form present the list stays empty.
                        users.add(nameManager.getPriorityName(jsonObject.optString("1") + "@messaging.example"));
                    }
                }

                // Outside a group an entry event sets no text, so the method returns null.
                if(isGroup) {
                    result = context.getString(R.string.msg_info_invite_member_by_member, operator, TextUtils.join(",", users));
                }
            } else if ("join".equals(type)) {
                String operator = nameManager.getPriorityName(body.optString("operator") + "@messaging.example");

                result = context.getString(R.string.msg_info_join_member, operator);
            }

            return result;
        }
    }

    public static class SeparatorChatInfo extends SystemChatInfo {

        /**
         * テキストを設定します。
         *
         * @param text テキスト
         */
        public SeparatorChatInfo(CharSequence text) {
            super(text);
        }
    }

}
