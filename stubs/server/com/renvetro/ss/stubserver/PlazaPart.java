// Stand-in for the app's backend, which cannot be had here: the friend plaza (profiles, finding
// users, and its board of threads and replies).
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /service/v1/friend_circle/*: regist (the caller's plaza profile: nickname, sex, age, message,
 * country, prefectures, area, feeling[n], select_category[n], photo, public and notice flags),
 * setting (the flags), reset (drops the profile), category (the catalog, with the caller's
 * choices and how many chose each), search (public profiles by category_id, nickname, country,
 * prefectures, area, age_from, age_to, sex, last_access_time minutes), new_users, contact (plaza
 * users the caller chatted with), friend_block (toggles), friend_delete, send_confirm (whether
 * the caller may send to a plaza user).
 * /service/v1/friend_circle_board/*: list (new, category_id, favorite or a search by keyword and
 * place), categories (with their thread counts), create, comments (after cid), post, delete (bid a
 * thread, cid a reply), favorite_regist, favorite_delete; error_reason 1 no profile, 2 no such
 * thread, 3 no such reply or the thread is full. Photos are served at friend_circle/photo/{id}.
 */
final class PlazaPart implements StubServer.Part {

    /** The plaza's categories (the server's catalog): id -> name. */
    private static final String[] CATEGORIES = {"Baseball", "Soccer", "Basketball", "Volleyball", "Running", "Tennis"};
    static final int MAX_COMMENTS = 999;

    private Store mStore;
    private final AtomicLong mIds = new AtomicLong(100);
    /** Plaza profiles by username, each a FriendPlazaUser's fields; photos by profile id. */
    private final Map<String, Map<String, Object>> mProfiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mPhotos = new ConcurrentHashMap<>();
    /** Per username: the profile ids it blocked, and the ones it deleted from its contacts. */
    private final Map<String, Set<Long>> mBlocked = new ConcurrentHashMap<>();
    private final Map<String, Set<Long>> mDeleted = new ConcurrentHashMap<>();
    /** Board threads, newest last: id, title, place, category_id, author, created/updated, comments, favorites. */
    private final List<Map<String, Object>> mThreads = new CopyOnWriteArrayList<>();

    @Override
    public void register(Http http) {
        mStore = http.store;
        http.on("/service/v1/friend_circle/regist", this::regist);
        http.on("/service/v1/friend_circle/setting", this::setting);
        http.on("/service/v1/friend_circle/reset", r -> {
            Map<String, Object> profile = mProfiles.remove(r.tokenAccount().username);
            return profile == null ? Reply.json(404, map("code", 4041)) : Reply.json(200, map("code", 2000));
        });
        http.on("/service/v1/friend_circle/category", r -> categories(r, false));
        http.on("/service/v1/friend_circle_board/categories", r -> categories(r, true));
        http.on("/service/v1/friend_circle/search", this::search);
        http.on("/service/v1/friend_circle/new_users", this::search);
        http.on("/service/v1/friend_circle/contact", this::contact);
        http.on("/service/v1/friend_circle/friend_block", r -> mark(r, mBlocked, "block_id", true));
        http.on("/service/v1/friend_circle/friend_delete", r -> mark(r, mDeleted, "delete_id", false));
        http.on("/service/v1/friend_circle/send_confirm", this::sendConfirm);
        http.on("/friend_circle/photo/{id}", r -> {
            byte[] photo = mPhotos.get(r.var("id"));
            return photo == null ? Reply.json(404, map("code", 4041)) : Reply.bytes("image/png", photo);
        });
        http.on("/service/v1/friend_circle_board/list", this::list);
        http.on("/service/v1/friend_circle_board/create", this::create);
        http.on("/service/v1/friend_circle_board/comments", this::comments);
        http.on("/service/v1/friend_circle_board/post", this::post);
        http.on("/service/v1/friend_circle_board/delete", this::delete);
        http.on("/service/v1/friend_circle_board/favorite_regist", r -> favorite(r, true));
        http.on("/service/v1/friend_circle_board/favorite_delete", r -> favorite(r, false));
    }

