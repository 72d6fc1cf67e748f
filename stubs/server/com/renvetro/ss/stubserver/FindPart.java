// Stand-in for the app's backend, which cannot be had here: finding people (by ID, by swiping side
// by side, on the map), greetings, official accounts and the report page.
package com.renvetro.ss.stubserver;

import com.google.gson.Gson;
import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /api/001/id_search.php: the account whose ID is keyword (unless it turned ID search off).
 * /api/001/swipe.php: entry/query put the caller's place; query lists who else entered within
 * SWIPE_METERS in the last SWIPE_MILLIS, as stranger, requested (the caller permitted them),
 * permitted (both did: told once to each) or friend; permit and cancel.
 * /service/v1/locations (GET/POST/PUT/DELETE the caller's check-in), locations/friends (the
 * searchable ones within radius meters), gps_statuses (GET/PUT the four flags), friends/apply
 * (POST sendTo + message: a near_friend_request chat to that user, once; GET: whom the caller
 * greeted). /service/v1/official_accounts/list and official_accounts?id: the official accounts,
 * which /stub/official seeds (name, caption, description, is_display_user_num; each one an
 * account public.x). /inapp/draw_violation/report.php: the report form, and a POST of it is kept.
 */
final class FindPart implements StubServer.Part {

    static final double SWIPE_METERS = 1000;
    static final long SWIPE_MILLIS = 10 * 60 * 1000;

    private Store mStore;
    private Broker mBroker;
    /** Swipe entries: username -> {lat, lng, entered millis}. */
    private final Map<String, double[]> mSwipes = new ConcurrentHashMap<>();
    /** Swipe permits: username -> whom it permitted; and the pairs not yet told they match. */
    private final Map<String, Set<String>> mPermits = new ConcurrentHashMap<>();
    private final Set<String> mUntold = ConcurrentHashMap.newKeySet();
    /** Check-ins: username -> {lat, lng}; GPS flags: username -> the four flags. */
    private final Map<String, double[]> mLocations = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> mGps = new ConcurrentHashMap<>();
    /** Greetings sent: username -> whom it greeted. */
    private final Map<String, Set<String>> mApplied = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> mOfficials = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> mReports = new CopyOnWriteArrayList<>();

    private static final String[] GPS_FLAGS = {"is_auto_check_in", "is_searchable_gps",
            "is_approval_display", "is_approval_invitation"};

