/*
 * Gives typed accessors over a BaseMap for chat message payloads, with each field stored under a
 * fixed string key. Getters read through BaseMap's helpers, and setters write and return the
 * MsgMap so that calls chain. fromMap, fromMsgPack, toMap and toMsgPack, used by MQTTManager,
 * convert the whole map at once. Properties and friend properties sit as nested maps under their
 * own keys; each nested map is created on its first set.
 */
package com.renvetro.ss.teamnote_chatt.mqtt;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MsgMap extends BaseMap<MsgMap> {

    public static final String MTYPE_MESSAGE = "message";

    public static final String TYPE_CHAT = "chat";

    public static final String TYPE_DATA = "data";

    /**
     * These strings are the keys read and written in the underlying map, so changing one changes
     * which entry fromMap and fromMsgPack data populate.
     */
    private static final String FIELD_MTYPE = "mtype";
    private static final String FIELD_MID = "mid";
    private static final String FIELD_TIMESTAMP = "timestamp";
    private static final String FIELD_RESEND = "resend";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_FROM = "from";
    private static final String FIELD_TO = "to";
    private static final String FIELD_BODY = "body";
    private static final String FIELD_PROPERTIES = "properties";
    private static final String FIELD_FRIEND_PROPERTIES = "friend_properties";

    public String getMsgType() {
        return readString(FIELD_MTYPE);
    }

    public String getMsgId() {
        return readString(FIELD_MID);
    }

    /**
     * The timestamp is held as a string and parsed by readDateString, so its format is whatever
     * BaseMap writes and reads.
     */
    public Date getTimestamp() {
        return readDateString(FIELD_TIMESTAMP);
    }

    /**
     * May be null, so callers must handle that; MQTTManager treats null as false.
     */
    public Boolean isResend() {
        return readBoolean(FIELD_RESEND);
    }

    public String getType() {
        return readString(FIELD_TYPE);
    }

    public String getFromJid() {
        return readString(FIELD_FROM);
    }

    public String getToJid() {
        return readString(FIELD_TO);
    }

    public String getBody() {
        return readString(FIELD_BODY);
    }

    /**
     * Returns an unmodifiable copy of the key set, so later setProperty calls leave an already
     * returned set unchanged; with no properties map, the result is an empty set.
     */
    public Set<String> getPropertyNames() {
        Map map = readMap(FIELD_PROPERTIES);
        if(map == null)
            return Collections.emptySet();
        return Collections.unmodifiableSet(new HashSet<String>(map.keySet()));
    }

    public Set<String> getFriendPropertyNames() {
        Map map = readMap(FIELD_FRIEND_PROPERTIES);
        if(map == null)
            return Collections.emptySet();
        return Collections.unmodifiableSet(new HashSet<String>(map.keySet()));
    }

    public String getProperty(String name) {
        return readString(readMap(FIELD_PROPERTIES), name);
    }

    public String getFriendProperty(String name) {
        return readString(readMap(FIELD_FRIEND_PROPERTIES), name);
    }

    public MsgMap setMsgType(String mtype) {
        return writeString(FIELD_MTYPE, mtype);
    }

    public MsgMap setMsgId(String mid) {
        return writeString(FIELD_MID, mid);
    }

    public MsgMap setTimestamp(Date timestamp) {
        return writeDateString(FIELD_TIMESTAMP, timestamp);
    }

    public MsgMap setResend(Boolean resend) {
        return writeBoolean(FIELD_RESEND, resend);
    }

    public MsgMap setType(String type) {
        return writeString(FIELD_TYPE, type);
    }

    public MsgMap setFromJid(String from) {
        return writeString(FIELD_FROM, from);
    }

    public MsgMap setToJid(String to) {
        return writeString(FIELD_TO, to);
    }

    public MsgMap setBody(String body) {
        return writeString(FIELD_BODY, body);
    }

    /**
     * On first use, a new HashMap is stored under the properties key before the value is written
     * into it.
     */
    public MsgMap setProperty(String name, String value) {
        Map map = readMap(FIELD_PROPERTIES);
        if(map == null) {
            map = new HashMap<>();
            writeMap(FIELD_PROPERTIES, map);
        }
        writeString(map, name, value);
        return this;
    }

    /**
     * Works like setProperty but on the friend-properties map.
     */
    public MsgMap setFriendProperty(String key, String value) {
        Map map = readMap(FIELD_FRIEND_PROPERTIES);
        if(map == null) {
            map = new HashMap<>();
            writeMap(FIELD_FRIEND_PROPERTIES, map);
        }
        writeString(map, key, value);
        return this;
    }
}