    private Reply regist(Req r) {
        Account account = r.tokenAccount();
        Map<String, Object> profile = mProfiles.get(account.username);
        if (profile == null && (empty(r.param("nickname")) || empty(r.param("age")))) {
            return Reply.json(400, map("code", 4000));
        }
        if (profile == null) {
            profile = new ConcurrentHashMap<>(map("id", mIds.incrementAndGet(), "username", account.username,
                    "is_public", "1", "notice_sound", "1", "notice_vibration", "1", "is_premium", 0,
                    "select_category", new ArrayList<Integer>(), "feeling", new ArrayList<Integer>(),
                    "created", System.currentTimeMillis(), "access", System.currentTimeMillis()));
        }
        for (String field : new String[]{"nickname", "sex", "message", "country"}) {
            if (r.param(field) != null) {
                profile.put(field, r.param(field));
            }
        }
        for (String field : new String[]{"age", "prefectures", "area"}) {
            if (r.param(field) != null && !r.param(field).isEmpty()) {
                profile.put(field, Integer.parseInt(r.param(field)));
            }
        }
        if (indexed(r, "feeling") != null) {
            profile.put("feeling", indexed(r, "feeling"));
        }
        if (indexed(r, "select_category") != null) {
            profile.put("select_category", indexed(r, "select_category"));
        }
        if (!empty(r.param("photo[binval]"))) {
            mPhotos.put(String.valueOf(profile.get("id")), Base64.getMimeDecoder().decode(r.param("photo[binval]")));
            profile.put("photo", "friend_circle/photo/" + profile.get("id"));
        }
        flags(r, profile);
        mProfiles.put(account.username, profile);
        return Reply.json(200, map("id", profile.get("id")));
    }

    private Reply setting(Req r) {
        Map<String, Object> profile = mProfiles.get(r.tokenAccount().username);
        if (profile == null) {
            return Reply.json(404, map("code", 4041));
        }
        flags(r, profile);
        return Reply.json(200, map("code", 2000));
    }

    /** public, notice_sound, notice_vibration ("true"/"false") become the profile's "1"/"0". */
    private static void flags(Req r, Map<String, Object> profile) {
        for (String flag : new String[]{"public", "notice_sound", "notice_vibration"}) {
            if (r.param(flag) != null) {
                profile.put("public".equals(flag) ? "is_public" : flag, "true".equals(r.param(flag)) ? "1" : "0");
            }
        }
    }

