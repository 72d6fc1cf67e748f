// Stand-in for the app's backend, which cannot be had here: the main screen's and the messaging
// engine's endpoints (roster, phone-book sync, news, start-up pages) and the pushes of messages
// to accounts that have no chat session.
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /api/001/contact.php (mode=roster action=list|set|admin, listing GroupPart's groups too;
 * mode=concern), /api/001/sync.php, /service/v1/news (POST: unread count since "last"; GET: the
 * news page), /service/v1/news/popup, /inapp/start.php, and /stub/news, /stub/send and /stub/push
 * to seed news, relay a user's chat message and send a push (an operator's notice). A message the
 * relay hands to an account without an MQTT session becomes a push to the device token that
 * account registered (update.php data[regid]), but for a system message (a read receipt); pushes
 * go to Store.outbox as {to: token, push: data}, where a device picks them up.
 */
final class MessagingPart implements StubServer.Part {

    static final String DOMAIN = "@messaging.example";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** One roster entry: its groups (":all", ":fav", ...), the name given to it, its times. */
    private static final class Entry {
        final Set<String> groups = new LinkedHashSet<>();
        volatile String editNick;
        final long created = System.currentTimeMillis();
        volatile long updated = created;
    }

    private Store mStore;
    /** Username -> user (without domain) -> entry. */
    private final Map<String, Map<String, Entry>> mRosters = new ConcurrentHashMap<>();
    /** The news, oldest first: {time millis, title, body}. */
    private final List<Object[]> mNews = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void register(Http http) {
        mStore = http.store;
        http.broker.offline = this::push;
        http.on("/api/001/contact.php", this::contact);
        http.on("/api/001/sync.php", this::sync);
        http.on("/service/v1/news", this::news);
        http.on("/service/v1/news/popup", r -> html(latestNews()));
        http.on("/inapp/start.php", r -> html("<h3>Welcome</h3><p>Chat with your team, share your games.</p>"));
        http.on("/stub/news", r -> {
            mNews.add(new Object[]{System.currentTimeMillis(), r.param("title"), r.param("body")});
            return Reply.ok("count", mNews.size());
        });
        http.on("/stub/send", r -> {
            Account from = user(r.param("from"));
            Account to = user(r.param("to"));
            if (from == null || to == null) {
                return Reply.error("user/username/not_found");
            }
            String fromJid = from.username + DOMAIN;
            // "extra" (optional): the message's extra JSON, e.g. a picture's or video's thumbnail
            // to a team chat name (<username>.<teamId>) as it is, so it arrives from the sender's one
            String toName = mStore.account(r.param("to")) != null ? Broker.user(r.param("to")) : to.username;
            http.broker.relay(from.username, toName + DOMAIN, fromJid,
                    map("mtype", "message", "type", "chat", "body", r.param("body"),
                            "properties", map("uuid", Store.random(8), "extra", r.param("extra"))));
            return Reply.ok();
        });
        http.on("/stub/push", r -> {
            Account to = mStore.account(r.param("username"));
            if (to == null) {
                return Reply.error("user/username/not_found");
            }
            Map<String, String> data = new LinkedHashMap<>();
            for (String name : r.params.keySet()) {
                if (!"username".equals(name)) {
                    data.put(name, r.param(name));
                }
            }
            return send(to, data) ? Reply.ok() : Reply.error("user/regid/empty");
        });
    }

    /** The account of a username or a login e-mail, or null. */
    private Account user(String name) {
        Account account = mStore.account(name);
        return account != null ? account : mStore.find("login_email", name);
    }

    private Map<String, Entry> roster(String username) {
        return mRosters.computeIfAbsent(username, k -> new ConcurrentHashMap<>());
    }

