// Stand-in for the app's backend, which cannot be had here: the chat transport. Moquette is the
// MQTT broker; this class is the server side that relays what clients publish.
package com.renvetro.ss.stubserver;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;
import org.msgpack.type.Value;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * Runs Moquette on a loopback port, lets in only the accounts' own credentials, and relays:
 * a message published on /message/{to}/send/{from} gets a mid and a timestamp and goes to the
 * receiver's /message/{to}/recv/{from} (to each member for a group.* or party.* room) and back to
 * the sender, who marks it sent. It waits in the receiver's queue until the receiver publishes
 * {type:received, mid} on /notification/{jid}; {type:resend} there delivers the queue again.
 * Iq (vCard, lockout, email_auth, roster queries) goes to /iq/{jid}. Payloads are MessagePack maps.
 * A locked account is not let in.
 */
final class Broker extends AbstractInterceptHandler implements IAuthenticator {

    private static final MessagePack MSGPACK = new MessagePack();
    private static final String DEFAULT_DOMAIN = "@messaging.example";

    private final Server mServer = new Server();
    private final Store mStore;
    private final int mPort;
    private final AtomicLong mMids = new AtomicLong(System.currentTimeMillis());
    /** Username -> the jid its client subscribed its topics under. */
    private final Map<String, String> mJids = new ConcurrentHashMap<>();
    /** Username -> client id of its open MQTT session. */
    private final Map<String, String> mOnline = new ConcurrentHashMap<>();
    /** Gets each message relayed to an account with no open session (the push of it). */
    volatile BiConsumer<Store.Account, Map<String, Object>> offline;

    Broker(Store store, int port) throws IOException {
        mStore = store;
        mPort = port;
        Properties config = new Properties();
        // The broker listens on loopback only, so only clients on the same machine can connect to
        // it.
        config.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        config.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
        // With persistence off, Moquette keeps its sessions and undelivered MQTT messages in
        // memory only, and they are lost when the broker stops.
        config.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        config.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
        config.setProperty(BrokerConstants.NETTY_MAX_BYTES_PROPERTY_NAME, String.valueOf(16 << 20));
        mServer.startServer(new MemoryConfig(config), Collections.singletonList(this), null, this, null);
    }

    int port() {
        return mPort;
    }

    void stop() {
        mServer.stopServer();
    }

    @Override
    public String getID() {
        return "stubserver-relay";
    }

    @Override
    public boolean checkValid(String clientId, String username, byte[] password) {
        Store.Account account = password == null ? null : mStore.login(username, new String(password, StandardCharsets.UTF_8));
        return account != null && !account.locked;
    }

    @Override
    public void onConnect(InterceptConnectMessage msg) {
        if (msg.getUsername() != null) {
            mOnline.put(msg.getUsername(), msg.getClientID());
        }
    }

    @Override
    public void onDisconnect(InterceptDisconnectMessage msg) {
        if (msg.getUsername() != null) {
            mOnline.remove(msg.getUsername(), msg.getClientID());
        }
    }

    @Override
    public void onConnectionLost(InterceptConnectionLostMessage msg) {
        if (msg.getUsername() != null) {
            mOnline.remove(msg.getUsername(), msg.getClientID());
        }
    }

