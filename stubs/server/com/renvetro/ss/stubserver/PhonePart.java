// Stand-in for the app's backend, which cannot be had here: free calls (phone/v1: calls, call
// properties, SIP states, the SIP switch that the stand-in SIP engine talks to), coins and the
// call time bought with them (user_cash, items/buy, items/phone_list, phone/check).
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * A call (phone/v1/call) joins its creator and the receiver. Each member gets a SIP account
 * (sip_id, sip_pw, domain: this server), and the receiver is told by a chat message whose body is
 * the call (type "call"). The SIP engine of each device registers that account at
 * /phone/v1/sip/register, sends its requests (DIAL, ANSWER, HANGUP, ...) to /phone/v1/sip/request
 * and fetches the engine's events at /phone/v1/sip/events, texts in the engine's own form
 * ("INCOMING\nCALL: 2\nCALLERID: s1001"). Coins are only ever bought through billing, which
 * answers unpaid here, so balances stay as they are unless something seeded them.
 */
final class PhonePart implements StubServer.Part {

    /** Call time items: id, name, price in coins, days of calling they buy. */
    private static final Object[][] PHONE_ITEMS = {{1, "Free call 30 days", 300L, 30}, {2, "Free call 90 days", 800L, 90}};
    /** How long a dial waits for its callee's engine to register. */
    static final long DIAL_WAIT = 10000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One call of the API: its members and whether it was cancelled or has ended. */
    static final class Call {
        long id;
        String category;
        String creator;
        int drawRoomId;
        final Set<String> members = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        final Set<String> registered = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        /** Member -> the name the caller called it by (a teammate's chat name). */
        final Map<String, String> names = new ConcurrentHashMap<>();
        volatile boolean cancelled;
        volatile boolean ended;
    }

    /** One line of the SIP switch: the two engines' call numbers. */
    static final class Line {
        String caller;
        String callee;
        int callerCall;
        int calleeCall;
        boolean answered;
    }

    private Store mStore;
    private Broker mBroker;
    private final AtomicInteger mIds = new AtomicInteger(1);
    private final Map<Long, Call> mCalls = new ConcurrentHashMap<>();
    /** SIP engines: sip_id -> its events; registered ones only. */
    private final Map<String, LinkedBlockingQueue<String>> mEngines = new ConcurrentHashMap<>();
    private final List<Line> mLines = Collections.synchronizedList(new ArrayList<Line>());

    @Override
    public void register(Http http) {
        mStore = http.store;
        mBroker = http.broker;
        http.on("/service/v1/user_cash", this::userCash);
        http.on("/service/v1/items/buy", this::buy);
        http.on("/service/v1/items/phone_list", r -> phoneList(r));
        http.on("/service/v1/phone/check", this::phoneCheck);
        http.on("/service/v1/users/availability", r -> result(r, true));
        http.on("/service/v1/users/purchased", this::purchased);
        http.on("/phone/v1/call_user_prop", this::userProp);
        http.on("/phone/v1/call", this::call);
        http.on("/phone/v1/draw_room_call", this::drawRoomCall);
        http.on("/phone/v1/call_join_members", this::joinMembers);
        http.on("/phone/v1/sip_status", this::sipStatus);
        http.on("/phone/v1/sip/register", this::sipRegister);
        http.on("/phone/v1/sip/request", this::sipRequest);
        http.on("/phone/v1/sip/events", this::sipEvents);
    }

    // ------------------------------------------------------------------ coins and call time

    private Reply userCash(Req r) {
        Account me = r.tokenAccount();
        return json(200, map("code", 2000, "amount", coins(me, "amount"), "amount_sub", coins(me, "amount_sub")));
    }

    /**
     * Spends amount coins (bonus coins first) on usetype:object_id: 402 when they do not cover it,
     * 409 for what was bought already (call time may be bought again), 404 for an unknown call
     * time item.
     */
    private synchronized Reply buy(Req r) {
        Account me = r.tokenAccount();
        String usetype = String.valueOf(r.param("usetype"));
        String objectId = String.valueOf(r.param("object_id"));
        long amount = Long.parseLong(r.param("amount"));
        Object[] item = null;
        if ("3".equals(usetype)) {
            for (Object[] candidate : PHONE_ITEMS) {
                item = String.valueOf(candidate[0]).equals(objectId) ? candidate : item;
            }
            if (item == null) {
                return json(404, map("code", 4041));
            }
            amount = (Long) item[2];
        }
        Set<String> bought = mStore.purchases.computeIfAbsent(me.username, k -> ConcurrentHashMap.newKeySet());
        if (item == null && bought.contains(usetype + ":" + objectId)) {
            return json(409, map("code", 4091));
        }
        long sub = coins(me, "amount_sub");
        long main = coins(me, "amount");
        if (main + sub < amount) {
            return json(402, map("code", 4021));
        }
        long fromSub = Math.min(sub, amount);
        me.set("amount_sub", String.valueOf(sub - fromSub));
        me.set("amount", String.valueOf(main - (amount - fromSub)));
        if (item != null) {
            long from = Math.max(System.currentTimeMillis(), coins(me, "phone_limit"));
            me.set("phone_limit", String.valueOf(from + (Integer) item[3] * 86400000L));
        } else {
            bought.add(usetype + ":" + objectId);
        }
        List<Map<String, Object>> uses = mStore.coinUses.computeIfAbsent(me.username, k -> Collections.synchronizedList(new ArrayList<>()));
        uses.add(map("id", uses.size() + 1, "date", PremiumPart.utc(System.currentTimeMillis()), "amount", amount, "name", r.param("name")));
        return json(200, map("code", 0));
    }