    /** name[0], name[1], ... as a list of ints, or null when none was sent. */
    private static List<Integer> indexed(Req r, String name) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; r.param(name + "[" + i + "]") != null; i++) {
            values.add(Integer.parseInt(r.param(name + "[" + i + "]")));
        }
        return values.isEmpty() ? null : values;
    }

    private Reply categories(Req r, boolean board) {
        Map<String, Object> mine = touch(r.tokenAccount());
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id = 1; id <= CATEGORIES.length; id++) {
            int registered = 0;
            if (board) {
                for (Map<String, Object> thread : mThreads) {
                    registered += thread.get("category_id").equals(id) ? 1 : 0;
                }
            } else {
                for (Map<String, Object> profile : mProfiles.values()) {
                    registered += ((List<?>) profile.get("select_category")).contains(id) ? 1 : 0;
                }
            }
            boolean my = mine != null && ((List<?>) mine.get("select_category")).contains(id);
            list.add(map("category_id", id, "category_name", CATEGORIES[id - 1], "my_category", my ? 1 : 0,
                    "registered", registered));
        }
        return Reply.json(200, map("status", "ok", "categories", list));
    }

    /** search and new_users: the public profiles but the caller's, newest first, filtered as asked. */
    private Reply search(Req r) {
        Account account = r.tokenAccount();
        touch(account);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : mProfiles.values()) {
            if (p.get("username").equals(account.username) || !"1".equals(p.get("is_public"))
                    || !matches(r, p)) {
                continue;
            }
            found.add(p);
        }
        found.sort(Comparator.comparing(p -> -(Long) p.get("created")));
        List<Map<String, Object>> users = new ArrayList<>();
        for (Map<String, Object> p : found) {
            users.add(user(p, account.username));
        }
        return Reply.json(200, map("status", "ok", "users", users));
    }

    private static boolean matches(Req r, Map<String, Object> p) {
        String nickname = r.param("nickname");
        if (!empty(nickname) && !String.valueOf(p.get("nickname")).contains(nickname)) {
            return false;
        }
        if (r.param("category_id") != null
                && !((List<?>) p.get("select_category")).contains(Integer.parseInt(r.param("category_id")))) {
            return false;
        }
        for (String field : new String[]{"country", "prefectures", "area", "sex"}) {
            if (r.param(field) != null && !r.param(field).equals(String.valueOf(p.get(field)))) {
                return false;
            }
        }
        int age = p.get("age") == null ? 0 : (Integer) p.get("age");
        if (r.param("age_from") != null && age < Integer.parseInt(r.param("age_from"))
                || r.param("age_to") != null && age > Integer.parseInt(r.param("age_to"))) {
            return false;
        }
        return r.param("last_access_time") == null || System.currentTimeMillis() - (Long) p.get("access")
                <= Long.parseLong(r.param("last_access_time")) * 60 * 1000;
    }

    /** The plaza users the caller chatted with (its peers that have a profile), but those it deleted. */
    private Reply contact(Req r) {
        Account account = r.tokenAccount();
        touch(account);
        List<Map<String, Object>> users = new ArrayList<>();
        for (String peer : account.peers) {
            Map<String, Object> p = mProfiles.get(peer);
            if (p != null && !mDeleted.getOrDefault(account.username, Set.of()).contains(p.get("id"))) {
                users.add(user(p, account.username));
            }
        }
        return Reply.json(200, map("status", "ok", "users", users));
    }

    /** friend_block toggles block_id in the caller's blocked set; friend_delete adds delete_id. */
    private Reply mark(Req r, Map<String, Set<Long>> sets, String param, boolean toggle) {
        Account account = r.tokenAccount();
        if (mProfiles.get(account.username) == null) {
            return Reply.json(404, map("code", 4041));
        }
        long id = Long.parseLong(String.valueOf(r.param(param)));
        Set<Long> set = sets.computeIfAbsent(account.username, k -> ConcurrentHashMap.newKeySet());
        if (!set.add(id) && toggle) {
            set.remove(id);
        }
        return Reply.json(200, map("code", 2000));
    }

    /**
     * Whether the caller may send to the plaza user id: code 2000 yes, 2001 that user's profile is
     * gone or not public, 2002 that user deleted the caller from its contacts, 2003 blocked it.
     */
    private Reply sendConfirm(Req r) {
        Map<String, Object> me = touch(r.tokenAccount());
        Map<String, Object> to = null;
        for (Map<String, Object> p : mProfiles.values()) {
            to = String.valueOf(p.get("id")).equals(r.param("id")) ? p : to;
        }
        Object myId = me == null ? 0L : me.get("id");
        int code = to == null || !"1".equals(to.get("is_public")) ? 2001
                : mDeleted.getOrDefault(to.get("username"), Set.of()).contains(myId) ? 2002
                : mBlocked.getOrDefault(to.get("username"), Set.of()).contains(myId) ? 2003 : 2000;
        return Reply.json(200, map("code", code));
    }

    /** The profile as a FriendPlazaUser, seen by viewer. */
    private Map<String, Object> user(Map<String, Object> p, String viewer) {
        Map<String, Object> user = new LinkedHashMap<>(p);
        user.remove("created");
        user.remove("access");
        List<String> names = new ArrayList<>();
        for (Object id : (List<?>) p.get("select_category")) {
            names.add(CATEGORIES[(Integer) id - 1]);
        }
        user.put("categories", names);
        user.put("select_category", String.valueOf(p.get("select_category")));
        user.put("last_access_time", time((Long) p.get("access")));
        user.put("is_block", mBlocked.getOrDefault(viewer, Set.of()).contains(p.get("id")) ? 1 : 0);
        return user;
    }

    /** Notes the caller's access; its profile, or null. */
    private Map<String, Object> touch(Account account) {
        Map<String, Object> profile = mProfiles.get(account.username);
        if (profile != null) {
            profile.put("access", System.currentTimeMillis());
        }
        return profile;
    }

    private Reply list(Req r) {
        Account account = r.tokenAccount();
        touch(account);
        List<Map<String, Object>> boards = new ArrayList<>();
        String keyword = r.param("keyword");
        for (Map<String, Object> t : mThreads) {
            boolean match = r.param("favorite") == null || ((Set<?>) t.get("favorites")).contains(account.username);
            match &= r.param("category_id") == null || t.get("category_id").toString().equals(r.param("category_id"));
            for (String field : new String[]{"country", "prefectures", "area"}) {
                match &= r.param(field) == null || r.param(field).equals(String.valueOf(t.get(field)));
            }
            if (!empty(keyword)) {
                boolean found = String.valueOf(t.get("title")).contains(keyword);
                for (Map<String, Object> c : comments(t)) {
                    found |= !(Boolean) c.get("is_deleted") && String.valueOf(c.get("comment")).contains(keyword);
                }
                match &= found;
            }
            if (match) {
                boards.add(0, thread(t, account.username));
            }
        }
        return Reply.json(200, map("status", "ok", "boards", boards));
    }

    private Map<String, Object> thread(Map<String, Object> t, String viewer) {
        int id = (Integer) t.get("category_id");
        Map<String, Object> author = mProfiles.get(t.get("username"));
        return map("id", t.get("id"), "country", t.get("country"), "prefectures", t.get("prefectures"),
                "area", t.get("area"), "title", t.get("title"), "created_at", t.get("created_at"),
                "updated_at", t.get("updated_at"), "comment_count", comments(t).size(),
                "category", map("category_id", id, "category_name", CATEGORIES[id - 1]),
                "user", author == null ? map("nickname", t.get("nickname"), "is_deleted", true) : user(author, viewer),
                "favorite", ((Set<?>) t.get("favorites")).contains(viewer));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> comments(Map<String, Object> thread) {
        return (List<Map<String, Object>>) thread.get("comments");
    }

    private Reply create(Req r) {
        Account account = r.tokenAccount();
        Map<String, Object> profile = touch(account);
        if (profile == null) {
            return Reply.json(200, map("status", "ng", "error_reason", 1));
        }
        int category = r.param("category_id") == null ? 0 : Integer.parseInt(r.param("category_id"));
        if (empty(r.param("title")) || empty(r.param("comment")) || category < 1 || category > CATEGORIES.length) {
            return Reply.json(400, map("code", 4000));
        }
        String now = time(System.currentTimeMillis());
        Map<String, Object> thread = new ConcurrentHashMap<>(map("id", String.valueOf(mIds.incrementAndGet()),
                "title", r.param("title"), "category_id", category, "username", account.username,
                "nickname", profile.get("nickname"), "created_at", now, "updated_at", now,
                "comments", new CopyOnWriteArrayList<Map<String, Object>>(), "favorites", ConcurrentHashMap.newKeySet()));
        for (String field : new String[]{"country", "prefectures", "area"}) {
            if (r.param(field) != null) {
                thread.put(field, r.param(field));
            }
        }
        comments(thread).add(comment(account, r.param("comment"), 1));
        mThreads.add(thread);
        return Reply.json(200, map("status", "ok", "id", thread.get("id"), "error_reason", 0));
    }

    private Map<String, Object> comment(Account account, String text, long number) {
        return new ConcurrentHashMap<>(map("id", String.valueOf(mIds.incrementAndGet()), "comment_number", number,
                "comment", text, "created_at", time(System.currentTimeMillis()), "username", account.username,
                "is_deleted", false));
    }

    private Map<String, Object> find(String id) {
        for (Map<String, Object> t : mThreads) {
            if (t.get("id").equals(id)) {
                return t;
            }
        }
        return null;
    }

    private Reply comments(Req r) {
        Account account = r.tokenAccount();
        touch(account);
        Map<String, Object> t = find(r.param("id"));
        if (t == null) {
            return Reply.json(200, map("status", "ng", "error_reason", 1));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        boolean after = r.param("cid") == null;
        for (Map<String, Object> c : comments(t)) {
            if (after) {
                Map<String, Object> reply = new LinkedHashMap<>(c);
                Map<String, Object> author = mProfiles.get(c.get("username"));
                reply.put("user", author == null ? map("is_deleted", true) : user(author, account.username));
                reply.put("deletable", c.get("username").equals(account.username) && !(Boolean) c.get("is_deleted"));
                reply.remove("username");
                list.add(reply);
            }
            after |= c.get("id").equals(r.param("cid"));
        }
        return Reply.json(200, map("status", "ok", "comments", list,
                "deletable", t.get("username").equals(account.username), "error_reason", 0));
    }

    private Reply post(Req r) {
        Account account = r.tokenAccount();
        if (touch(account) == null) {
            return Reply.json(200, map("status", "ng", "error_reason", 1));
        }
        Map<String, Object> t = find(r.param("id"));
        if (t == null) {
            return Reply.json(200, map("status", "ng", "error_reason", 2));
        }
        if (empty(r.param("comment"))) {
            return Reply.json(400, map("code", 4000));
        }
        List<Map<String, Object>> comments = comments(t);
        synchronized (comments) {
            if (comments.size() >= MAX_COMMENTS) {
                return Reply.json(200, map("status", "ng", "error_reason", 3));
            }
            Map<String, Object> comment = comment(account, r.param("comment"), comments.size() + 1);
            comments.add(comment);
            t.put("updated_at", comment.get("created_at"));
            return Reply.json(200, map("status", "ok", "id", comment.get("id"), "error_reason", 0));
        }
    }

    private Reply delete(Req r) {
        Account account = r.tokenAccount();
        String bid = r.param("bid");
        String cid = r.param("cid");
        if (bid != null) {
            Map<String, Object> t = find(bid);
            if (t == null || !t.get("username").equals(account.username)) {
                return Reply.json(200, map("status", "ng", "result", false, "error_reason", 2));
            }
            mThreads.remove(t);
            return Reply.json(200, map("status", "ok", "result", true, "error_reason", 0));
        }
        for (Map<String, Object> t : mThreads) {
            for (Map<String, Object> c : comments(t)) {
                if (c.get("id").equals(cid) && c.get("username").equals(account.username) && !(Boolean) c.get("is_deleted")) {
                    c.put("is_deleted", true);
                    c.put("comment", "");
                    return Reply.json(200, map("status", "ok", "result", true, "error_reason", 0));
                }
            }
        }
        return Reply.json(200, map("status", "ng", "result", false, "error_reason", 3));
    }

    private Reply favorite(Req r, boolean add) {
        Account account = r.tokenAccount();
        if (touch(account) == null) {
            return Reply.json(200, map("status", "ng", "result", false, "error_reason", 1));
        }
        Map<String, Object> t = find(r.param("id"));
        if (t == null) {
            return Reply.json(200, map("status", "ng", "result", false, "error_reason", 2));
        }
        @SuppressWarnings("unchecked")
        Set<String> favorites = (Set<String>) t.get("favorites");
        if (add) {
            favorites.add(account.username);
        } else {
            favorites.remove(account.username);
        }
        return Reply.json(200, map("status", "ok", "result", true, "error_reason", 0));
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** UTC "yyyy-MM-dd HH:mm:ss", as the app reads the board's times. */
    private static String time(Long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return millis == null ? null : format.format(new Date(millis));
    }
}
