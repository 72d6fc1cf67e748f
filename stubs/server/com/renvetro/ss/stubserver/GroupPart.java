// Stand-in for the app's backend, which cannot be had here: group chats (create, invite, join,
// refuse, rename, remove a member, leave).
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /api/001/group.php. mode=create makes group.x of the caller with invites[]; update renames it,
 * changes its photo and invites more; cancel withdraws invites[]; join and refuse answer an
 * invitation; leave takes the caller out; remove takes targetUsername out; get lists the group.
 * Each answers {mode, groupname, members, invites}. Members are Store.rooms (so the relay reaches
 * each), the name and photo Store.cards (vcard.php answers them), the invited Store.invites. Who
 * gains or loses the group hears it by an iq roster query (":all" member, ":inv" invited, action
 * remove), and everyone in it gets the group's new vCard on a rename. Members and the invited
 * stand under the names the app gave (a team member's chat name, as the team's rosters hold it),
 * and the caller is found under any name of its account.
 */
final class GroupPart implements StubServer.Part {

    static final String DOMAIN = "@messaging.example";

    private Store mStore;
    private Broker mBroker;

    @Override
    public void register(Http http) {
        mStore = http.store;
        mBroker = http.broker;
        http.on("/api/001/group.php", this::group);
    }

    /**
     * The roster entries of the groups username is in (":all") or invited to (":inv"), as
     * contact.php lists them, but those among listed (its own roster's users).
     */
    static List<Map<String, Object>> rosterOf(Store store, String username, Set<String> listed) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Set<String>> room : store.rooms.entrySet()) {
            String group = room.getKey();
            Set<String> invited = store.invites.getOrDefault(group, Collections.<String>emptySet());
            String gname = entry(store, room.getValue(), username) != null ? ":all"
                    : entry(store, invited, username) != null ? ":inv" : null;
            if (group.startsWith("group.") && gname != null && !listed.contains(group)) {
                Map<String, Object> card = store.cards.getOrDefault(group, Collections.<String, Object>emptyMap());
                list.add(map("jid", group + DOMAIN, "nickname", card.get("nickname"),
                        "groups", Collections.singletonList(gname)));
            }
        }
        return list;
    }

    private Reply group(Req r) {
        String mode = String.valueOf(r.param("mode"));
        Account account = r.account();
        if ("create".equals(mode)) {
            if (account == null) {
                return Reply.error("user/auth/invalid");
            }
            String group = "group." + Store.random(8);
            mStore.rooms.put(group, ConcurrentHashMap.<String>newKeySet());
            mStore.invites.put(group, ConcurrentHashMap.<String>newKeySet());
            mStore.rooms.get(group).add(account.username);
            tell(account.username, group, ":all", null);
            return update(r, group, mode);
        }
        String group = Broker.user(String.valueOf(r.param("groupname")));
        Set<String> members = mStore.rooms.get(group);
        Set<String> invited = mStore.invites.get(group);
        if (members == null || invited == null) {
            return Reply.error("group/groupname/not_found");
        }
        if ("get".equals(mode)) {
            return reply(mode, group);
        }
        if ("remove".equals(mode)) {
            String target = Broker.user(String.valueOf(r.param("targetUsername")));
            if (!members.remove(target)) {
                return Reply.error("group/targetUsername/not_found");
            }
            tell(target, group, "", "remove");
            return reply(mode, group);
        }
        if (account == null) {
            return Reply.error("user/auth/invalid");
        }
        String me = account.username;
        String mine = entry(mStore, "leave".equals(mode) ? members : invited, me);
        switch (mode) {
            case "update":
            case "cancel":
                if (entry(mStore, members, me) == null) {
                    return Reply.error("group/username/not_member");
                }
                if ("update".equals(mode)) {
                    return update(r, group, mode);
                }
                for (String user : r.params("invites[]")) {
                    if (invited.remove(Broker.user(user))) {
                        tell(Broker.user(user), group, "", "remove");
                    }
                }
                return reply(mode, group);
            case "join":
            case "refuse":
                if (mine == null || !invited.remove(mine)) {
                    return Reply.error("group/username/not_invited");
                }
                if ("join".equals(mode)) {
                    members.add(mine);
                }
                tell(me, group, "join".equals(mode) ? ":all" : "", "join".equals(mode) ? null : "remove");
                return reply(mode, group);
            case "leave":
                if (mine == null || !members.remove(mine)) {
                    return Reply.error("group/username/not_member");
                }
                tell(me, group, "", "remove");
                return reply(mode, group);
            default:
                return Reply.error("system/mode/invalid");
        }
    }

    /** create/update: the name and photo become the group's card, invites[] are invited. */
    private Reply update(Req r, String group, String mode) {
        String name = r.param("gnickname");
        if (name == null || name.trim().isEmpty()) {
            return Reply.error("group/gnickname/empty");
        }
        Map<String, Object> card = map("nickname", name.trim());
        if (r.param("gphoto[binval]") != null && !r.param("gphoto[binval]").isEmpty()) {
            card.put("photo", map("type", r.param("gphoto[type]"), "binval", r.param("gphoto[binval]")));
        }
        mStore.cards.put(group, card);
        Set<String> members = mStore.rooms.get(group);
        Set<String> invited = mStore.invites.get(group);
        for (String user : r.params("invites[]")) {
            Account invitee = mStore.account(user);
            if (invitee != null && entry(mStore, members, invitee.username) == null
                    && entry(mStore, invited, invitee.username) == null && invited.add(Broker.user(user))) {
                tell(invitee.username, group, ":inv", null);
            }
        }
        Map<String, Object> photo = (Map<String, Object>) card.get("photo");
        Map<String, Object> vcard = map("mtype", "iq", "from", group + DOMAIN, "type", "set",
                "vCard", map("nickname", card.get("nickname"),
                        "photo_type", photo == null ? null : photo.get("type"),
                        "photo_binval", photo == null ? null : photo.get("binval")));
        for (String user : members) {
            mBroker.iq(user, vcard);
        }
        for (String user : invited) {
            mBroker.iq(user, vcard);
        }
        return reply(mode, group);
    }

    /** The name under which username's account stands in names, or null. */
    static String entry(Store store, Set<String> names, String username) {
        for (String name : names) {
            Account account = store.account(name);
            if (account != null && account.username.equals(username)) {
                return name;
            }
        }
        return null;
    }

    /** Tells username by iq that its roster entry of group is now in gname (":all", ":inv", "" none). */
    private void tell(String username, String group, String gname, String action) {
        mBroker.iq(username, map("mtype", "iq", "type", "set", "query",
                Collections.singletonList(map("jid", group + DOMAIN, "group", gname, "action", action))));
    }

    private Reply reply(String mode, String group) {
        return Reply.ok("mode", mode, "groupname", group,
                "members", new ArrayList<>(mStore.rooms.get(group)),
                "invites", new ArrayList<>(mStore.invites.get(group)));
    }
}
