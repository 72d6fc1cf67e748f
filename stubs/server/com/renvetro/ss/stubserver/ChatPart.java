// Stand-in for the app's backend, which cannot be had here: the chat's endpoints (party rooms and
// the names a user gives contacts).
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /api/001/party.php: mode=open makes a party of the caller and members[], entry adds members[],
 * get lists the members, leave takes the caller out and announces it to the others; each answers
 * {partyname, userList}. The members go into Store.rooms, so the relay reaches each of them.
 * /api/001/roster.php: PUT jid + target_nickname keeps the name the caller gives that contact.
 */
final class ChatPart implements StubServer.Part {

    private Store mStore;
    private Broker mBroker;

    @Override
    public void register(Http http) {
        mStore = http.store;
        mBroker = http.broker;
        http.on("/api/001/party.php", this::party);
        http.on("/api/001/roster.php", this::roster);
    }

    private Reply party(Req r) {
        Account account = r.account();
        if (account == null) {
            return Reply.error("user/auth/invalid");
        }
        String mode = String.valueOf(r.param("mode"));
        String name = "open".equals(mode) ? "party." + Store.random(8) : r.param("partyname");
        Set<String> members = "open".equals(mode) ? ConcurrentHashMap.<String>newKeySet() : mStore.rooms.get(String.valueOf(name));
        if (members == null || !"open".equals(mode) && !members.contains(account.username)) {
            return Reply.error("party/partyname/not_found");
        }
        switch (mode) {
            case "open":
                members.add(account.username);
                mStore.rooms.put(name, members);
                // fall through: the members are added as on entry
            case "entry":
                for (String member : r.params("members[]")) {
                    if (mStore.account(member) != null) {
                        members.add(mStore.account(member).username);
                    }
                }
                break;
            case "get":
                break;
            case "leave":
                members.remove(account.username);
                mBroker.announce(name + "@broadcast.messaging.example", members, map("party", name,
                        "extra", "{\"type\":\"leave\",\"operator\":\"" + account.username + "\"}"));
                break;
            default:
                return Reply.error("system/mode/invalid");
        }
        return Reply.ok("mode", mode, "partyname", name, "userList", new ArrayList<>(members));
    }

    private Reply roster(Req r) {
        Account account = r.account();
        Account target = mStore.account(r.param("jid"));
        if (account == null || target == null || !"PUT".equals(r.method)) {
            return Reply.json(200, map("code", "4000"));
        }
        account.nicknames.put(target.username, String.valueOf(r.param("target_nickname")));
        return Reply.json(200, map("code", "2000"));
    }
}
