// Stand-in for the app's backend, which cannot be had here: the stamp shop, the greeting card
// images, the themes and the face masks, with plain one-colour images in place of their art.
package com.renvetro.ss.stubserver;

import com.google.gson.Gson;
import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;
import com.renvetro.ss.teamnote_chatt.GreetingRes;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeFrameResInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeResInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.BgInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.CaligraInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /api/001/stamp.php (mode corner, info of a pack or an entry, download of a pack as a zip of
 * pack.json, tab.png, the entry images and their key images for the stamp pad), /stamp/image/{code}/{file}, /service/v1/users/stamp_valid,
 * /api/001/greeting.php (mode download: a zip of one image per name GreetingRes lists),
 * /service/v1/items/kisekae_list and /service/v1/ulsee/mask, mask_download. A charged pack or
 * theme counts as bought when Store.purchases holds it (usetype 1 stamp pack, 2 theme).
 */
final class StampPart implements StubServer.Part {

    /** The shop: code, name, charge in coins. A pack holds four stamps, code_1 to code_4. */
    private static final String[][] PACKS = {{"s001", "Cheer", "0"}, {"s002", "Goal", "0"},
            {"s003", "Team", "0"}, {"c001", "Champion", "120"}};
    private static final int STAMPS_PER_PACK = 4;
    /** Themes sold: the theme's public id, name and price (ThemeSettingActivity's char3 is 1). */
    private static final String[][] THEMES = {{"1", "Character 3", "300"}};
    /** Face masks: id and display order. */
    private static final int[][] MASKS = {{1, 1}, {2, 2}, {3, 3}};

    private final Gson mGson = new Gson();
    private Store mStore;
    /** Downloads of each pack, which order the "hot" corner. */
    private final Map<String, AtomicInteger> mDownloads = new ConcurrentHashMap<>();

    @Override
    public void register(Http http) {
        mStore = http.store;
        http.on("/api/001/stamp.php", this::stamp);
        http.on("/stamp/image/{code}/{file}", r -> Reply.bytes("image/png", png(r.var("code") + r.var("file"))));
        http.on("/service/v1/users/stamp_valid", this::stampValid);
        http.on("/api/001/greeting.php", this::greeting);
        http.on("/service/v1/items/kisekae_list", this::kisekaeList);
        http.on("/service/v1/ulsee/mask", this::maskList);
        http.on("/service/v1/ulsee/mask_download", this::maskDownload);
    }

    private Reply stamp(Req r) throws IOException {
        Account account = r.account();
        if (account == null) {
            return Reply.error("user/auth/invalid");
        }
        String mode = String.valueOf(r.param("mode"));
        if ("corner".equals(mode)) {
            List<String> owned = Arrays.asList(String.valueOf(r.param("owned")).split(","));
            List<Object> all = new ArrayList<>();
            List<Object> own = new ArrayList<>();
            List<Object> free = new ArrayList<>();
            List<Object> charge = new ArrayList<>();
            List<String[]> hot = new ArrayList<>(Arrays.asList(PACKS));
            hot.sort((a, b) -> downloads(b[0]) - downloads(a[0]));
            for (String[] pack : PACKS) {
                Map<String, Object> p = pack(r, pack);
                all.add(p);
                (isCharged(pack) ? charge : free).add(p);
                if (owned.contains(pack[0]) || bought(account, 1, pack[0])) {
                    own.add(p);
                }
            }
            List<Object> hotPacks = new ArrayList<>();
            for (String[] pack : hot) {
                hotPacks.add(pack(r, pack));
            }
            return Reply.ok("hot", packs(hotPacks), "all", packs(all), "own", packs(own),
                    "free", packs(free), "charge", packs(charge));
        }
        String[] pack = null;
        String code = r.param("code");
        String key = r.param("key");
        if ("entry".equals(r.param("object")) && key != null && key.contains("_")) {
            code = key.substring(0, key.lastIndexOf('_'));
        }
        for (String[] p : PACKS) {
            if (p[0].equals(code)) {
                pack = p;
            }
        }
        if (pack == null) {
            return Reply.error("stamp/code/not_found");
        }
        if ("info".equals(mode) && "entry".equals(r.param("object"))) {
            for (Map<String, Object> entry : entries(r, pack)) {
                if (entry.get("key").equals(key)) {
                    return Reply.ok("pack", pack(r, pack), "entry", entry);
                }
            }
            return Reply.error("stamp/key/not_found");
        }
        if ("info".equals(mode)) {
            return Reply.ok("pack", pack(r, pack), "entries", entries(r, pack));
        }
        if ("download".equals(mode)) {
            if (isCharged(pack) && !bought(account, 1, pack[0])) {
                return Reply.json(402, map("status", "error", "detail", "stamp/code/not_purchased"));
            }
            mDownloads.computeIfAbsent(pack[0], k -> new AtomicInteger()).incrementAndGet();
            Map<String, byte[]> files = new LinkedHashMap<>();
            files.put("pack.json", mGson.toJson(map("status", "ok", "pack", pack(r, pack),
                    "entries", entries(r, pack))).getBytes(StandardCharsets.UTF_8));
            files.put("tab.png", png(pack[0] + "tab.png"));
            for (Map<String, Object> entry : entries(r, pack)) {
                files.put((String) entry.get("image"), png(pack[0] + entry.get("image")));
                // the key image the stamp pad shows: "s001_1.png" -> "s001_1_key.png"
                files.put(entry.get("key") + "_key.png", png(pack[0] + entry.get("image")));
            }
            return Reply.bytes("application/zip", zip(files));
        }
        return Reply.error("system/mode/invalid");
    }

