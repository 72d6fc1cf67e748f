// Stand-in for the app's backend, which cannot be had here: coin purchases and their history, the
// premium status, the message backup, the secret album and the info pages.
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * Coins: payment/top lists the coin packs; payment/start opens a payment log for a purchase and
 * payment/cancel drops it. Billing never pays here, so no log is ever completed and
 * users/payment_history holds only completed purchases (none); users/use_history lists the coins
 * spent through items/buy. Both pages run newest first, PAGE at a time, before last_id.
 * Premium: users/premium_status answers is_premium while the account's "premium_limit"
 * (yyyy-MM-dd) lies ahead; nothing here sets it (only test code does), items/premium_item_list
 * offers the course. Backup: backup/upload keeps the part "file" per account, backup/download
 * answers it (404 without one). Secret album: secret/upload adds an uploaded file's fid to a
 * premium account's album (404 for an unknown fid, result false when not premium),
 * secret/delete removes it (404 when not there), secret/list and secret/download answer the album.
 * Pages: /inapp/*.php, /ja/howto/ and the campaign page are plain HTML; /inapp/update.php has no
 * newer package to hand out (404).
 */
final class PremiumPart implements StubServer.Part {

    /** Items a history page holds. */
    static final int PAGE = 20;
    /** Coin packs: product id, au item id, price, main coins, bonus coins. */
    private static final Object[][] PACKS = {
            {"coin_100", "aup_coin_100", "120", 100, 0},
            {"coin_500", "aup_coin_500", "600", 500, 20},
            {"coin_1000", "aup_coin_1000", "1200", 1000, 60}};

    private Store mStore;
    private final AtomicLong mLogIds = new AtomicLong(1);
    /** Payment logs opened by payment/start: log_id -> {username, developerPayload}. */
    private final Map<Long, String[]> mLogs = new ConcurrentHashMap<>();
    /** Completed coin purchases: username -> {id, date, amount, price}; none while billing does not pay. */
    private final Map<String, List<Map<String, Object>>> mPayments = new ConcurrentHashMap<>();
    /** Message backups: username -> the uploaded file. */
    private final Map<String, byte[]> mBackups = new ConcurrentHashMap<>();
    /** Secret albums: username -> fids, oldest first. */
    private final Map<String, List<String>> mAlbums = new ConcurrentHashMap<>();

    @Override
    public void register(Http http) {
        mStore = http.store;
        http.on("/service/v1/payment/top", this::paymentTop);
        http.on("/service/v1/payment/start", this::paymentStart);
        http.on("/service/v1/payment/cancel", this::paymentCancel);
        http.on("/service/v1/users/payment_history", r -> history(r, mPayments.get(r.tokenAccount().username)));
        http.on("/service/v1/users/use_history", r -> history(r, mStore.coinUses.get(r.tokenAccount().username)));
        http.on("/service/v1/users/premium_status", this::premiumStatus);
        http.on("/service/v1/items/premium_item_list", this::premiumItems);
        http.on("/service/v1/backup/upload", this::backupUpload);
        http.on("/service/v1/backup/download", this::backupDownload);
        http.on("/service/v1/secret/upload", this::secretUpload);
        http.on("/service/v1/secret/delete", this::secretDelete);
        http.on("/service/v1/secret/list", this::secretList);
        http.on("/service/v1/secret/download", this::secretDownload);
        http.on("/inapp/update.php", r -> Reply.json(404, map("code", 4041)));
        http.on("/inapp/{page}", r -> page(r.var("page").replace(".php", "").replace('_', ' ')));
        http.on("/ja/howto/", r -> page("how to"));
        http.on("/service/webview/campaign/index.html", r -> {
            r.tokenAccount();
            return page("campaign");
        });
    }

    // ------------------------------------------------------------------ coins