    @Override
    public void register(Http http) {
        mStore = http.store;
        mBroker = http.broker;
        http.on("/api/001/id_search.php", this::idSearch);
        http.on("/api/001/swipe.php", this::swipe);
        http.on("/service/v1/locations", this::locations);
        http.on("/service/v1/locations/friends", this::friends);
        http.on("/service/v1/gps_statuses", this::gps);
        http.on("/service/v1/friends/apply", this::apply);
        http.on("/service/v1/official_accounts/list", r -> {
            r.tokenAccount();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> official : mOfficials) {
                if (Boolean.TRUE.equals(official.get("is_display"))) {
                    list.add(official(official));
                }
            }
            return list.isEmpty() ? Reply.json(404, map("code", 4041)) : Reply.json(200, map("official_accounts", list));
        });
        http.on("/service/v1/official_accounts", r -> {
            r.tokenAccount();
            for (Map<String, Object> official : mOfficials) {
                if (String.valueOf(official.get("id")).equals(r.param("id"))) {
                    return Reply.json(200, official(official));
                }
            }
            return Reply.json(404, map("code", 4041));
        });
        http.on("/stub/official", this::seedOfficial);
        http.on("/inapp/draw_violation/report.php", this::report);
    }

    private Reply idSearch(Req r) {
        Account found = mStore.find("id", r.param("keyword"));
        if (found == null || "0".equals(found.get("is_id_search"))) {
            return Reply.error("user/search/not_found");
        }
        return Reply.ok("username", found.username + GroupPart.DOMAIN);
    }

    private Reply swipe(Req r) {
        Account account = r.account();
        if (account == null) {
            return Reply.error("user/auth/invalid");
        }
        String me = account.username;
        String mode = String.valueOf(r.param("mode"));
        switch (mode) {
            case "entry":
            case "query":
                double[] entry = mSwipes.get(me);
                if (r.param("lat") != null) {
                    entry = new double[]{Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("lng")),
                            "entry".equals(mode) || entry == null ? System.currentTimeMillis() : entry[2]};
                    mSwipes.put(me, entry);
                }
                if (entry == null) {
                    return Reply.error("swipe/lat/empty");
                }
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map.Entry<String, double[]> other : mSwipes.entrySet()) {
                    double[] there = other.getValue();
                    String user = other.getKey();
                    if (!user.equals(me) && System.currentTimeMillis() - there[2] < SWIPE_MILLIS
                            && meters(entry[0], entry[1], there[0], there[1]) <= SWIPE_METERS) {
                        Account a = mStore.account(user);
                        list.add(map("username", user, "nickname", a == null ? null : a.get("nickname"),
                                "status", swipeStatus(me, user)));
                    }
                }
                return Reply.ok("mode", mode, "list", list);
            case "permit":
                String permittee = Broker.user(String.valueOf(r.param("permittee")));
                if (mStore.account(permittee) == null) {
                    return Reply.error("swipe/permittee/not_found");
                }
                mPermits.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(permittee);
                if (permits(permittee, me)) {
                    mUntold.add(me + " " + permittee);
                    mUntold.add(permittee + " " + me);
                }
                return Reply.ok("mode", mode);
            case "cancel":
                mSwipes.remove(me);
                return Reply.ok("mode", mode);
            default:
                return Reply.error("system/mode/invalid");
        }
    }

    private String swipeStatus(String me, String user) {
        if (permits(me, user) && permits(user, me)) {
            return mUntold.remove(me + " " + user) ? "permitted" : "friend";
        }
        return permits(me, user) ? "requested" : "stranger";
    }

    private boolean permits(String from, String to) {
        return mPermits.getOrDefault(from, Collections.<String>emptySet()).contains(to);
    }

    private Reply locations(Req r) {
        Account account = r.tokenAccount();
        double[] here = mLocations.get(account.username);
        switch (r.method) {
            case "GET":
            case "DELETE":
            case "PUT":
                if (here == null) {
                    return Reply.json(404, map("code", 4041));
                }
                if ("DELETE".equals(r.method)) {
                    mLocations.remove(account.username);
                    return Reply.json(200, map("code", 2000));
                }
                // fall through: PUT moves the check-in as POST makes it
            case "POST":
                if (!"GET".equals(r.method)) {
                    here = new double[]{Double.parseDouble(String.valueOf(r.param("latitude"))),
                            Double.parseDouble(String.valueOf(r.param("longitude")))};
                    mLocations.put(account.username, here);
                }
                return Reply.json(200, map("latitude", here[0], "longitude", here[1]));
            default:
                return Reply.json(405, map("code", 4050));
        }
    }

    private Reply friends(Req r) {
        Account account = r.tokenAccount();
        double[] here = mLocations.get(account.username);
        if (here == null) {
            return Reply.json(404, map("code", 4041));
        }
        double radius = Double.parseDouble(r.param("radius") == null ? "10000" : r.param("radius"));
        List<Object[]> found = new ArrayList<>();
        for (Map.Entry<String, double[]> other : mLocations.entrySet()) {
            Account a = mStore.account(other.getKey());
            double meters = meters(here[0], here[1], other.getValue()[0], other.getValue()[1]);
            if (a != null && a != account && meters <= radius && gps(a.username).get("is_searchable_gps")) {
                found.add(new Object[]{meters, a, other.getValue()});
            }
        }
        found.sort((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
        int limit = r.param("limit") == null ? found.size() : (int) Double.parseDouble(r.param("limit"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object[] f : found.subList(0, Math.min(limit, found.size()))) {
            Account a = (Account) f[1];
            double[] there = (double[]) f[2];
            list.add(map("nickname", a.get("nickname"), "username", a.username, "latitude", there[0],
                    "longitude", there[1], "distance", Math.round((Double) f[0]), "introduction", a.get("introduction"),
                    "is_approval_display", gps(a.username).get("is_approval_display") ? 1 : 0,
                    "is_approval_invitation", gps(a.username).get("is_approval_invitation") ? 1 : 0));
        }
        return Reply.json(200, map("friends", list));
    }

    private Reply gps(Req r) {
        Account account = r.tokenAccount();
        // GET answers the flags that locations/friends and friends/apply apply to this account
        Map<String, Boolean> flags = gps(account.username);
        if ("PUT".equals(r.method)) {
            for (String flag : GPS_FLAGS) {
                if (r.param(flag) != null) {
                    flags.put(flag, "true".equals(r.param(flag)) || "1".equals(r.param(flag)));
                }
            }
            mGps.put(account.username, flags);
        }
        return Reply.json(200, flags);
    }

    /** The caller's flags, searchable and approving until it sets them. */
    private Map<String, Boolean> gps(String username) {
        Map<String, Boolean> flags = mGps.get(username);
        if (flags == null) {
            flags = new ConcurrentHashMap<>();
            for (String flag : GPS_FLAGS) {
                flags.put(flag, !"is_auto_check_in".equals(flag));
            }
        }
        return flags;
    }

    private Reply apply(Req r) {
        Account account = r.tokenAccount();
        Set<String> applied = mApplied.computeIfAbsent(account.username, k -> ConcurrentHashMap.newKeySet());
        if (!"POST".equals(r.method)) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String user : applied) {
                list.add(map("username", user));
            }
            return Reply.json(200, map("list", list));
        }
        Account to = mStore.account(r.param("sendTo"));
        if (to == null || to == account) {
            return Reply.json(404, map("code", 4041));
        }
        if (!gps(to.username).get("is_approval_invitation")) {
            return Reply.json(403, map("code", 4031));
        }
        if (!applied.add(to.username)) {
            return Reply.json(409, map("code", 4090));
        }
        String body = " " + new Gson().toJson(map("type", "near_friend_request",
                "message", r.param("message")));
        Map<String, Object> message = map("mtype", "message", "type", "chat", "body", body,
                "properties", map("uuid", Store.random(16)));
        mBroker.relay(account.username, to.username + GroupPart.DOMAIN, account.username + GroupPart.DOMAIN, message);
        // the app shows a greeting from its push alone (its chat session drops one)
        mBroker.pushOnline(to.username, message);
        return Reply.json(200, map("code", 2000));
    }

    private Map<String, Object> official(Map<String, Object> official) {
        Map<String, Object> reply = new LinkedHashMap<>(official);
        int users = 0;
        for (Account a : mStore.accounts.values()) {
            users += a.peers.contains(official.get("username")) ? 1 : 0;
        }
        reply.put("user_num", users);
        reply.put("is_subscription", false);
        return reply;
    }

    private Reply seedOfficial(Req r) {
        if ("POST".equals(r.method)) {
            Account official = new Account("public." + Store.random(6), Store.random(12), 0);
            official.set("nickname", r.param("name"));
            mStore.accounts.put(official.username, official);
            mOfficials.add(map("id", mOfficials.size() + 1, "name", r.param("name"), "username", official.username,
                    "caption", r.param("caption"), "description", r.param("description"),
                    "is_display", !"0".equals(r.param("is_display")),
                    "is_display_user_num", !"0".equals(r.param("is_display_user_num"))));
        }
        return Reply.json(200, mOfficials);
    }

    private Reply report(Req r) {
        if ("POST".equals(r.method)) {
            Map<String, String> report = new LinkedHashMap<>();
            for (String name : r.params.keySet()) {
                report.put(name, r.param(name));
            }
            mReports.add(report);
            return html("<p>Thank you. Your report was sent.</p>");
        }
        String jid = String.valueOf(r.param("jid"));
        return html("<form method=\"post\"><input type=\"hidden\" name=\"jid\" value=\"" + escape(jid) + "\">"
                + "<input type=\"hidden\" name=\"user\" value=\"" + escape(String.valueOf(r.param("user"))) + "\">"
                + "<p>Report " + escape(jid) + "</p><textarea name=\"reason\"></textarea>"
                + "<button type=\"submit\">Send</button></form>");
    }

    private static Reply html(String body) {
        return Reply.bytes("text/html; charset=utf-8", ("<html><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Great-circle distance in meters. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
