/*
 * Converts between user names and jids, and sorts users by name patterns: own account, T-Connect,
 * public and the official account. A jid keeps the part of the name before the first "@" and adds
 * a fixed messaging domain, and parseUsername takes that part back. getPhoto1 looks up a stored
 * photo for the current account and falls back to the theme's default drawables.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class UserUtil {

    private static final String DELIMITER = "@";
    private static final String SUFFIX_TCONNECT = "_tcon";
    private static final String USERNAME_TCONNECT = "T-Connect";

    /**
     * Any existing domain is replaced, so "user1@x" and "user1" give the same jid. A null name
     * gives null.
     */
    public static final String parseJid(String username) {
        String jid = null;
        if (username != null) {
            String name = username.split(DELIMITER)[0];
            jid = name + "@messaging.example";
        }

        return jid;
    }

    public static final String parseUsername(String jid) {
        String username = null;
        if (jid != null) {
            username = jid.split(DELIMITER)[0];
        }

        return username;
    }

    /**
     * Whether user is the account's own: its user name, its jid, or one of its team chat names
     * ("<username>.<teamId>").
     */
    public static boolean isOwnUser(String username, String user) {
        // user must not be null. The prefix checks also match longer names: with username "ab",
        // both "ab@x" and "ab.c" count as own.
        return user.equals(username) || user.startsWith(username + DELIMITER)
                || user.startsWith(username + ".");
    }

    public static final Drawable getPhoto1(App app, String username, boolean load) {
        Drawable photo = null;
        String jid = UserUtil.parseJid(username);

        // Without a valid account id (below 0) the database is skipped, and only a default can be
        // returned.
        long aid = app.getAID();
        Bitmap bmp = null;
        if (aid > -1) {
            bmp = DbPerson.findPhoto1ByUser(DbHelper.getInstance(app).getReadableDatabase(),
                    aid, jid);
        }
        // With load false, the method only performs the lookup and returns null.
        if (load) {
            Resources resources = app.getResources();

            // A recycled bitmap cannot be drawn, so it falls back like a missing photo. Group jids
            // get the theme's group default, and all others get a per-jid user default from the
            // theme.
            if (bmp != null && !bmp.isRecycled()) {
                photo = new BitmapDrawable(resources, bmp);
            } else if (jid.startsWith("group.")) {
                photo = resources.getDrawable(ThemeUtil.getResourceId(app.getThemeId(), "GROUP_DEFAULT"));
            } else {
                photo = resources.getDrawable(ThemeUtil.getUserDefault(app.getThemeId(), jid));
            }
        }

        return photo;
    }

    /**
     * ユーザ名がT-Connectチャットユーザか判別
     *
     * @param username - ユーザ名を指定
     * @return true:T-Connectのユーザ
     */
    public static boolean isTconnectUser(String username) {
        boolean ret = false;
        // Checks only the part before "@", so "x_tcon@domain" counts as T-Connect. username must
        // not be null.
        String tempUsername = parseUsername(username);
        if (tempUsername.endsWith(SUFFIX_TCONNECT)) {
            ret = true;
        }

        return ret;
    }

    /**
     * メッセージ送信先がT-ConnectユーザならT-Connectに変更して返却
     *
     * @param oldUsername - 本来の送信先
     * @return 送信先がT-Connect以外なら null / T-Connect ユーザなら T-Connect
     */
    public static String getTconnectUser(String oldUsername) {
        String newUsername = null;
        // Returns the fixed T-Connect name rather than a jid, and null for every other user.
        if (isTconnectUser(oldUsername)) {
            newUsername = USERNAME_TCONNECT;
        }
        return newUsername;
    }

    /**
     * パブリックアカウントかを判定
     *
     * @param jid ジェイド
     * @return ブール値
     */
    public static boolean isPublicAccount(String jid) {
        boolean isPublicAccount = false;
        // Case-sensitive prefix check; jid must not be null.
        if (jid.startsWith("public.")) {
            isPublicAccount = true;
        }
        return isPublicAccount;
    }

    /**
     * ファイブトークオフィシャルアカウントかを判定
     *
     * @param username
     * @return ブール値
     */
    public static boolean isFivetalkOfficialAccount(String username) {
        boolean ret = false;
        // パブリックアカウントのユーザ名をパースして、送信されたJIDと比較
        String parseUsername = parseUsername("public.fivetalk_official");
        // Compares the parts before "@", so both the bare official name and a jid built from it
        // match.
        if (parseUsername(username).equals(parseUsername)) {
            ret = true;
        }

        return ret;
    }
}