    private Reply phoneList(Req r) {
        r.tokenAccount();
        List<Object> items = new ArrayList<>();
        for (Object[] item : PHONE_ITEMS) {
            items.add(map("id", item[0], "name", item[1], "amount", item[2]));
        }
        return json(200, map("code", 0, "phone_list", items));
    }

    /** Call time left: status ok while the bought time lasts; limit_time in UTC, none if never bought. */
    private Reply phoneCheck(Req r) {
        Account me = r.tokenAccount();
        long limit = coins(me, "phone_limit");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return json(200, map("status", limit > System.currentTimeMillis() ? "ok" : "ng",
                "limit_time", limit > 0 ? format.format(new Date(limit)) : null));
    }

    /** Calls with friend plaza users (usetype 3) need bought call time; the others are free. */
    private Reply purchased(Req r) {
        Account me = r.tokenAccount();
        return result(r, !"3".equals(r.param("usetype")) || coins(me, "phone_limit") > System.currentTimeMillis());
    }

    private static Reply result(Req r, boolean result) {
        r.tokenAccount();
        return json(200, map("result", result));
    }

    private static long coins(Account account, String key) {
        String value = account.get(key);
        return value == null ? 0 : Long.parseLong(value);
    }

    // ------------------------------------------------------------------ calls

    /** GET: whether jid takes calls and is busy in one; PUT incoming: whether I take calls. */
    private Reply userProp(Req r) {
        Account me = r.tokenAccount();
        if ("PUT".equals(r.method)) {
            me.set("incoming", String.valueOf(Boolean.parseBoolean(r.param("incoming"))));
            return json(200, map("incoming", Boolean.parseBoolean(r.param("incoming"))));
        }
        Account target = mStore.account(Broker.user(String.valueOf(r.param("jid"))));
        if (target == null) {
            return json(200, map("code", 4041));
        }
        return json(200, map("members", Collections.singletonList(map("username", target.username,
                "incoming", !"false".equals(target.get("incoming")), "busy", busy(target.username),
                "normal", true, "draw", true))));
    }

    /**
     * POST receivers, call_category: a call from me to the receiver, who is told by a chat message
     * (code 4091 when the receiver takes no calls or is in one). GET call_id: the call as the
     * caller sees it. DELETE call_id: cancels it.
     */
    private Reply call(Req r) {
        Account me = r.tokenAccount();
        if ("POST".equals(r.method)) {
            String called = Broker.user(String.valueOf(r.param("receivers")));
            Account to = mStore.account(called);
            if (to == null) {
                return json(200, map("code", 4041));
            }
            if ("false".equals(to.get("incoming")) || busy(to.username) || busy(me.username)) {
                return json(200, map("code", 4091));
            }
            Call call = new Call();
            call.id = mIds.getAndIncrement();
            call.category = r.param("call_category");
            call.creator = me.username;
            call.members.add(me.username);
            call.members.add(to.username);
            call.names.put(to.username, called);
            mCalls.put(call.id, call);
            // called by a teammate's chat name: the receiver knows the caller by its chat name in that team
            String caller = mStore.chatNameOf(me.username, called);
            Map<String, Object> push = map("type", "call", "call_category", call.category,
                    "sender_username", caller, "call_id", call.id, "sip_profile_id", to.userId,
                    "username", to.username, "nickname", me.get("nickname"), "sip", sip(to, r));
            Map<String, Object> message = map("mtype", "message", "type", "chat",
                    "body", " " + new com.google.gson.Gson().toJson(push),
                    "properties", map("uuid", java.util.UUID.randomUUID().toString()));
            mBroker.relay(me.username, called + GroupPart.DOMAIN, mBroker.jid(me.username), message);
            return json(200, callState(call, me, r));
        }
        Call call = mCalls.get(number(r.param("call_id")));
        if (call == null || !call.members.contains(me.username)) {
            return json(200, map("code", 4041));
        }
        if ("DELETE".equals(r.method)) {
            call.cancelled = true;
            call.ended = true;
        }
        return json(200, callState(call, me, r));
    }

