// Stand-in for the app's backend, which cannot be had here: the draw server (Socket.IO, polling
// transport) that relays :control, :draw and :notify between the members of a draw session, and
// the draw room endpoints (draw_rooms, draw_room_sessions, draw_room_session_members).
package com.renvetro.ss.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /socket.io/ speaks Engine.IO 4 over long polling (no upgrade), the transport the Socket.IO client
 * of the app uses first: a handshake, then each GET waits for the packets queued for the client
 * and each POST carries the client's packets. The draw namespaces (/draw/private, /draw/public)
 * keep rooms of members; :control acts open, join, match and leave them and are answered through
 * the ack, while :draw and :notify go to the other members of the sender's room.
 * /service/v1/draw_rooms* keep the public draw rooms and their sessions; /data/v1/oekaki_help is the
 * drawing help image.
 */
final class DrawPart implements StubServer.Part {

    /** Engine.IO ping interval: a GET waits at most this long, then answers a ping. */
    static final long PING_INTERVAL = 25000;
    private static final long PING_TIMEOUT = 20000;
    private static final String SEPARATOR = "\u001e";
    /** Rooms a draw room session lasts, and how many members one holds. */
    static final long SESSION_SECONDS = 1800;
    static final int ROOM_MAX = 4;
    private static final String[] ROOM_TOPICS = {"Free drawing", "Animals", "Sports"};

    private static final Gson GSON = new Gson();

    /** One Engine.IO connection and, once it joined a draw namespace, its member. */
    static final class Client {
        final String sid = UUID.randomUUID().toString();
        final String socketId = UUID.randomUUID().toString();
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        volatile long seen = System.currentTimeMillis();
        String nsp;
        String room;
        String account;
        String nickname;

        Map<String, Object> member() {
            return map("account", account, "nickname", nickname, "sid", socketId);
        }
    }

    /** A draw room session: the public room, its owner, the members who reserved and joined. */
    static final class Session {
        int id;
        int drawRoomId;
        String drawRoomNo = "";
        String topic;
        String owner;
        Date openedAt = new Date();
        Date startedAt;
        boolean closed;
        final Map<String, Boolean> members = new LinkedHashMap<>();
    }

    private final Map<String, Client> mClients = new ConcurrentHashMap<>();
    /** Draw rooms: namespace + room -> its clients; team rooms also by their member set. */
    private final Map<String, List<Client>> mRooms = new ConcurrentHashMap<>();
    private final Map<String, String> mTeamRooms = new ConcurrentHashMap<>();
    private final Map<Integer, Session> mSessions = new ConcurrentHashMap<>();
    private final AtomicInteger mIds = new AtomicInteger(1);
    private Store mStore;
    private Broker mBroker;

    @Override
    public void register(Http http) {
        mStore = http.store;
        mBroker = http.broker;
        http.on("/socket.io/", this::socket);
        http.on("/service/v1/draw_rooms", this::drawRooms);
        http.on("/service/v1/draw_room_sessions", this::sessions);
        http.on("/service/v1/draw_room_sessions/start", this::start);
        http.on("/service/v1/draw_room_session_members", this::members);
        http.on("/service/v1/draw_room_session_members/join", this::join);
        http.on("/data/v1/oekaki_help", r -> new Reply(200, "image/png; name=oekaki_help", helpImage()));
    }

