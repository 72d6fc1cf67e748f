// Stand-in for the app's backend, which cannot be had here: the start and account endpoints
// (register, log in, IDs, profile, settings, e-mail, lockout, restore, access tokens).
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /api/001/begin.php, id_check.php, id_entry.php, vcard.php, version2.php, update.php,
 * email_entry.php, withdraw.php, /service/v1/users/lock, /service/v1/users/relief,
 * /service/v1/users/profile/introduction, /service/admin/user_account/lock and /service/v1/auth,
 * plus /stub/confirm, the link of the confirmation mail that begin.php run and email_entry.php
 * web_auth "send".
 */
final class AccountPart implements StubServer.Part {

    /** Profile fields begin.php run and vcard.php put store as they are sent. */
    private static final String[] PROFILE = {"nickname", "first_name", "last_name", "first_name_alphabet",
            "last_name_alphabet", "birthday", "sex", "grade", "gender", "country", "number", "devid", "regid",
            "facebook_user_id", "can_contact_sync", "permit_notify_contactadd", "is_id_search",
            "is_phone_search", "au_smart_pass"};
    /** The settings update.php stores as data[name]; the paid state (premium_limit, coins) is not among them. */
    private static final Set<String> SETTINGS = Set.of("regid", "agent", "devid", "can_contact_sync",
            "permit_notify_contactadd", "is_id_search", "is_phone_search", "is_friend_circle_menu_disp");
    private static final SecureRandom RANDOM = new SecureRandom();

    private Store mStore;
    private Broker mBroker;
    /** SMS codes by country+number, and the numbers whose code was checked. */
    private final Map<String, String> mAuthCodes = new ConcurrentHashMap<>();
    private final Set<String> mCheckedNumbers = ConcurrentHashMap.newKeySet();
    /** Pending e-mail confirmations: code -> {username, login_email, login_pass}. */
    private final Map<String, String[]> mMailCodes = new ConcurrentHashMap<>();

    @Override
    public void register(Http http) {
        mStore = http.store;
        mBroker = http.broker;
        http.on("/api/001/begin.php", this::begin);
        http.on("/api/001/id_check.php", this::idCheck);
        http.on("/api/001/id_entry.php", this::idEntry);
        http.on("/api/001/vcard.php", this::vcard);
        http.on("/api/001/version2.php", this::version);
        http.on("/api/001/update.php", this::update);
        http.on("/api/001/email_entry.php", this::emailEntry);
        http.on("/service/v1/users/lock", this::lock);
        http.on("/service/v1/users/relief", this::relief);
        http.on("/service/v1/auth", this::auth);
        http.on("/api/001/withdraw.php", this::withdraw);
        http.on("/service/admin/user_account/lock", this::lockMyself);
        http.on("/service/v1/users/profile/introduction", this::introduction);
        http.on("/stub/confirm", this::confirm);
    }

    private Reply begin(Req r) {
        String mode = String.valueOf(r.param("mode"));
        switch (mode) {
            case "auth":
            case "send":
            case "regist_tel":
                return sendCode(r, mode);
            case "check":
            case "regist_tel_sms":
                return checkCode(r, mode);
            case "fb_auth":
                Account known = mStore.find("facebook_user_id", r.param("facebook_user_id"));
                return profileReply(mode, known, r);
            case "run":
                return run(r);
            case "login":
                return login(r);
            default:
                return Reply.error("system/mode/invalid");
        }
    }

