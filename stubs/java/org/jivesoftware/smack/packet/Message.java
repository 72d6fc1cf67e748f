package org.jivesoftware.smack.packet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the patched Smack Message the app was built with (no Smack release has its
 * friend properties): a chat message with addresses, body, type, properties, and a second set of
 * "friend" properties that the friend-plaza chats carry.
 */
public class Message {

    /** The kinds of message the app sends and receives. */
    public enum Type {
        normal, chat, data;

        /** The type of that name; an unknown or missing name is {@link #normal}. */
        public static Type fromString(String name) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return normal;
        }
    }

    private final String mTo;
    private final Type mType;
    private String mFrom;
    private String mBody;
    private final Map<String, Object> mProperties = new LinkedHashMap<String, Object>();
    private final Map<String, Object> mFriendProperties = new LinkedHashMap<String, Object>();

    public Message(String to, Type type) {
        mTo = to;
        mType = type;
    }

    public String getTo() {
        return mTo;
    }

    public Type getType() {
        return mType;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setProperty(String name, Object value) {
        mProperties.put(name, value);
    }

    public Object getProperty(String name) {
        return mProperties.get(name);
    }

    public Collection<String> getPropertyNames() {
        return Collections.unmodifiableSet(mProperties.keySet());
    }

    public void setFriendProperty(String name, Object value) {
        mFriendProperties.put(name, value);
    }

    public Object getFriendProperty(String name) {
        return mFriendProperties.get(name);
    }

    public Collection<String> getFriendPropertyNames() {
        return Collections.unmodifiableSet(mFriendProperties.keySet());
    }
}
