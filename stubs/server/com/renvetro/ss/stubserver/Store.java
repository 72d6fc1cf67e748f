// Stand-in for the app's backend, which cannot be had here: the stand-in server's data, kept in
// memory (accounts, access tokens, uploaded files, chat rooms, relayed and undelivered messages, settings).
package com.renvetro.ss.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Everything the stand-in server knows. Parts keep the data of their own endpoints in their own
 * classes; what several parts share (accounts, chat rooms, files, settings) lives here.
 */
final class Store {

    /** One user: the MQTT/API credentials the server hands out, and what the app posted. */
    static final class Account {
        final String username;
        volatile String password;
        final int userId;
        /** Profile and settings by their parameter names (nickname, login_email, id, number, ...). */
        final Map<String, String> p = new ConcurrentHashMap<>();
        /** data[block] and data[hidden] of update.php: user -> status (active, deleted). */
        final Map<String, String> block = new ConcurrentHashMap<>();
        final Map<String, String> hidden = new ConcurrentHashMap<>();
        /** Users this one has chatted with; they get its vCard updates. */
        final Set<String> peers = ConcurrentHashMap.newKeySet();
        /** The names this user gave contacts (roster.php): username -> nickname. */
        final Map<String, String> nicknames = new ConcurrentHashMap<>();
        volatile boolean locked;

        Account(String username, String password, int userId) {
            this.username = username;
            this.password = password;
            this.userId = userId;
        }

        String get(String key) {
            return p.get(key);
        }

        /** Stores value under key unless it is null. */
        void set(String key, String value) {
            if (value != null) {
                p.put(key, value);
            }
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final AtomicInteger mUserIds = new AtomicInteger(1000);

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Access token -> {username, expiry millis}; refresh token -> username. */
    private final Map<String, Object[]> mAccessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<>();
    /** Server settings the app reads (version check, token lifetime); /stub/config changes them. */
    final Map<String, String> config = new ConcurrentHashMap<>();
    /** What the server "sent" by SMS or mail: {to, text, link}. */
    final List<Map<String, Object>> outbox = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Chat rooms (group.x, party.y) -> member usernames; the relay delivers to each member. */
    final Map<String, Set<String>> rooms = new ConcurrentHashMap<>();
    /** Groups' pending invitations (group.x -> usernames), kept by group.php beside rooms. */
    final Map<String, Set<String>> invites = new ConcurrentHashMap<>();
    /** vCards of subjects that are no account (groups): fields as vcard.php answers them. */
    final Map<String, Map<String, Object>> cards = new ConcurrentHashMap<>();
    /** Teams by team_id (TeamPart), with their members and applications. */
    final Map<String, TeamPart.Team> teams = new ConcurrentHashMap<>();
    /** Uploaded files: fid -> {file name, content type, bytes}. */
    final Map<String, Object[]> files = new ConcurrentHashMap<>();
    /** Items bought with coins: username -> "usetype:object_id" (1 stamp pack, 2 theme, 3 call time). */
    final Map<String, Set<String>> purchases = new ConcurrentHashMap<>();
    /** Coins spent (items/buy): username -> {id, date (UTC), amount, name}, oldest first. */
    final Map<String, List<Map<String, Object>>> coinUses = new ConcurrentHashMap<>();
    /** Every chat message the relay passed on, oldest first (the premium backup reads them). */
    final List<Map<String, Object>> relayed = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Messages not yet acknowledged: username -> mid -> message. */
    private final Map<String, Map<String, Map<String, Object>>> mPending = new ConcurrentHashMap<>();

    Store() {
        config.put("vname", "1.0");
        config.put("vcode", "1");
        config.put("force_version", "");
        config.put("popup", "0");
        config.put("anyone_chat_call", "false");
        config.put("expires_in", "3600");
        // the official account that the app builds into each contact list and party (CoreService)
        Account official = new Account("public.official", random(12), 0);
        official.set("nickname", "Teamnote");
        accounts.put(official.username, official);
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** A new account with a fresh username and password. */
    Account create() {
        Account account = new Account("user." + random(6), random(12), mUserIds.incrementAndGet());
        accounts.put(account.username, account);
        return account;
    }

    /**
     * The account of username (a jid's domain is ignored), or null. A team member's chat name,
     * "<username>.<teamId>", is that member's account.
     */
    Account account(String username) {
        if (username == null) {
            return null;
        }
        int at = username.indexOf('@');
        String user = at < 0 ? username : username.substring(0, at);
        int dot = user.lastIndexOf('.');
        TeamPart.Team team = dot < 0 ? null : teams.get(user.substring(dot + 1));
        if (team != null && !accounts.containsKey(user)) {
            synchronized (teams) {
                user = team.member(user.substring(0, dot)) != null ? user.substring(0, dot) : user;
            }
        }
        return accounts.get(user);
    }

    /**
     * The name sender goes by towards addressed: its chat name in addressed's team when addressed
     * is a teammate's chat name ("<username>.<teamId>") and sender is in that team, else sender.
     */
    String chatNameOf(String sender, String addressed) {
        Account account = account(addressed);
        if (account == null || account.username.equals(addressed)) {
            return sender;
        }
        String name = sender + addressed.substring(addressed.lastIndexOf('.'));
        return account(name) != null ? name : sender;
    }

    /** The account whose credentials these are, or null. */
    Account login(String username, String password) {
        Account account = account(username);
        return account != null && account.password.equals(password) ? account : null;
    }

    /** The first account whose profile field key holds value, or null. */
    Account find(String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (value.equals(account.get(key))) {
                return account;
            }
        }
        return null;
    }

    /** A new access and refresh token for account. */
    String[] issueToken(Account account) {
        String access = random(16);
        String refresh = random(16);
        long expiry = System.currentTimeMillis() + Long.parseLong(config.get("expires_in")) * 1000;
        mAccessTokens.put(access, new Object[]{account.username, expiry});
        mRefreshTokens.put(refresh, account.username);
        return new String[]{access, refresh};
    }

    /** The account of an unexpired access token, or null. */
    Account byToken(String access) {
        Object[] token = mAccessTokens.get(access);
        if (token == null || (Long) token[1] < System.currentTimeMillis()) {
            return null;
        }
        return account((String) token[0]);
    }

    /** The account of a refresh token, which is used up, or null. */
    Account byRefreshToken(String refresh) {
        return refresh == null ? null : account(mRefreshTokens.remove(refresh));
    }

    /** Stores an upload and returns its fid. */
    String putFile(String name, String type, byte[] bytes) {
        String fid = random(10);
        files.put(fid, new Object[]{name, type, bytes});
        return fid;
    }

    /** The messages still to be acknowledged by username, oldest first. */
    Map<String, Map<String, Object>> pending(String username) {
        return mPending.computeIfAbsent(username, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }
}