    /** auth/send/regist_tel: "sends" an SMS with a four digit code to country+number. */
    private Reply sendCode(Req r, String mode) {
        String number = r.param("number");
        if (number == null || number.isEmpty()) {
            return Reply.error("user/number/invalid");
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        mAuthCodes.put(r.param("country") + number, code);
        // The code is only appended to the store's outbox, where it can be read back. No SMS goes
        // out, unlike a real SMS gateway, which would deliver the code to the phone.
        mStore.outbox.add(map("to", number, "text", code));
        Account owner = mStore.find("number", number);
        String warn = owner == null ? null : owner.locked ? "banish" : "reset";
        return Reply.ok("mode", mode, "country", r.param("country"), "number", number, "warn", warn);
    }

    /** check/regist_tel_sms: the code must be the one sent to that number. */
    private Reply checkCode(Req r, String mode) {
        String key = r.param("country") + r.param("number");
        String code = mAuthCodes.get(key);
        if (code == null || !code.equals(r.param("authcode"))) {
            return Reply.error("system/authcode/invalid");
        }
        mCheckedNumbers.add(key);
        if ("regist_tel_sms".equals(mode)) {
            Account account = r.account() != null ? r.account()
                    : mStore.find("facebook_user_id", r.param("facebook_user_id"));
            if (account == null) {
                return Reply.error("user/auth/invalid");
            }
            account.set("country", r.param("country"));
            account.set("number", r.param("number"));
            return Reply.ok("mode", mode, "country", r.param("country"), "number", r.param("number"));
        }
        return profileReply(mode, mStore.find("number", r.param("number")), r);
    }

    /** The profile an auth step found for the device to fill in, with warn=reset (or banish). */
    private Reply profileReply(String mode, Account known, Req r) {
        Map<String, Object> reply = map("status", "ok", "mode", mode, "country", r.param("country"),
                "number", r.param("number"));
        if (known != null) {
            reply.putAll(profile(known));
            reply.put("warn", known.locked ? "banish" : "reset");
        }
        return Reply.json(200, reply);
    }

    /** run: registers the device's user, or gives it back the account it already has. */
    private Reply run(Req r) {
        String email = r.param("login_email");
        String pass = r.param("login_pass");
        String authcode = r.param("authcode");
        String key = r.param("country") + r.param("number");
        if (authcode != null && !authcode.equals(mAuthCodes.get(key))) {
            return Reply.error("system/authcode/invalid");
        }
        if (email != null && !email.contains("@")) {
            return Reply.error("user/login_email/invalid");
        }
        Account account = mStore.find("id", r.param("id"));
        Account byEmail = mStore.find("login_email", email);
        if (account == null && byEmail != null) {
            if (!byEmail.get("login_pass").equals(pass)) {
                return Reply.error("user/login_pass/invalid");
            }
            account = byEmail;
        }
        if (account == null) {
            account = mStore.find("facebook_user_id", r.param("facebook_user_id"));
        }
        if (account == null && (authcode != null || mCheckedNumbers.contains(key))) {
            account = mStore.find("number", r.param("number"));
        }
        if (account == null) {
            account = mStore.create();
            account.set("first_regist_type", r.param("facebook_user_id") != null ? "facebook" : "phone");
        }
        for (String field : PROFILE) {
            account.set(field, r.param(field));
        }
        setPhoto(account, r);
        if (email != null && pass != null) {
            account.set("login_email", email);
            account.set("login_pass", pass);
            sendConfirmation(account, email, pass);
        } else {
            account.set("tmp_email", r.param("tmp_email"));
        }
        Map<String, Object> reply = map("status", "ok", "mode", "run", "username", account.username,
                "password", account.password, "search", "allow", "buniq", "",
                "block", statuses(account.block), "hidden", statuses(account.hidden));
        reply.putAll(profile(account));
        reply.remove("photo");
        return Reply.json(200, reply);
    }

    /** login: the account of login_email/login_pass gets its credentials back, unless it is locked. */
    private Reply login(Req r) {
        String email = r.param("login_email");
        if (email == null || !email.contains("@")) {
            return Reply.error("user/login_email/invalid");
        }
        Account account = mStore.find("login_email", email);
        if (account == null) {
            return Reply.error("user/login_email/not_found");
        }
        if (!account.get("login_pass").equals(r.param("login_pass"))) {
            return Reply.error("user/login_pass/invalid");
        }
        if (account.locked) {
            return Reply.error("user/account/locked");
        }
        account.set("devid", r.param("devid"));
        account.set("regid", r.param("regid"));
        return Reply.ok("mode", "login", "username", account.username, "password", account.password,
                "first_regist_type", account.get("first_regist_type"), "number", account.get("number"),
                "facebook_user_id", account.get("facebook_user_id"), "login_email", email);
    }

    private Reply idCheck(Req r) {
        String id = r.param("id");
        if (id == null || !id.matches("[A-Za-z0-9._-]{4,20}")) {
            return Reply.json(200, map("code", 4001));
        }
        return Reply.json(200, map("code", mStore.find("id", id) == null ? 2000 : 4002));
    }

    private Reply idEntry(Req r) {
        Account account = r.account();
        String id = r.param("id");
        if (account == null) {
            return Reply.error("user/auth/invalid");
        }
        if (id == null || !id.matches("[A-Za-z0-9._-]{4,20}")) {
            return Reply.error("user/id/invalid");
        }
        Account owner = mStore.find("id", id);
        if (owner != null && owner != account) {
            return Reply.error("user/id/already_used");
        }
        account.set("id", id);
        return Reply.ok("id", id);
    }

    /** mode=get answers anyone's (or a group's) card; mode=put changes the caller's and tells its peers. */
    private Reply vcard(Req r) {
        if ("put".equals(r.param("mode"))) {
            Account account = r.account();
            if (account == null) {
                return Reply.error("user/auth/invalid");
            }
            for (String field : PROFILE) {
                account.set(field, r.param(field));
            }
            setPhoto(account, r);
            Map<String, Object> iq = map("mtype", "iq", "from", mBroker.jid(account.username), "type", "set",
                    "vCard", map("nickname", account.get("nickname"), "photo_type", account.get("photo_type"),
                            "photo_binval", account.get("photo_binval"), "birthday", account.get("birthday"),
                            "sex", account.get("sex")));
            for (String peer : account.peers) {
                mBroker.iq(peer, iq);
            }
            Map<String, Object> reply = map("status", "ok", "mode", "put");
            reply.putAll(profile(account));
            if (r.param("photo[binval]") == null) {
                reply.remove("photo");
            }
            return Reply.json(200, reply);
        }
        String user = r.param("user");
        Account account = mStore.account(user);
        if (account != null) {
            Map<String, Object> reply = map("status", "ok", "mode", "get");
            reply.putAll(profile(account));
            return Reply.json(200, reply);
        }
        Map<String, Object> card = user == null ? null : mStore.cards.get(Broker.user(user));
        if (card != null) {
            Map<String, Object> reply = map("status", "ok", "mode", "get", "user", user);
            reply.putAll(card);
            return Reply.json(200, reply);
        }
        return Reply.error("user/user/not_found");
    }

    private Reply version(Req r) {
        Account account = r.account();
        if (account != null) {
            account.set("regid", r.param("regid"));
        }
        Map<String, String> c = mStore.config;
        return Reply.ok("vname", c.get("vname"), "vcode", Integer.parseInt(c.get("vcode")),
                "force_version", c.get("force_version").isEmpty() ? null : c.get("force_version"),
                "popup", Integer.parseInt(c.get("popup")), "anyone_chat_call", Boolean.parseBoolean(c.get("anyone_chat_call")));
    }

    /** data[name]=value settings (SETTINGS); data[block][user][status] and data[hidden][...] replace those lists. */
    private Reply update(Req r) {
        Account account = r.account();
        if (account == null) {
            return Reply.error("user/auth/invalid");
        }
        boolean blockSent = false;
        boolean hiddenSent = false;
        for (String name : r.params.keySet()) {
            if (!name.startsWith("data[")) {
                continue;
            }
            String[] keys = name.substring(5).replace("]", "").split("\\[");
            if (keys[0].equals("block") || keys[0].equals("hidden")) {
                Map<String, String> list = keys[0].equals("block") ? account.block : account.hidden;
                if (keys[0].equals("block") ? !blockSent : !hiddenSent) {
                    list.clear();
                }
                blockSent |= keys[0].equals("block");
                hiddenSent |= keys[0].equals("hidden");
                if (keys.length == 3) {
                    list.put(keys[1], r.param(name));
                }
            } else if (SETTINGS.contains(keys[0])) {
                account.set(keys[0], r.param(name));
            }
        }
        return Reply.ok();
    }

    private Reply emailEntry(Req r) {
        String mode = String.valueOf(r.param("mode"));
        String email = r.param("login_email");
        if ("remind".equals(mode)) {
            Account account = mStore.find("login_email", email);
            if (account == null) {
                return Reply.error("user/login_email/not_found");
            }
            // Only a fixed text is queued in the outbox for this address, and no mail leaves the
            // process.
            mStore.outbox.add(map("to", email, "text", "password reminder"));
            return Reply.ok("mode", mode);
        }
        Account account = r.account();
        if (account == null) {
            return Reply.error("user/auth/invalid");
        }
        if ("clear".equals(mode)) {
            account.p.remove("login_email");
            account.p.remove("login_pass");
            account.p.remove("tmp_email");
            return Reply.ok("mode", mode);
        }
        if (!"web_auth".equals(mode)) {
            return Reply.error("system/mode/invalid");
        }
        if (email == null || !email.contains("@")) {
            return Reply.error("user/login_email/invalid");
        }
        String pass = r.param("login_pass");
        if (pass == null || pass.isEmpty()) {
            return Reply.error("user/login_pass/invalid");
        }
        Account owner = mStore.find("login_email", email);
        if (owner != null && owner != account) {
            return Reply.error("user/login_email/already_used");
        }
        account.set("tmp_email", email);
        sendConfirmation(account, email, pass);
        return Reply.ok("mode", mode);
    }

    /** "Mails" email a link that confirms it as the account's login e-mail. */
    private void sendConfirmation(Account account, String email, String pass) {
        String code = Store.random(8);
        mMailCodes.put(code, new String[]{account.username, email, pass});
        // The confirmation "mail" is an outbox entry whose link points at this stub's own
        // /stub/confirm path, so an address is confirmed by requesting that path rather than by a
        // delivered mail.
        mStore.outbox.add(map("to", email, "text", "confirm your address", "link", "/stub/confirm?code=" + code));
    }

    /** The confirmation link: the address becomes the login e-mail and the app is told by iq. */
    private Reply confirm(Req r) {
        String[] pending = mMailCodes.remove(String.valueOf(r.param("code")));
        Account account = pending == null ? null : mStore.account(pending[0]);
        if (account == null) {
            return Reply.error("system/code/invalid");
        }
        account.p.remove("tmp_email");
        account.set("login_email", pending[1]);
        account.set("login_pass", pending[2]);
        mBroker.iq(account.username, map("mtype", "iq", "from", "administrator@service.example",
                "type", "email_auth", "authed_email", pending[1]));
        return Reply.ok();
    }

    /** ok unless the credentials sent are wrong or their account is locked. */
    private Reply lock(Req r) {
        if (r.param("username") == null) {
            return Reply.ok();
        }
        Account account = r.account();
        if (account == null) {
            return Reply.error("user/auth/invalid");
        }
        return account.locked ? Reply.error("user/account/locked") : Reply.ok();
    }

    /** ok when an account has this phone number, nickname and ID; BeginActivity then restores it. */
    private Reply relief(Req r) {
        Account account = mStore.find("id", r.param("id"));
        if (account != null && String.valueOf(r.param("mNumber")).equals(account.get("number"))
                && String.valueOf(r.param("nickname")).equals(account.get("nickname"))) {
            return Reply.ok();
        }
        return Reply.error("user/relief/not_found");
    }

    /** The account of username/password is deleted, with its tokens' access. */
    private Reply withdraw(Req r) {
        Account account = r.account();
        if (account == null) {
            return Reply.error("user/auth/invalid");
        }
        mStore.accounts.remove(account.username);
        return Reply.ok();
    }

    /** GET username: the account locks itself out before its data is cleared on the device. */
    private Reply lockMyself(Req r) {
        Account account = r.tokenAccount();
        if (!account.username.equals(r.param("username"))) {
            return Reply.json(403, map("code", 4030));
        }
        account.locked = true;
        return Reply.json(200, map("result", "ok"));
    }

    /** The caller's self-introduction: GET reads, POST adds (409 when there is one), PUT changes, DELETE drops it. */
    private Reply introduction(Req r) {
        Account account = r.tokenAccount();
        String value = account.get("introduction");
        switch (r.method) {
            case "GET":
                return Reply.json(200, map("value", value == null ? "" : value));
            case "POST":
                if (value != null) {
                    return Reply.json(409, map("code", 4090));
                }
                // fall through
            case "PUT":
                String sent = r.param("value");
                if (sent == null || sent.isEmpty()) {
                    return Reply.json(400, map("code", 4000));
                }
                account.set("introduction", sent);
                for (String peer : account.peers) {
                    mBroker.iq(peer, map("mtype", "iq", "from", mBroker.jid(account.username), "type", "set",
                            "introduction", sent));
                }
                return Reply.json(200, map("value", sent));
            case "DELETE":
                return Reply.json(200, map("is_deleted", account.p.remove("introduction") != null));
            default:
                return Reply.json(405, map("code", 405));
        }
    }

    /** POST username/password, or PUT refresh_token: a new access token. */
    private Reply auth(Req r) {
        boolean refresh = "PUT".equals(r.method);
        Account account = refresh ? mStore.byRefreshToken(r.param("refresh_token"))
                : r.account();
        if (account == null) {
            return Reply.json(refresh ? 403 : 401, map("code", refresh ? 4030 : 4010));
        }
        String[] token = mStore.issueToken(account);
        return Reply.json(200, map("accessToken", token[0], "refreshToken", token[1],
                "expiresIn", Long.parseLong(mStore.config.get("expires_in"))));
    }

    private static void setPhoto(Account account, Req r) {
        account.set("photo_type", r.param("photo[type]"));
        account.set("photo_binval", r.param("photo[binval]"));
    }

    /** The account's card as vcard.php and begin.php answer it. */
    private static Map<String, Object> profile(Account a) {
        Map<String, Object> profile = new LinkedHashMap<>(a.p);
        profile.remove("login_pass");
        profile.remove("photo_type");
        profile.remove("photo_binval");
        profile.put("user", a.username);
        profile.put("username", a.username);
        profile.put("user_id", a.userId);
        if (a.get("photo_binval") != null) {
            profile.put("photo", map("type", a.get("photo_type"), "binval", a.get("photo_binval")));
        }
        return profile;
    }

    private static Map<String, Object> statuses(Map<String, String> list) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : list.entrySet()) {
            result.put(e.getKey(), map("status", e.getValue()));
        }
        return result;
    }
}
