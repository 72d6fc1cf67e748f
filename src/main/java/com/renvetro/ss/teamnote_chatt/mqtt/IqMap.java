/*
 * Typed view of a message map: getters read fixed keys from the inherited backing map and setters
 * write them with chaining. The type checks compare the "type" field with constant strings.
 * getQuery wraps each map element of the "query" list in a QueryMap and getVCard wraps the "vCard"
 * map in a VCardMap; both nested classes copy their entries into their own HashMap and cast them
 * on read.
 */
package com.renvetro.ss.teamnote_chatt.mqtt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "unused"})
public class IqMap extends BaseMap<IqMap> {

    private static final String FIELD_MTYPE = "mtype";
    private static final String FIELD_FROM = "from";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_VCARD = "vCard";
    private static final String FIELD_QUERY = "query";
    private static final String FIELD_WITHDRAW = "withdraw";
    private static final String FIELD_AUTHED_EMAIL = "authed_email";
    private static final String FIELD_INTRODUCTION = "introduction";

    public static final String TYPE_ROSTER = "roster";
    public static final String ACTION_ADD_CONTACT = "add_contact";
    private static final String TYPE_EMAIL_AUTH = "email_auth";
    private static final String TYPE_LOCKOUT = "lockout";
    private static final String TYPE_CLEAR = "clear";


    public String getMsgType() {
        return readString(FIELD_MTYPE);
    }

    public String getFromJid() {
        return readString(FIELD_FROM);
    }

    public String getType() {
        return readString(FIELD_TYPE);
    }

    public boolean containVCard() {
        return contain(FIELD_VCARD);
    }

    // Exact, case-sensitive comparison of the stored type with "lockout"; the next two checks work
    // the same way.
    public boolean isTypeLockout() {
        return getType().equals(TYPE_LOCKOUT);
    }

    public boolean isTypeEmailAuth() {
        return getType().equals(TYPE_EMAIL_AUTH);
    }

    public boolean isTypeClear() {
        return getType().equals(TYPE_CLEAR);
    }

    // Builds a new VCardMap copy on each call, so edits to it do not change this IqMap.
    public VCardMap getVCard() {
        return new VCardMap(readMap(FIELD_VCARD));
    }

    public boolean containQuery() {
        return contain(FIELD_QUERY);
    }

    // Tests the type value against "withdraw", not whether a "withdraw" key exists.
    public boolean containWithdraw() {
        String type = getType();
        return FIELD_WITHDRAW.equals(type);
    }

    public boolean containIntroduction() {
        return contain(FIELD_INTRODUCTION);
    }

    public String getIntroduction() {
        return readString(FIELD_INTRODUCTION);
    }

    public String getAuthedEmail() {
        return readString(FIELD_AUTHED_EMAIL);
    }

    // Only elements that are maps are kept, each copied into a QueryMap, so the result can be
    // shorter than the stored list; capacity is sized to the stored list.
    public List<QueryMap> getQuery() {
        List data = readList(FIELD_QUERY);
        List<QueryMap> list = new ArrayList<>(data.size());
        for (Object data_ : data) {
            if(data_ instanceof Map) {
                QueryMap query = new QueryMap((Map)data_);
                list.add(query);
            }
        }
        return list;
    }

    public IqMap setMsgType(String value) {
        return writeString(FIELD_MTYPE, value);
    }

    public IqMap setFromJid(String value) {
        return writeString(FIELD_FROM, value);
    }

    public IqMap setType(String value) {
        return writeString(FIELD_TYPE, value);
    }

    // The VCardMap is stored as a Map, so toMsgPack writes it as a nested MessagePack map.
    public IqMap setVCard(VCardMap value) {
        return writeMap(FIELD_VCARD, value);
    }

    public IqMap setQuery(List<QueryMap> value) {
        return writeList(FIELD_QUERY, value);
    }

    // One entry of the "query" list, read through casts to String.
    public static class QueryMap extends HashMap<String, Object> {

        private static final String FIELD_JID = "jid";
        private static final String FIELD_ACTION = "action";
        private static final String FIELD_GROUP = "group";

        public QueryMap(Map data) {
            super(data);
        }

        public String getJid() {
            return (String)get(FIELD_JID);
        }

        public String getAction() {
            return (String)get(FIELD_ACTION);
        }

        /**
         * Splits a comma-separated string: "a,b" gives ["a", "b"], and "a," gives ["a"] because
         * split drops trailing empty strings. Arrays.asList returns a fixed-size list.
         */
        public List<String> getGroup() {
            String group = (String)get(FIELD_GROUP);
            if(group == null) {
                return null;
            }
            return Arrays.asList(group.split(","));
        }
    }

    // Profile fields of the "vCard" map, each read by casting to String.
    public static class VCardMap extends HashMap<String, Object> {
        private static final String FIELD_NICKNAME = "nickname";
        private static final String FIELD_PHOTO_TYPE = "photo_type";
        private static final String FIELD_PHOTO_BINVAL = "photo_binval";
        private static final String FIELD_BIRTHDAY = "birthday";
        private static final String FIELD_SEX = "sex";

        public VCardMap(Map data) {
            super(data);
        }

        public String getNickname() {
            return (String)get(FIELD_NICKNAME);
        }

        public String getPhotoType() {
            return (String)get(FIELD_PHOTO_TYPE);
        }

        public String getPhotoBinval() {
            return (String)get(FIELD_PHOTO_BINVAL);
        }

        public String getBirthday() {
            return (String)get(FIELD_BIRTHDAY);
        }

        public String getSex() {
            return (String)get(FIELD_SEX);
        }
    }

}
