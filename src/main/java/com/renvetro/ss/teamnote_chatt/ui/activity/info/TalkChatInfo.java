/*
 * Holds one talk message for display: exchange, friend plaza message and user ids, a Body and an
 * Extra payload, a uuid, read and send int values, and a Date, all set through plain setters. Two
 * nested subclasses split messages by sender. OneselfChatInfo adds nothing. AnotherChatInfo also
 * fixes the sender's user, name and optional FriendPlazaUser when it is built. Each subclass
 * answers getType with its own constant.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.Date;

public abstract class TalkChatInfo extends ChatInfo {
    // index
    private int exchangeId;
    private int friendPlazaMessageId;
    private long friendPlazaUserId;
    
    // chat
    private Body body;
    private Extra extra;
    
    private String uuid;
    private int read;
    private int send;
    
    // date & time
    private Date datetime;

    public int getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(int exchangeId) {
        this.exchangeId = exchangeId;
    }

    public int getFriendPlazaMessageId() {
        return friendPlazaMessageId;
    }

    public void setFriendPlazaMessageId(int friendPlazaMessageId) {
        this.friendPlazaMessageId = friendPlazaMessageId;
    }

    public long getFriendPlazaUserId() {
        return friendPlazaUserId;
    }

    public void setFriendPlazaUserId(long friendPlazaUserId) {
        this.friendPlazaUserId = friendPlazaUserId;
    }

    /**
     * The caller picks T through the assignment target and nothing is checked here, so asking for
     * the wrong Body subtype fails with ClassCastException where the value is used as T.
     */
    @SuppressWarnings("unchecked")
    public <T extends Body> T getBody() {
        return (T) body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    /**
     * Same unchecked cast as getBody, applied to the Extra payload.
     */
    @SuppressWarnings("unchecked")
    public <T extends Extra> T getExtra() {
        return (T) extra;
    }

    public void setExtra(Extra extra) {
        this.extra = extra;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getSend() {
        return send;
    }

    public void setSend(int send) {
        this.send = send;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    /**
     * Adds no fields; only its type constant marks the message as the local user's.
     */
    public static class OneselfChatInfo extends TalkChatInfo {
        @Override
        public final int getType() {
            return TYPE_ID_ONESELF;
        }
    }

    public static class AnotherChatInfo extends TalkChatInfo {
        private final String user;
        private final String name;
        private final FriendPlazaUser friendPlazaUser;

        /**
         * Leaves friendPlazaUser null, so getFriendPlazaUser may return null.
         */
        public AnotherChatInfo(String user, String name) {
            this(user, name, null);
        }

        public AnotherChatInfo(String user, String name, FriendPlazaUser friendPlazaUser) {
            this.user = user;
            this.name = name;
            this.friendPlazaUser = friendPlazaUser;
        }

        public String getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        public FriendPlazaUser getFriendPlazaUser() {
            return friendPlazaUser;
        }

        @Override
        public final int getType() {
            return TYPE_ID_ANOTHER;
        }
    }
}