    @Override
    public void onSubscribe(InterceptSubscribeMessage msg) {
        String topic = msg.getTopicFilter();
        if (topic.startsWith("/iq/")) {
            mJids.put(msg.getUsername(), topic.substring(4));
            // the session's own card, which the app keeps as its own person
            Store.Account me = mStore.account(msg.getUsername());
            if (me != null) {
                iq(me.username, Http.map("mtype", "iq", "from", jid(me.username), "type", "set",
                        "vCard", Http.map("nickname", me.get("nickname"), "photo_type", me.get("photo_type"),
                                "photo_binval", me.get("photo_binval"))));
            }
        }
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        String[] topic = msg.getTopicName().split("/", -1);
        ByteBuf buf = msg.getPayload();
        byte[] payload = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), payload);
        try {
            if (topic.length == 5 && "message".equals(topic[1]) && "send".equals(topic[3])) {
                relay(msg.getUsername(), topic[2], topic[4], unpack(payload));
            } else if (topic.length == 3 && "notification".equals(topic[1])) {
                notification(msg.getUsername(), unpack(payload));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        error.printStackTrace();
    }

    /**
     * Pushes a relayed message to username's device though its MQTT session is open (relay pushes
     * only when it is not): for notices the app shows from a push alone.
     */
    void pushOnline(String username, Map<String, Object> message) {
        Store.Account account = mStore.account(username);
        if (offline != null && account != null && mOnline.containsKey(account.username)) {
            offline.accept(account, message);
        }
    }

    /** Sends an iq map to username's /iq/{jid} topic. */
    void iq(String username, Map<String, Object> iq) {
        Store.Account account = mStore.account(username);
        publish("/iq/" + jid(account != null ? account.username : username), iq);
    }

    void relay(String sender, String to, String from, Map<String, Object> message) {
        if (sender == null || !sender.equals(user(from))) {
            return;
        }
        message.put("mid", String.valueOf(mMids.incrementAndGet()));
        message.put("timestamp", OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        message.put("resend", false);
        message.put("from", from);
        message.put("to", to);
        mStore.relayed.add(message);

        String room = user(to);
        Set<String> receivers = new LinkedHashSet<>();
        if (room.startsWith("group.") || room.startsWith("party.")) {
            Set<String> members = mStore.rooms.get(room);
            if (members != null) {
                receivers.addAll(members);
            } else if (message.get("properties") instanceof Map) {
                Object list = ((Map<?, ?>) message.get("properties")).get("members");
                for (String member : String.valueOf(list).split(",")) {
                    receivers.add(user(member.trim()));
                }
            }
        } else {
            receivers.add(room);
        }
        String domain = from.substring(from.indexOf('@'));
        // to a team member's chat name ("<username>.<teamId>"): the sender shows under its chat name in that team
        String teamFrom = mStore.chatNameOf(sender, room);
        Map<String, Object> delivered = message;
        if (!teamFrom.equals(sender)) {
            delivered = new LinkedHashMap<>(message);
            delivered.put("from", teamFrom + domain);
        }
        for (String name : receivers) {
            Store.Account account = mStore.account(name);
            if (account == null || account.username.equals(sender)) {
                continue;
            }
            String receiver = account.username;
            account.peers.add(sender);
            Store.Account me = mStore.account(sender);
            if (me != null) {
                me.peers.add(receiver);
            }
            mStore.pending(receiver).put((String) message.get("mid"), delivered);
            if (offline != null && !mOnline.containsKey(receiver)) {
                // The "push" to an account without an open session is just a call to the offline
                // callback. When nothing has set that callback, no push is made at all.
                offline.accept(account, delivered);
            }
            publish("/message/" + jid(receiver, domain) + "/recv/" + delivered.get("from"), delivered);
        }
        publish("/message/" + jid(sender, domain) + "/recv/" + from, message);
    }

    /**
     * Sends a message the server makes itself (a room's announce: properties system=announce plus
     * the given ones) from the room's jid to each receiver, queued as relayed messages are.
     */
    void announce(String from, Set<String> receivers, Map<String, Object> properties) {
        properties.put("system", "announce");
        for (String receiver : receivers) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("mtype", "message");
            message.put("type", "chat");
            message.put("body", "");
            message.put("properties", properties);
            message.put("mid", String.valueOf(mMids.incrementAndGet()));
            message.put("timestamp", OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS)
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            message.put("resend", false);
            message.put("from", from);
            message.put("to", jid(receiver));
            mStore.pending(receiver).put((String) message.get("mid"), message);
            publish("/message/" + jid(receiver) + "/recv/" + from, message);
        }
    }

    private void notification(String username, Map<String, Object> note) {
        Map<String, Map<String, Object>> pending = mStore.pending(username);
        if ("received".equals(note.get("type"))) {
            pending.remove(String.valueOf(note.get("mid")));
        } else if ("resend".equals(note.get("type"))) {
            List<Map<String, Object>> queued;
            synchronized (pending) {
                queued = new ArrayList<>(pending.values());
            }
            for (Map<String, Object> message : queued) {
                Map<String, Object> copy = new LinkedHashMap<>(message);
                copy.put("resend", true);
                String from = (String) copy.get("from");
                publish("/message/" + jid(username, from.substring(from.indexOf('@'))) + "/recv/" + from, copy);
            }
        }
    }

    private void publish(String topic, Map<String, Object> map) {
        try {
            mServer.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                    .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.wrappedBuffer(pack(map))).build(), getID());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The jid username's client subscribed under (user@messaging.example before it connects). */
    String jid(String username) {
        return jid(username, DEFAULT_DOMAIN);
    }

    private String jid(String username, String domain) {
        String jid = mJids.get(username);
        return jid != null ? jid : username + domain;
    }

    /** The user part of a jid. */
    static String user(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> unpack(byte[] bytes) throws IOException {
        Object value = toJava(MSGPACK.read(bytes));
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private static Object toJava(Value value) {
        if (value.isMapValue()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<Value, Value> e : value.asMapValue().entrySet()) {
                map.put(e.getKey().asRawValue().getString(), toJava(e.getValue()));
            }
            return map;
        } else if (value.isArrayValue()) {
            List<Object> list = new ArrayList<>();
            for (Value item : value.asArrayValue()) {
                list.add(toJava(item));
            }
            return list;
        } else if (value.isRawValue()) {
            return value.asRawValue().getString();
        } else if (value.isIntegerValue()) {
            return value.asIntegerValue().getLong();
        } else if (value.isFloatValue()) {
            return value.asFloatValue().getDouble();
        } else if (value.isBooleanValue()) {
            return value.asBooleanValue().getBoolean();
        }
        return null;
    }

    static byte[] pack(Object value) throws IOException {
        BufferPacker packer = MSGPACK.createBufferPacker();
        write(packer, value);
        return packer.toByteArray();
    }

    private static void write(BufferPacker packer, Object value) throws IOException {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            packer.writeMapBegin(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                packer.write(String.valueOf(e.getKey()));
                write(packer, e.getValue());
            }
            packer.writeMapEnd();
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            packer.writeArrayBegin(list.size());
            for (Object item : list) {
                write(packer, item);
            }
            packer.writeArrayEnd();
        } else if (value instanceof Boolean) {
            packer.write((boolean) (Boolean) value);
        } else if (value instanceof Double || value instanceof Float) {
            packer.write(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            packer.write(((Number) value).longValue());
        } else if (value == null) {
            packer.writeNil();
        } else {
            packer.write(String.valueOf(value));
        }
    }
}