    /** POST draw_room_id: joins (or opens) the call of a draw room; DELETE call_id: leaves it. */
    private synchronized Reply drawRoomCall(Req r) {
        Account me = r.tokenAccount();
        if ("DELETE".equals(r.method)) {
            Call call = mCalls.get(number(r.param("call_id")));
            if (call != null) {
                call.members.remove(me.username);
                call.ended = call.members.isEmpty();
            }
            return json(200, map("code", 0));
        }
        int roomId = (int) number(r.param("draw_room_id"));
        Call call = null;
        for (Call candidate : mCalls.values()) {
            call = candidate.drawRoomId == roomId && !candidate.ended ? candidate : call;
        }
        if (call == null) {
            call = new Call();
            call.id = mIds.getAndIncrement();
            call.category = "draw_room";
            call.creator = me.username;
            call.drawRoomId = roomId;
            mCalls.put(call.id, call);
        }
        call.members.add(me.username);
        return json(200, callState(call, me, r));
    }

    /** Whether the call with username still stands (is_connect) and was cancelled (is_cancel). */
    private Reply joinMembers(Req r) {
        Account me = r.tokenAccount();
        Call call = mCalls.get(number(r.param("call_id")));
        if (call == null || !call.members.contains(me.username)) {
            return json(200, map("code", 4041));
        }
        return json(200, map("call_id", call.id, "username", r.param("username"),
                "is_connect", !call.ended, "is_cancel", call.cancelled, "members", members(call)));
    }

    /**
     * PUT: my SIP account's state in the call (sip_registed); a call of two has ended once a member
     * that registered leaves it, answered or not, a draw room's once every such member has left.
     * GET: the members' states. Code 4041 for no such call.
     */
    private Reply sipStatus(Req r) {
        Account me = r.tokenAccount();
        Call call = mCalls.get(number(r.param("call_id")));
        if (call == null || !call.members.contains(me.username)) {
            return json(200, map("code", 4041));
        }
        if ("PUT".equals(r.method)) {
            if (Boolean.parseBoolean(r.param("sip_registed"))) {
                call.registered.add(me.username);
            } else if (call.registered.remove(me.username) && (call.registered.isEmpty() || call.drawRoomId == 0)) {
                call.ended = true;
            }
        }
        return json(200, map("call_id", call.id, "members", members(call)));
    }

    private boolean busy(String username) {
        for (Call call : mCalls.values()) {
            if (!call.ended && call.drawRoomId == 0 && call.members.contains(username)) {
                return true;
            }
        }
        return false;
    }

    private List<Object> members(Call call) {
        List<Object> members = new ArrayList<>();
        for (String username : call.members) {
            Account account = mStore.account(username);
            members.add(map("username", call.names.getOrDefault(username, username), "sip_id", sipId(account), "sip_profile_id", account.userId,
                    "sip_registed", call.registered.contains(username)));
        }
        return members;
    }

    private Map<String, Object> callState(Call call, Account me, Req r) {
        Account creator = mStore.account(call.creator);
        return map("call_id", call.id, "sip_profile_id", me.userId, "call_category", call.category,
                "draw_room_id", call.drawRoomId, "draw_room_sip_id", call.drawRoomId > 0 ? "room" + call.drawRoomId : null,
                "created_username", call.creator, "nickname", creator.get("nickname"), "username", me.username,
                "members", members(call), "sip", sip(me, r));
    }

    /** The SIP account of a user; its domain is this server, where the engine registers. */
    private Map<String, Object> sip(Account account, Req r) {
        synchronized (account) {
            if (account.get("sip_pw") == null) {
                account.set("sip_pw", Long.toHexString(RANDOM.nextLong()));
            }
        }
        return map("sip_id", sipId(account), "sip_pw", account.get("sip_pw"), "domain", r.header("Host"),
                "audiocodecs", "opus,pcmu", "transport", "udp", "srtp", "no", "regint", 600);
    }

    private static String sipId(Account account) {
        return "s" + account.userId;
    }

    // ------------------------------------------------------------------ the SIP switch

    /** user, password: registers the engine of a SIP account handed out with a call. */
    private Reply sipRegister(Req r) {
        String user = String.valueOf(r.param("user"));
        Account account = user.startsWith("s") ? mStore.find("sip_pw", r.param("password")) : null;
        if (account == null || !sipId(account).equals(user)) {
            return text("FAIL");
        }
        mEngines.putIfAbsent(user, new LinkedBlockingQueue<String>());
        return text("OK");
    }

