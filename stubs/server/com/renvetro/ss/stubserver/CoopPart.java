// Stand-in for the app's backend, which cannot be had here: the links between an account and the
// outside apps it signed in to with this app (coop.php, apps.php, release.php, the tcon car link).
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /api/001/coop.php links the account to the app named by app (the x-source of the app that asked)
 * and answers a token for it; apps.php lists the linked apps; release.php unlinks one.
 * /tcon/localapi/v1/auto_vehicle_id issues the code that links a car; car_coop (DELETE) unlinks it.
 */
final class CoopPart implements StubServer.Part {

    /** What a linked app may read of the account. */
    private static final List<String> USED_INFO = Arrays.asList("nickname", "photo");

    /** username -> app id -> {app_id, app_name, app_image_url, used_info, coop_date, token}. */
    private final Map<String, Map<String, Map<String, Object>>> mCoops = new ConcurrentHashMap<>();
    /** username -> the car link code. */
    private final Map<String, String> mCars = new ConcurrentHashMap<>();

    @Override
    public void register(Http http) {
        http.on("/api/001/coop.php", this::coop);
        http.on("/api/001/apps.php", this::apps);
        http.on("/api/001/release.php", this::release);
        http.on("/tcon/localapi/v1/auto_vehicle_id", this::vehicle);
        http.on("/tcon/localapi/v1/car_coop", this::carCoop);
    }

    private Reply coop(Req r) {
        Account account = r.account();
        String app = r.param("app");
        if (account == null || app == null || app.isEmpty()) {
            return failure(account == null ? "auth" : "app");
        }
        String token = Store.random(16);
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
        apps(account).put(app, map("app_id", app, "app_name", app, "app_image_url", "", "used_info", USED_INFO,
                "coop_date", date, "token", token));
        return Reply.json(200, map("code", 200, "status", "ok", "content", map("token", token)));
    }

    private Reply apps(Req r) {
        Account account = r.account();
        if (account == null) {
            return failure("auth");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> app : apps(account).values()) {
            Map<String, Object> item = map();
            item.putAll(app);
            item.remove("token");
            list.add(item);
        }
        return Reply.json(200, map("code", 200, "status", "ok", "content", map("apps", list)));
    }

    private Reply release(Req r) {
        Account account = r.account();
        String app = r.param("app");
        if (account == null || app == null || apps(account).remove(app) == null) {
            return failure(account == null ? "auth" : "app");
        }
        return Reply.json(200, map("code", 200, "status", "ok", "content", map("app_id", app)));
    }

    private Reply vehicle(Req r) {
        Account account = r.tokenAccount();
        String code = mCars.computeIfAbsent(account.username, k -> Store.random(4).toUpperCase(Locale.US));
        return Reply.json(200, map("auto_vehicle_id", code));
    }

    private Reply carCoop(Req r) {
        Account account = r.tokenAccount();
        if (!"DELETE".equals(r.method)) {
            return Reply.json(405, map("code", 405));
        }
        return mCars.remove(account.username) != null ? Reply.json(200, map("delete_flag", true))
                : Reply.json(404, map("code", 4041));
    }

    private Map<String, Map<String, Object>> apps(Account account) {
        return mCoops.computeIfAbsent(account.username, k -> new ConcurrentHashMap<>());
    }

    /** The coop API's failure: code 400 with the cause and a message for the user. */
    private static Reply failure(String field) {
        return Reply.json(200, map("code", 400, "status", "error", "content",
                map("cause", "Not linked", "message", "auth".equals(field)
                        ? "Sign in to Teamnote first." : "The app is not known.")));
    }
}