    /** stamp_cd "c1,c2": a pack is valid when the shop has it and it is free or bought. */
    private Reply stampValid(Req r) {
        Account account = r.tokenAccount();
        List<Object> stamps = new ArrayList<>();
        for (String code : String.valueOf(r.param("stamp_cd")).split(",")) {
            boolean valid = false;
            for (String[] pack : PACKS) {
                valid |= pack[0].equals(code) && (!isCharged(pack) || bought(account, 1, code));
            }
            stamps.add(map("code", code, "is_valid", valid));
        }
        return Reply.json(200, map("http_status", 200, "status", "ok", "stamps", stamps));
    }

    private Reply greeting(Req r) throws IOException {
        if (r.account() == null) {
            return Reply.error("user/auth/invalid");
        }
        if (!"download".equals(r.param("mode"))) {
            return Reply.error("system/mode/invalid");
        }
        List<String> names = new ArrayList<>();
        for (BgInfo bg : GreetingRes.getBgInfoList()) {
            names.addAll(Arrays.asList(bg.getFileName(), bg.getThumbName()));
        }
        for (CaligraInfo caligra : GreetingRes.getCaligraInfoList()) {
            names.addAll(Arrays.asList(caligra.getFileName(), caligra.getThumbName()));
        }
        List<AnimeResInfo> animes = new ArrayList<>(GreetingRes.getAnimeResInfoList());
        animes.addAll(GreetingRes.getAnimeOthersResInfoList());
        for (AnimeResInfo anime : animes) {
            names.add(anime.getThumbName());
            for (AnimeFrameResInfo frame : anime.getAnimeFrameResInfoList()) {
                names.add(frame.getResFileName());
            }
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String name : names) {
            files.put(name + ".png", png(name));
        }
        return Reply.bytes("application/zip", zip(files));
    }

    private Reply kisekaeList(Req r) {
        Account account = r.tokenAccount();
        List<Object> list = new ArrayList<>();
        for (String[] theme : THEMES) {
            list.add(map("id", Integer.parseInt(theme[0]), "is_charged", bought(account, 2, theme[0]) ? 1 : 0,
                    "name", theme[1], "amount", Long.parseLong(theme[2])));
        }
        return Reply.json(200, map("http_status", 200, "code", 2000, "kisekae_list", list));
    }

    private Reply maskList(Req r) {
        r.tokenAccount();
        List<Object> list = new ArrayList<>();
        for (int[] mask : MASKS) {
            list.add(map("id", mask[0], "sequence", mask[1], "delete_flg", 0,
                    "thumb", base(r) + "/stamp/image/mask" + mask[0] + "/thumb.png"));
        }
        return Reply.json(200, map("http_status", 200, "status", "ok", "mask", list));
    }

    private Reply maskDownload(Req r) throws IOException {
        r.tokenAccount();
        for (int[] mask : MASKS) {
            if (String.valueOf(mask[0]).equals(r.param("id"))) {
                Map<String, byte[]> files = new LinkedHashMap<>();
                files.put("mask.png", png("mask" + mask[0]));
                return Reply.bytes("application/zip", zip(files));
            }
        }
        return Reply.json(404, map("http_status", 404, "status", "not_found"));
    }

    private Map<String, Object> pack(Req r, String[] pack) {
        long charge = Long.parseLong(pack[2]);
        return map("code", pack[0], "name", pack[1], "text", pack[1] + " stamps", "copy", "(c) Team",
                "version", 1, "thumb_url", base(r) + "/stamp/image/" + pack[0] + "/tab.png", "status", 0,
                "is_charge", charge > 0 ? 1 : 0, "charge_amount", charge, "is_download", 0,
                "is_download_limited", 0, "validity_period", 0, "object_type", 0);
    }

    private List<Map<String, Object>> entries(Req r, String[] pack) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i = 1; i <= STAMPS_PER_PACK; i++) {
            String key = pack[0] + "_" + i;
            String url = base(r) + "/stamp/image/" + pack[0] + "/" + key + ".png";
            entries.add(map("key", key, "image", key + ".png", "density", 160, "image_url", url,
                    "thumb_url", url));
        }
        return entries;
    }

    private static Map<String, Object> packs(List<Object> packs) {
        return map("packs", packs);
    }

    private static boolean isCharged(String[] pack) {
        return Long.parseLong(pack[2]) > 0;
    }

    private int downloads(String code) {
        AtomicInteger count = mDownloads.get(code);
        return count == null ? 0 : count.get();
    }

    private boolean bought(Account account, int usetype, String objectId) {
        return mStore.purchases.getOrDefault(account.username, Collections.<String>emptySet())
                .contains(usetype + ":" + objectId);
    }

    /** The address the app reached this server by, for the image URLs of the replies. */
    private static String base(Req r) {
        return "http://" + r.header("Host");
    }

    /**
     * A placeholder image of one colour, its hue taken from name so that images tell apart: a
     * 96 x 96 square, or for the greeting pieces a wide band of words ("word") or a disc on a
     * clear ground ("chara", "others"), so that the layers above the background let it show.
     */
    static byte[] png(String name) throws IOException {
        boolean word = name.contains("word");
        boolean disc = name.contains("chara") || name.contains("others");
        BufferedImage image = new BufferedImage(word ? 192 : 96, word ? 48 : 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(((name.hashCode() * 0x9E3779B9) >>> 24) / 256f, 0.6f, 0.9f)));
        if (disc) {
            g.fillOval(24, 24, 48, 48);
        } else {
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