    private Reply paymentTop(Req r) {
        r.tokenAccount();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < PACKS.length; i++) {
            Object[] p = PACKS[i];
            int main = (Integer) p[3];
            int sub = (Integer) p[4];
            items.add(map("product_id", p[0], "name", (main + sub) + " coins", "price", p[2], "amount", main,
                    "amount_main", main, "amount_sub", sub, "au_item_id", p[1], "au_item_price", p[2] + " yen",
                    "sequence", i + 1));
        }
        return Reply.json(200, map("code", 2000, "payment_item_lists", items));
    }

    private Reply paymentStart(Req r) {
        Account me = r.tokenAccount();
        String payload = r.param("developerPayload");
        if (payload == null || payload.isEmpty()) {
            return Reply.json(400, map("code", 4001));
        }
        long logId = mLogIds.getAndIncrement();
        mLogs.put(logId, new String[]{me.username, payload});
        return Reply.json(200, map("code", 2000, "log_id", logId));
    }

    private Reply paymentCancel(Req r) {
        Account me = r.tokenAccount();
        String[] log = mLogs.get(parse(r.param("log_id")));
        if (log == null || !log[0].equals(me.username)) {
            return Reply.json(404, map("code", 4041));
        }
        mLogs.remove(parse(r.param("log_id")));
        return Reply.json(200, map("code", 2000));
    }

    /** One page of a history, newest first, of the items before last_id. */
    private static Reply history(Req r, List<Map<String, Object>> all) {
        long lastId = r.param("last_id") == null ? Long.MAX_VALUE : parse(r.param("last_id"));
        List<Object> older = new ArrayList<>();
        if (all != null) {
            synchronized (all) {
                for (int i = all.size() - 1; i >= 0; i--) {
                    if (((Number) all.get(i).get("id")).longValue() < lastId) {
                        older.add(all.get(i));
                    }
                }
            }
        }
        List<Object> page = older.subList(0, Math.min(PAGE, older.size()));
        return Reply.json(200, map("code", 2000, "next_count", older.size() - page.size(), "history", page));
    }

    /** The UTC date and time that the histories show. */
    static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ------------------------------------------------------------------ premium

    private boolean isPremium(Account account) {
        String limit = account.get("premium_limit");
        return limit != null && limit.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) >= 0;
    }

    private Reply premiumStatus(Req r) {
        Account me = r.tokenAccount();
        boolean premium = isPremium(me);
        return Reply.json(200, map("code", 2000, "is_premium", premium ? 1 : 0,
                "limit", premium ? me.get("premium_limit") : null));
    }

    private Reply premiumItems(Req r) {
        r.tokenAccount();
        return Reply.json(200, map("code", 2000, "premium_item_list", Collections.singletonList(
                map("id", 1, "is_purchasable", 1, "name", "Premium 1 month", "amount", 300,
                        "product_id", "premium_1month"))));
    }

    // ------------------------------------------------------------------ message backup

    private Reply backupUpload(Req r) {
        Account me = r.tokenAccount();
        Object[] file = r.files.get("file");
        if (file == null) {
            return Reply.json(400, map("code", 4001));
        }
        mBackups.put(me.username, (byte[]) file[2]);
        return Reply.json(200, map("code", 2000));
    }

    private Reply backupDownload(Req r) {
        byte[] backup = mBackups.get(r.tokenAccount().username);
        return backup == null ? Reply.json(404, map("code", 4041)) : Reply.bytes("application/json", backup);
    }

    // ------------------------------------------------------------------ secret album

    private List<String> album(Account account) {
        return mAlbums.computeIfAbsent(account.username, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    private Reply secretUpload(Req r) {
        Account me = r.tokenAccount();
        String fid = r.param("fid");
        if (fid == null || !mStore.files.containsKey(fid)) {
            return Reply.json(404, map("code", 4041));
        }
        if (!isPremium(me)) {
            return Reply.json(200, map("code", 2000, "result", false));
        }
        if (!album(me).contains(fid)) {
            album(me).add(fid);
        }
        return Reply.json(200, map("code", 2000, "result", true));
    }

    private Reply secretDelete(Req r) {
        Account me = r.tokenAccount();
        if (!isPremium(me)) {
            return Reply.json(200, map("code", 2000, "result", false));
        }
        if (!album(me).remove(r.param("fid"))) {
            return Reply.json(404, map("code", 4041));
        }
        return Reply.json(200, map("code", 2000, "result", true));
    }

    private Reply secretList(Req r) {
        Account me = r.tokenAccount();
        List<Object> list = new ArrayList<>();
        long size = 0;
        synchronized (album(me)) {
            for (String fid : album(me)) {
                Object[] file = mStore.files.get(fid);
                if (file != null) {
                    int length = ((byte[]) file[2]).length;
                    size += length;
                    list.add(map("fid", fid, "path", file[0], "mimetype", file[1], "file_type",
                            String.valueOf(file[1]).startsWith("video") ? "movie" : "image", "category", "",
                            "size", length));
                }
            }
        }
        return Reply.json(200, map("code", 2000, "secret_list", list, "total_count", list.size(), "total_size", size));
    }

    private Reply secretDownload(Req r) {
        Account me = r.tokenAccount();
        String fid = r.param("fid");
        Object[] file = fid == null ? null : mStore.files.get(fid);
        if (file == null || !album(me).contains(fid)) {
            return Reply.json(404, map("code", 4041));
        }
        return Reply.bytes((String) file[1], (byte[]) file[2]);
    }

    // ------------------------------------------------------------------ pages

    private static Reply page(String title) {
        String html = "<html><head><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>Teamnote " + title + ".</p></body></html>";
        return Reply.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static long parse(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
