// Stand-in for Twitter's API, which cannot be had here: the OAuth 1.0a sign-in and the status
// update that twitter4j makes for the app's share screen (TwitterShareActivity). StubServer points
// twitter4j here through twitter4j's own configuration properties.
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * Under /twitter: oauth/request_token (POST oauth_callback) issues a request token;
 * oauth/authorize?oauth_token= is the page the user's browser shows, whose links go back to the
 * callback with an oauth_verifier (Authorize app) or with denied (Cancel); oauth/access_token
 * (POST oauth_verifier, the request token in the OAuth header) trades that verifier for an access
 * token; 1.1/statuses/update.json (POST status, the access token in the header) posts the status,
 * kept in /stub/outbox as {to: twitter, text}.
 */
final class TwitterPart implements StubServer.Part {

    /** Where twitter4j reaches this part, under the server's address. */
    static final String PATH = "/twitter";

    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    /** Request token -> {callback, verifier once the page was shown}. */
    private final Map<String, String[]> mRequests = new ConcurrentHashMap<>();
    /** Access tokens handed out. */
    private final Set<String> mAccess = ConcurrentHashMap.newKeySet();
    private final AtomicLong mStatusIds = new AtomicLong(1000);

    @Override
    public void register(Http http) {
        Store store = http.store;
        http.on(PATH + "/oauth/request_token", r -> {
            String token = Store.random(12);
            mRequests.put(token, new String[]{r.param("oauth_callback"), null});
            return form("oauth_token=" + token + "&oauth_token_secret=" + Store.random(12) + "&oauth_callback_confirmed=true");
        });
        http.on(PATH + "/oauth/authorize", r -> {
            String token = r.param("oauth_token");
            String[] request = token == null ? null : mRequests.get(token);
            if (request == null || request[0] == null) {
                return new Reply(404, "text/html; charset=utf-8", "<p>This page is no longer valid.</p>".getBytes(StandardCharsets.UTF_8));
            }
            request[1] = Store.random(12);
            String back = request[0] + (request[0].contains("?") ? "&" : "?");
            String page = "<p>Authorize the app to use your account?</p>\n"
                    + "<a href=\"" + back + "oauth_token=" + token + "&oauth_verifier=" + request[1] + "\">Authorize app</a>\n"
                    + "<a href=\"" + back + "denied=" + token + "\">Cancel</a>\n";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        http.on(PATH + "/oauth/access_token", r -> {
            String token = headerToken(r);
            String[] request = token == null ? null : mRequests.get(token);
            if (request == null || request[1] == null || !request[1].equals(r.param("oauth_verifier"))) {
                return new Reply(401, "text/plain; charset=utf-8", "Invalid request token.".getBytes(StandardCharsets.UTF_8));
            }
            mRequests.remove(token);
            String access = Store.random(16);
            mAccess.add(access);
            return form("oauth_token=" + access + "&oauth_token_secret=" + Store.random(16));
        });
        http.on(PATH + "/1.1/statuses/update.json", r -> {
            String token = headerToken(r);
            if (token == null || !mAccess.contains(token)) {
                return Reply.json(401, map("errors", new Object[]{map("code", 89, "message", "Invalid or expired token.")}));
            }
            String status = r.param("status");
            store.outbox.add(map("to", "twitter", "text", status));
            long id = mStatusIds.incrementAndGet();
            String created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
            return Reply.json(200, map("id", id, "id_str", String.valueOf(id), "text", status, "created_at", created));
        });
    }

    /** The oauth_token of the request's OAuth header, or null. */
    private static String headerToken(Req r) {
        String auth = r.header("Authorization");
        Matcher m = TOKEN.matcher(auth == null ? "" : auth);
        return m.find() ? m.group(1) : null;
    }

    private static Reply form(String body) {
        return new Reply(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }
}
