// Stand-in for the app's backend, which cannot be had here: coin purchases and their history, the
// premium status, the message backup, the secret album and the info pages.
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * answers it (404 without one). The premium backup: backup/chat (from, to: UTC yyyy-MM-dd HH:mm:ss)
 * writes a premium account's relayed chat messages of that span into files of FILE_MESSAGES
 * messages each, plus a header file of the parties' members (premium 0 and nothing written when
 * not premium); backup/fileinfo lists the files of the last request, backup/split_download
 * answers one (404 for a name that is not the account's).
 * Secret album: secret/upload adds an uploaded file's fid to a
 * premium account's album (404 for an unknown fid, result false when not premium),
 * secret/delete removes it (404 when not there), secret/list and secret/download answer the album.
 * Pages: /inapp/*.php, /ja/howto/ and the campaign page are plain HTML; /inapp/update.php has no
 * newer package to hand out (404).
 */
final class PremiumPart implements StubServer.Part {

    /** Messages a premium backup file holds. */
    static final int FILE_MESSAGES = 100;
    /** Items a history page holds. */
    static final int PAGE = 20;
    /** Coin packs: product id, au item id, price, main coins, bonus coins. */
    private static final Object[][] PACKS = {
            {"coin_100", "aup_coin_100", "120", 100, 0},
            {"coin_500", "aup_coin_500", "600", 500, 20},
            {"coin_1000", "aup_coin_1000", "1200", 1000, 60}};

    private Store mStore;
    private Http mHttp;
    private final AtomicLong mLogIds = new AtomicLong(1);
    /** Payment logs opened by payment/start: log_id -> {username, developerPayload}. */
    private final Map<Long, String[]> mLogs = new ConcurrentHashMap<>();
    /** Completed coin purchases: username -> {id, date, amount, price}; none while billing does not pay. */
    private final Map<String, List<Map<String, Object>>> mPayments = new ConcurrentHashMap<>();
    /** Message backups: username -> the uploaded file. */
    private final Map<String, byte[]> mBackups = new ConcurrentHashMap<>();
    /** Premium backups: username -> {header file name, message file names...}; file name -> its bytes. */
    private final Map<String, List<String>> mPremiumBackups = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mPremiumFiles = new ConcurrentHashMap<>();
    /** Secret albums: username -> fids, oldest first. */
    private final Map<String, List<String>> mAlbums = new ConcurrentHashMap<>();

    @Override
    public void register(Http http) {
        mStore = http.store;
        mHttp = http;
        http.on("/service/v1/payment/top", this::paymentTop);
        http.on("/service/v1/payment/start", this::paymentStart);
        http.on("/service/v1/payment/cancel", this::paymentCancel);
        http.on("/service/v1/users/payment_history", r -> history(r, mPayments.get(r.tokenAccount().username)));
        http.on("/service/v1/users/use_history", r -> history(r, mStore.coinUses.get(r.tokenAccount().username)));
        http.on("/service/v1/users/premium_status", this::premiumStatus);
        http.on("/service/v1/items/premium_item_list", this::premiumItems);
        http.on("/service/v1/backup/upload", this::backupUpload);
        http.on("/service/v1/backup/download", this::backupDownload);
        http.on("/service/v1/backup/chat", this::premiumBackup);
        http.on("/service/v1/backup/fileinfo", this::premiumFileInfo);
        http.on("/service/v1/backup/split_download", r -> {
            List<String> names = mPremiumBackups.get(r.tokenAccount().username);
            byte[] file = names == null || !names.contains(r.param("filename")) ? null : mPremiumFiles.get(r.param("filename"));
            return file == null ? Reply.json(404, map("code", 4041)) : Reply.bytes("application/json", file);
        });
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

    private Reply premiumBackup(Req r) {
        Account me = r.tokenAccount();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long from;
        long to;
        try {
            from = utc.parse(r.param("from")).getTime();
            to = utc.parse(r.param("to")).getTime() + 999;
        } catch (ParseException | NullPointerException e) {
            return Reply.json(400, map("code", 4001));
        }
        if (!isPremium(me)) {
            return Reply.json(200, map("code", 2000, "premium", 0));
        }
        List<Object> messages = new ArrayList<>();
        Map<String, Object> parties = new LinkedHashMap<>();
        for (Map<String, Object> message : mStore.relayed) {
            String sender = Broker.user(String.valueOf(message.get("from")));
            String room = Broker.user(String.valueOf(message.get("to")));
            Set<String> members = mStore.rooms.get(room);
            long time = OffsetDateTime.parse(String.valueOf(message.get("timestamp"))).toInstant().toEpochMilli();
            boolean mine = sender.equals(me.username);
            if (time < from || time > to || !(mine || room.equals(me.username) || members != null && members.contains(me.username))) {
                continue;
            }
            Map<?, ?> properties = message.get("properties") instanceof Map ? (Map<?, ?>) message.get("properties") : map();
            String party = properties.get("party") == null ? "" : String.valueOf(properties.get("party"));
            String group = properties.get("group") == null ? "" : String.valueOf(properties.get("group"));
            String peer = mine ? (party.isEmpty() && group.isEmpty() ? bare(message.get("to")) : "") : bare(message.get("from"));
            messages.add(map("mid", message.get("mid"), "type", mine ? 1 : 2, "user", peer, "guser", group,
                    "party", party, "body", message.get("body"), "extra", properties.get("extra"), "datetime", time,
                    "send", 1, "read", 1, "readers", "", "uuid", properties.get("uuid")));
            if (!party.isEmpty() && mStore.rooms.get(party) != null) {
                List<Object> jids = new ArrayList<>();
                for (String member : mStore.rooms.get(party)) {
                    jids.add(mHttp.broker.jid(member));
                }
                parties.put(party, jids);
            }
        }
        List<String> names = new ArrayList<>();
        String prefix = "chat_" + me.username + "_" + Store.random(4) + "_";
        names.add(prefix + "header.json");
        mPremiumFiles.put(names.get(0), Reply.json(200, map("parties", parties)).body);
        for (int i = 0; i < messages.size(); i += FILE_MESSAGES) {
            names.add(prefix + (i / FILE_MESSAGES + 1) + ".json");
            mPremiumFiles.put(names.get(names.size() - 1), Reply.json(200, map("messages",
                    messages.subList(i, Math.min(i + FILE_MESSAGES, messages.size())))).body);
        }
        mPremiumBackups.put(me.username, names);
        return Reply.json(200, map("code", 2000, "premium", 1));
    }

    private Reply premiumFileInfo(Req r) {
        List<String> names = mPremiumBackups.get(r.tokenAccount().username);
        List<String> messages = names == null ? Collections.emptyList() : names.subList(1, names.size());
        return Reply.json(200, map("code", 2000, "header", names == null ? null : names.get(0),
                "message_list", messages, "message_count", messages.size()));
    }

    /** A jid without its resource. */
    private static String bare(Object jid) {
        String value = String.valueOf(jid);
        return value.contains("/") ? value.substring(0, value.indexOf('/')) : value;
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
