// Stand-in for the app's backend, which cannot be had here: the paths through which tests and the
// start command seed and inspect the stand-in server (no app calls them).
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /stub/config: GET shows, POST sets the server's settings (vname, vcode, force_version, popup,
 * anyone_chat_call for the version check; expires_in of access tokens).
 * /stub/accounts: GET lists the accounts; POST username + locked=1|0 locks one out (the app is
 * told by an iq of type lockout) or lets it in again.
 * /stub/outbox: the SMS codes and mails the server sent, with the links they hold.
 */
final class SeedPart implements StubServer.Part {

    @Override
    public void register(Http http) {
        Store store = http.store;
        http.on("/stub/config", r -> {
            for (String name : r.params.keySet()) {
                store.config.put(name, r.param(name));
            }
            return Reply.json(200, store.config);
        });
        http.on("/stub/accounts", r -> {
            Account locked = store.account(r.param("username"));
            if (locked != null && r.param("locked") != null) {
                locked.locked = "1".equals(r.param("locked"));
                if (locked.locked) {
                    http.broker.iq(locked.username, map("mtype", "iq", "type", "lockout"));
                }
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Account a : store.accounts.values()) {
                Map<String, Object> item = map("username", a.username, "password", a.password,
                        "user_id", a.userId, "locked", a.locked);
                item.putAll(a.p);
                list.add(item);
            }
            return Reply.json(200, list);
        });
        http.on("/stub/outbox", r -> Reply.json(200, store.outbox));
    }
}