    private Reply contact(Req r) {
        Account me = r.account();
        if (me == null) {
            return Reply.error("user/auth/invalid");
        }
        if ("concern".equals(r.param("mode"))) {
            return concern(me);
        }
        String action = String.valueOf(r.param("action"));
        if ("list".equals(action)) {
            List<Map<String, Object>> list = new ArrayList<>();
            // the members of the caller's teams are its contacts under their chat names there,
            // but for those its block or hidden list (update.php) holds as "active"
            Map<String, Entry> entries = new LinkedHashMap<>(roster(me.username));
            for (String mate : TeamPart.mates(mStore, me.username)) {
                if (!entries.containsKey(mate) && !"active".equals(me.block.get(mate))
                        && !"active".equals(me.hidden.get(mate))) {
                    entries.put(mate, new Entry());
                    entries.get(mate).groups.add(":all");
                }
            }
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                Account who = mStore.account(e.getKey());
                Entry entry = e.getValue();
                list.add(map("jid", e.getKey() + DOMAIN, "nickname", who == null ? null : who.get("nickname"),
                        "edit_nick", me.nicknames.getOrDefault(e.getKey(), entry.editNick), "introduction", who == null ? null : who.get("introduction"),
                        "groups", new ArrayList<>(entry.groups), "updatetime", entry.updated,
                        "creationdate", entry.created));
            }
            list.addAll(GroupPart.rosterOf(mStore, me.username, roster(me.username).keySet()));
            return Reply.ok("list", list);
        }
        if (!"set".equals(action) && !"admin".equals(action)) {
            return Reply.error("system/action/invalid");
        }
        String user = r.param("user");
        if (user == null || user.isEmpty()) {
            return Reply.error("contact/user/empty");
        }
        user = Broker.user(user);
        if (user.equals(me.username)) {
            return Reply.error("contact/user/invalid");
        }
        List<String> groups = new ArrayList<>();
        for (String group : String.valueOf(r.param("groups")).split(",")) {
            if (!group.trim().isEmpty() && !"null".equals(group.trim())) {
                groups.add(group.trim());
            }
        }
        if (groups.isEmpty()) {
            roster(me.username).remove(user);
            return Reply.ok();
        }
        Entry entry = roster(me.username).computeIfAbsent(user, k -> new Entry());
        synchronized (entry.groups) {
            entry.groups.clear();
            entry.groups.addAll(groups);
        }
        if (r.param("nickname") != null) {
            entry.editNick = r.param("nickname");
            me.nicknames.put(user, entry.editNick);
        }
        entry.updated = System.currentTimeMillis();
        return Reply.ok();
    }

    /** Who added the caller or chatted with it and is no contact of it (friend_request: added it). */
    private Reply concern(Account me) {
        Map<String, Entry> mine = roster(me.username);
        Map<String, Boolean> people = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Entry>> other : mRosters.entrySet()) {
            Entry entry = other.getValue().get(me.username);
            if (entry != null && entry.groups.contains(":all")) {
                people.put(other.getKey(), true);
            }
        }
        for (String peer : me.peers) {
            people.putIfAbsent(peer, false);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Boolean> person : people.entrySet()) {
            Account who = mStore.account(person.getKey());
            if (who != null && !mine.containsKey(who.username)) {
                list.add(map("username", who.username + DOMAIN, "nickname", who.get("nickname"),
                        "friend_request", person.getValue()));
            }
        }
        return Reply.ok("list", list);
    }

    /** The accounts whose phone number is among contacts[] (digits compared). */
    private Reply sync(Req r) {
        Account me = r.account();
        if (me == null) {
            return Reply.error("user/auth/invalid");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (String number : r.params("contacts[]")) {
            String digits = number.replaceAll("[^0-9]", "");
            if (digits.isEmpty()) {
                continue;
            }
            for (Account account : mStore.accounts.values()) {
                String own = account.get("number");
                if (account != me && own != null && digits.equals(own.replaceAll("[^0-9]", ""))) {
                    list.add(map("u", account.username + DOMAIN, "c", account.get("country"), "n", number));
                }
            }
        }
        long now = System.currentTimeMillis();
        return Reply.ok("list", list, "syncdatetime", now, "nextsyncdatetime", now + DAY_MILLIS);
    }

    /** POST: {status, unread} since "last" (millis); GET: the news page. */
    private Reply news(Req r) {
        if (!"POST".equals(r.method)) {
            StringBuilder page = new StringBuilder("<h3>News</h3>");
            synchronized (mNews) {
                for (int i = mNews.size() - 1; i >= 0; i--) {
                    page.append("<h4>").append(mNews.get(i)[1]).append("</h4><p>").append(mNews.get(i)[2]).append("</p>");
                }
            }
            return html(page.toString());
        }
        long last;
        try {
            last = Long.parseLong(String.valueOf(r.param("last")));
        } catch (NumberFormatException e) {
            last = 0;
        }
        int unread = 0;
        synchronized (mNews) {
            for (Object[] item : mNews) {
                if ((Long) item[0] > last) {
                    unread++;
                }
            }
        }
        return Reply.ok("unread", unread);
    }

    private String latestNews() {
        synchronized (mNews) {
            if (mNews.isEmpty()) {
                return "<p>No news.</p>";
            }
            Object[] item = mNews.get(mNews.size() - 1);
            return "<h4>" + item[1] + "</h4><p>" + item[2] + "</p>";
        }
    }

    private static Reply html(String body) {
        return Reply.bytes("text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The push of a relayed message, with the keys the app's messaging service reads. */
    @SuppressWarnings("unchecked")
    private void push(Account to, Map<String, Object> message) {
        Map<String, Object> properties = message.get("properties") instanceof Map
                ? (Map<String, Object>) message.get("properties") : Collections.<String, Object>emptyMap();
        if (properties.get("system") != null) {
            // a system message (a read receipt, system=reply) is no chat message: the push keys cannot tell it
            return;
        }
        String from = String.valueOf(message.get("from"));
        Account sender = mStore.account(from);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("fromUser", from);
        // a message to a team chat name is pushed as addressed to it
        String addressed = Broker.user(String.valueOf(message.get("to")));
        data.put("toUser", (mStore.account(addressed) == to ? addressed : to.username) + DOMAIN);
        data.put("body", String.valueOf(message.get("body")));
        data.put("fromUserName", sender == null ? null : sender.get("nickname"));
        for (String key : Arrays.asList("uuid", "members", "group", "party", "buniq")) {
            if (properties.get(key) != null) {
                data.put(key, String.valueOf(properties.get(key)));
            }
        }
        send(to, data);
    }

    /** Puts a push for account's device in the outbox; false when it registered no token. */
    private boolean send(Account to, Map<String, String> data) {
        String token = to.get("regid");
        if (token == null || token.isEmpty()) {
            return false;
        }
        data.values().removeIf(value -> value == null);
        mStore.outbox.add(map("to", token, "push", data));
        return true;
    }
}