    /** user: the engine's next events, waiting for one a while; 410 once it is no longer registered. */
    private Reply sipEvents(Req r) throws InterruptedException {
        LinkedBlockingQueue<String> events = mEngines.get(String.valueOf(r.param("user")));
        if (events == null) {
            return new Reply(410, "text/plain", new byte[0]);
        }
        String first = events.poll(DrawPart.PING_INTERVAL, TimeUnit.MILLISECONDS);
        StringBuilder out = new StringBuilder(first == null ? "" : first);
        for (String next; (next = events.poll()) != null; ) {
            out.append('\u001e').append(next);
        }
        return text(out.toString());
    }

    /** user, request: one request of the engine, in its own form ("DIAL\nACCOUNT: 1\nTO: s1002\n\n"). */
    private Reply sipRequest(Req r) throws InterruptedException {
        String user = String.valueOf(r.param("user"));
        Map<String, String> request = new LinkedHashMap<>();
        String[] lines = String.valueOf(r.param("request")).trim().split("\n");
        for (int i = 1; i < lines.length; i++) {
            String[] keyValue = lines[i].split(":", 2);
            request.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : "");
        }
        switch (lines[0]) {
            case "UNREGISTER":
                hangupAll(user);
                mEngines.remove(user);
                break;
            case "DIAL":
                dial(user, request.get("TO"));
                break;
            case "ANSWER":
                answer(user, number(request.get("CALL")));
                break;
            case "HANGUP":
                hangup(user, (int) number(request.get("CALL")));
                break;
            default:
                send(user, "200\nREQUEST: " + lines[0] + (request.containsKey("CALL") ? "\nCALL: " + request.get("CALL") : ""));
                break;
        }
        return text("OK");
    }

    /** The callee rings (INCOMING), the caller hears 180; 404 when no engine answers, 486 when busy. */
    private void dial(String caller, String to) throws InterruptedException {
        Line line = new Line();
        line.caller = caller;
        line.callee = to;
        line.callerCall = mIds.getAndIncrement();
        send(caller, "100\nREQUEST: DIAL\nCALL: " + line.callerCall);
        if (to != null && to.startsWith("room")) {
            // A draw room's call is a conference that takes every member at once.
            line.answered = true;
            mLines.add(line);
            send(caller, "200\nREQUEST: DIAL\nCALL: " + line.callerCall);
            return;
        }
        long until = System.currentTimeMillis() + DIAL_WAIT;
        while (to == null || !mEngines.containsKey(to)) {
            if (System.currentTimeMillis() > until) {
                send(caller, "404\nREQUEST: DIAL\nCALL: " + line.callerCall);
                return;
            }
            Thread.sleep(200);
        }
        for (Line other : new ArrayList<>(mLines)) {
            if (to.equals(other.caller) || to.equals(other.callee)) {
                send(caller, "486\nREQUEST: DIAL\nCALL: " + line.callerCall);
                return;
            }
        }
        line.calleeCall = mIds.getAndIncrement();
        mLines.add(line);
        send(to, "INCOMING\nCALL: " + line.calleeCall + "\nCALLERID: " + caller);
        send(caller, "180\nREQUEST: DIAL\nCALL: " + line.callerCall);
    }

    /** An answered line is up on both engines: each gets the 200 of a DIAL, the engine's "line up". */
    private void answer(String callee, long call) {
        for (Line line : new ArrayList<>(mLines)) {
            if (callee.equals(line.callee) && line.calleeCall == call && !line.answered) {
                line.answered = true;
                send(callee, "200\nREQUEST: DIAL\nCALL: " + call);
                send(line.caller, "200\nREQUEST: DIAL\nCALL: " + line.callerCall);
                return;
            }
        }
        send(callee, "400\nREQUEST: ANSWER\nCALL: " + call);
    }

    /** Ends the line of call on both engines; 400 when the engine has no such call. */
    private void hangup(String user, int call) {
        for (Line line : new ArrayList<>(mLines)) {
            if ((user.equals(line.caller) && line.callerCall == call) || (user.equals(line.callee) && line.calleeCall == call)) {
                end(line);
                return;
            }
        }
        send(user, "400\nREQUEST: HANGUP\nCALL: " + call);
    }

    private void hangupAll(String user) {
        for (Line line : new ArrayList<>(mLines)) {
            if (user.equals(line.caller) || user.equals(line.callee)) {
                end(line);
            }
        }
    }

    private void end(Line line) {
        mLines.remove(line);
        send(line.caller, "HANGUP\nCALL: " + line.callerCall);
        if (line.callee != null && line.calleeCall > 0) {
            send(line.callee, "HANGUP\nCALL: " + line.calleeCall);
        }
    }

    private void send(String user, String event) {
        LinkedBlockingQueue<String> events = user == null ? null : mEngines.get(user);
        if (events != null) {
            events.add(event);
        }
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A token API answer: the body with its http_status, which the app reads. */
    private static Reply json(int status, Map<String, Object> body) {
        body.put("http_status", status);
        return Reply.json(status, body);
    }
}