    /** The drawing help: a plain placeholder page (one solid image), the same in every language. */
    private static byte[] helpImage() throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(0xFFF3E0));
        graphics.fillRect(0, 0, 320, 400);
        graphics.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ Engine.IO / Socket.IO

    private Reply socket(Req r) throws InterruptedException {
        reap();
        String sid = r.param("sid");
        if (sid == null) {
            Client client = new Client();
            mClients.put(client.sid, client);
            return text("0" + GSON.toJson(map("sid", client.sid, "upgrades", new String[0],
                    "pingInterval", PING_INTERVAL, "pingTimeout", PING_TIMEOUT, "maxPayload", 1000000)));
        }
        Client client = mClients.get(sid);
        if (client == null) {
            return new Reply(400, "application/json", "{\"code\":1,\"message\":\"Session ID unknown\"}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        client.seen = System.currentTimeMillis();
        if ("GET".equals(r.method)) {
            String first = client.out.poll(PING_INTERVAL, TimeUnit.MILLISECONDS);
            StringBuilder payload = new StringBuilder(first == null ? "2" : first);
            for (String next; (next = client.out.poll()) != null; ) {
                payload.append(SEPARATOR).append(next);
            }
            client.seen = System.currentTimeMillis();
            return text(payload.toString());
        }
        for (String packet : new String(r.body, StandardCharsets.UTF_8).split(SEPARATOR)) {
            if (packet.startsWith("1")) {
                close(client);
            } else if (packet.startsWith("4") && packet.length() > 1) {
                socketPacket(client, packet.substring(1));
            }
        }
        return text("ok");
    }

    /** A Socket.IO packet: type digit, namespace up to ",", ack id digits, JSON data. */
    private void socketPacket(Client client, String packet) {
        char type = packet.charAt(0);
        int i = 1;
        String nsp = "/";
        if (packet.startsWith("/", i)) {
            int comma = packet.indexOf(',', i);
            nsp = packet.substring(i, comma < 0 ? packet.length() : comma);
            i = comma < 0 ? packet.length() : comma + 1;
        }
        int idStart = i;
        while (i < packet.length() && Character.isDigit(packet.charAt(i))) {
            i++;
        }
        String ackId = packet.substring(idStart, i);
        String data = packet.substring(i);
        if (type == '0') {
            client.nsp = nsp;
            client.out.add("40" + prefix(nsp) + GSON.toJson(map("sid", client.socketId)));
        } else if (type == '1') {
            leave(client);
        } else if (type == '2') {
            JsonArray args = JsonParser.parseString(data).getAsJsonArray();
            String event = args.get(0).getAsString();
            JsonObject arg = args.size() > 1 && args.get(1).isJsonObject() ? args.get(1).getAsJsonObject() : new JsonObject();
            Object answer = event(client, event, arg);
            if (!ackId.isEmpty() && answer != null) {
                client.out.add("43" + prefix(nsp) + ackId + GSON.toJson(new Object[]{answer}));
            }
        }
    }

    private static String prefix(String nsp) {
        return "/".equals(nsp) ? "" : nsp + ",";
    }

    private static void emit(Client to, String event, Object data) {
        to.out.add("42" + prefix(to.nsp) + GSON.toJson(new Object[]{event, data}));
    }

    /** Handles one event of the client; returns the ack's answer. */
    private synchronized Object event(Client client, String event, JsonObject arg) {
        if (":draw".equals(event) || ":notify".equals(event)) {
            if (client.room != null) {
                arg.addProperty("sid", client.socketId);
                if (":notify".equals(event)) {
                    arg.add("sender", GSON.toJsonTree(client.member()));
                }
                for (Client other : others(client)) {
                    emit(other, event, arg);
                }
            }
            return map("status", 200);
        }
        if (!":control".equals(event)) {
            return null;
        }
        String act = str(arg, "act");
        if (arg.has("account")) {
            client.account = str(arg, "account");
            client.nickname = str(arg, "nickname");
        }
        String room;
        switch (String.valueOf(act)) {
            case "info":
                room = mTeamRooms.get(client.nsp + teamKey(client, arg));
                return result(room, room == null ? new ArrayList<Client>() : members(room, client.nsp));
            case "team":
                String key = client.nsp + teamKey(client, arg);
                room = mTeamRooms.get(key);
                if (room == null || members(room, client.nsp).isEmpty()) {
                    room = newRoom();
                    mTeamRooms.put(key, room);
                }
                return enter(client, room, "join");
            case "new":
            case "init_room":
                return enter(client, newRoom(), "join");
            case "match":
                for (Map.Entry<String, List<Client>> waiting : mRooms.entrySet()) {
                    if (waiting.getKey().startsWith(client.nsp + "#match:") && waiting.getValue().size() == 1) {
                        return enter(client, waiting.getKey().substring(waiting.getKey().indexOf('#') + 1), "join");
                    }
                }
                return enter(client, "match:" + newRoom(), "join");
            case "join":
            case "enter_room":
                room = str(arg, "room");
                if (room == null || members(room, client.nsp).isEmpty()) {
                    return map("status", 404, "errors", new String[]{"room not found"});
                }
                return enter(client, room, act);
            case "leave":
                leave(client);
                return map("status", 200);
            default:
                return map("status", 400, "errors", new String[]{"unknown act " + act});
        }
    }

    /**
     * The room of a team draw: the chat's members (elements) and the client itself, each by its
     * account (a teammate's chat name is that member's account).
     */
    private String teamKey(Client client, JsonObject arg) {
        TreeSet<String> accounts = new TreeSet<>();
        if (arg.has("elements") && arg.get("elements").isJsonArray()) {
            for (JsonElement element : arg.getAsJsonArray("elements")) {
                Account account = mStore.account(element.getAsString());
                accounts.add(account != null ? account.username : element.getAsString());
            }
        }
        accounts.add(String.valueOf(client.account));
        return "#team:" + accounts;
    }

    private String newRoom() {
        return String.valueOf(100000 + mIds.getAndIncrement());
    }

    /** Puts client in room, tells the others with a notify of act, answers the room's members. */
    private Object enter(Client client, String room, String act) {
        leave(client);
        client.room = room;
        List<Client> members = mRooms.computeIfAbsent(client.nsp + "#" + room, k -> new ArrayList<>());
        for (Client other : members) {
            emit(other, ":notify", map("act", act, "room", room, "sender", client.member(),
                    "time", System.currentTimeMillis()));
        }
        members.add(client);
        return result(room, members);
    }

    private Object result(String room, List<Client> members) {
        List<Object> list = new ArrayList<>();
        for (Client member : members) {
            list.add(member.member());
        }
        return map("status", 200, "room", room, "members", list, "time", System.currentTimeMillis(),
                "properties", map("waitTime", 60000, "keepTime", 60000, "waitCount", 10));
    }

    private List<Client> members(String room, String nsp) {
        List<Client> members = mRooms.get(nsp + "#" + room);
        return members == null ? new ArrayList<Client>() : members;
    }

    private List<Client> others(Client client) {
        List<Client> others = new ArrayList<>(members(client.room, client.nsp));
        others.remove(client);
        return others;
    }

    /** Takes client out of its room; the rest are told with a notify of act leave. */
    private synchronized void leave(Client client) {
        if (client.room == null) {
            return;
        }
        for (Client other : others(client)) {
            emit(other, ":notify", map("act", "leave", "room", client.room, "sender", client.member(),
                    "time", System.currentTimeMillis()));
        }
        List<Client> members = members(client.room, client.nsp);
        members.remove(client);
        if (members.isEmpty()) {
            mRooms.remove(client.nsp + "#" + client.room);
        }
        client.room = null;
    }

    private void close(Client client) {
        leave(client);
        mClients.remove(client.sid);
        // a noop answers the poll that the client left open, as Engine.IO servers do on close
        client.out.add("6");
    }

    /** Closes the connections that have polled no more within the ping interval and timeout. */
    private void reap() {
        long dead = System.currentTimeMillis() - PING_INTERVAL - PING_TIMEOUT;
        for (Client client : new ArrayList<>(mClients.values())) {
            if (client.seen < dead) {
                close(client);
            }
        }
    }

    private static String str(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ draw room endpoints

    /** The public rooms: id, topic, whether a session is open, how many are in it (num), joined or reserved. */
    private Reply drawRooms(Req r) {
        r.tokenAccount();
        List<Object> rooms = new ArrayList<>();
        for (int id = 1; id <= ROOM_TOPICS.length; id++) {
            Session session = open(id);
            int joined = 0;
            if (session != null) {
                for (boolean isJoined : session.members.values()) {
                    joined += isJoined ? 1 : 0;
                }
            }
            int members = session != null ? session.members.size() : 0;
            rooms.add(map("id", id, "num", members, "topic", session != null ? session.topic : ROOM_TOPICS[id - 1],
                    "is_using", session != null, "joined_num", joined, "reserved_num", members - joined, "max", ROOM_MAX));
        }
        return json(200, map("draw_rooms", rooms));
    }

    /**
     * GET: the open session of draw_room_id (code 4041 when none); POST: opens one with the topic,
     * the caller its owner and first member (4091 when one is open); DELETE: the owner closes it
     * (4031 for anyone else).
     */
    private synchronized Reply sessions(Req r) {
        Account me = r.tokenAccount();
        int roomId = number(r.param("draw_room_id"));
        Session session = open(roomId);
        if ("POST".equals(r.method)) {
            if (roomId < 1 || roomId > ROOM_TOPICS.length) {
                return code(4041);
            }
            if (session != null) {
                return code(4091);
            }
            session = new Session();
            session.id = mIds.getAndIncrement();
            session.drawRoomId = roomId;
            session.topic = r.param("topic");
            session.owner = me.username;
            session.members.put(me.username, false);
            mSessions.put(session.id, session);
            return json(200, session(session));
        }
        if (session == null) {
            return code(4041);
        }
        if ("DELETE".equals(r.method)) {
            if (!me.username.equals(session.owner)) {
                return code(4031);
            }
            session.closed = true;
            tell(me, session, "draw_room_session", "close", session.members.keySet());
        }
        return json(200, session(session));
    }

    /** The owner starts the session with the draw server's room number. */
    private synchronized Reply start(Req r) {
        Account me = r.tokenAccount();
        Session session = open(number(r.param("draw_room_id")));
        if (session == null) {
            return code(4041);
        }
        if (!session.members.containsKey(me.username)) {
            return code(4061);
        }
        if (session.startedAt != null && !me.username.equals(session.owner)) {
            return code(4031);
        }
        boolean starts = session.startedAt == null;
        session.drawRoomNo = r.param("draw_room_no");
        session.startedAt = new Date();
        session.members.put(me.username, true);
        if (starts) {
            tell(me, session, "draw_room_session", "start", session.members.keySet());
        }
        return json(200, session(session));
    }

    /** POST reserves a place in the session (5031 when full), DELETE gives it up or leaves. */
    private synchronized Reply members(Req r) {
        Account me = r.tokenAccount();
        Session session = mSessions.get(number(r.param("draw_room_session_id")));
        if (session == null || session.closed) {
            return code(4041);
        }
        if ("POST".equals(r.method)) {
            if (!session.members.containsKey(me.username)) {
                if (session.members.size() >= ROOM_MAX) {
                    return code(5031);
                }
                session.members.put(me.username, false);
                tell(me, session, "draw_room_session_member", "reserve", java.util.Collections.singleton(session.owner));
            }
            return json(200, session(session));
        }
        session.members.remove(me.username);
        if (session.members.isEmpty() || "true".equals(r.param("is_last_member"))) {
            session.closed = true;
        }
        return json(200, member(session, me.username, false));
    }

    /** A member who reserved enters the started session (5031 when it is full). */
    private synchronized Reply join(Req r) {
        Account me = r.tokenAccount();
        Session session = mSessions.get(number(r.param("draw_room_session_id")));
        if (session == null || session.closed) {
            return code(4041);
        }
        if (!session.members.containsKey(me.username) && session.members.size() >= ROOM_MAX) {
            return code(5031);
        }
        session.members.put(me.username, true);
        return json(200, member(session, me.username, true));
    }

    /**
     * Tells the users (but me) about the session by a chat message from me whose body is of type
     * (draw_room_session: start, close; draw_room_session_member: reserve), and by its push.
     */
    private void tell(Account me, Session session, String type, String status, java.util.Collection<String> users) {
        Map<String, Object> body = session(session);
        body.remove("members");
        body.put("type", type);
        body.put("status", status);
        body.put("draw_room_session_id", session.id);
        body.put("username", me.username);
        body.put("nickname", me.get("nickname"));
        for (String user : new ArrayList<>(users)) {
            if (!user.equals(me.username)) {
                Map<String, Object> message = map("mtype", "message", "type", "chat", "body", " " + GSON.toJson(body),
                        "properties", map("uuid", UUID.randomUUID().toString()));
                mBroker.relay(me.username, mBroker.jid(user), mBroker.jid(me.username), message);
                // the app shows a draw room notice from its push alone (its chat session drops one)
                mBroker.pushOnline(user, message);
            }
        }
    }

    /** The open (not closed, not timed out) session of a room, or null. */
    private Session open(int roomId) {
        for (Session session : mSessions.values()) {
            if (session.drawRoomId == roomId && !session.closed && remaining(session) > 0) {
                return session;
            }
        }
        return null;
    }

    private static long remaining(Session session) {
        Date from = session.startedAt != null ? session.startedAt : session.openedAt;
        return SESSION_SECONDS - (System.currentTimeMillis() - from.getTime()) / 1000;
    }

    private Map<String, Object> session(Session session) {
        List<Object> members = new ArrayList<>();
        for (String username : session.members.keySet()) {
            Account account = mStore.account(username);
            members.add(map("username", username, "nickname", account != null ? account.get("nickname") : username,
                    "is_owner", username.equals(session.owner)));
        }
        return map("id", session.id, "draw_room_id", session.drawRoomId, "draw_room_no", session.drawRoomNo,
                "topic", session.topic, "opened_username", session.owner, "opened_at", utc(session.openedAt),
                "timeout_at", utc(new Date(session.openedAt.getTime() + SESSION_SECONDS * 1000)),
                "started_at", session.startedAt != null ? utc(session.startedAt) : "",
                "is_started", session.startedAt != null, "is_closed", session.closed,
                "remaining_time", remaining(session), "members", members);
    }

    private Map<String, Object> member(Session session, String username, boolean joined) {
        return map("id", session.id, "draw_room_session_id", session.id, "member_username", username,
                "is_joined", joined, "is_left", !joined, "remaining_time", remaining(session));
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Reply code(int code) {
        return json(200, map("code", code));
    }

    /** A token API answer: the body with its http_status, which the app reads. */
    private static Reply json(int status, Map<String, Object> body) {
        body.put("http_status", status);
        return Reply.json(status, body);
    }
}
