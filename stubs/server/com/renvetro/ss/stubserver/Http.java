// Stand-in for the app's backend, which cannot be had here: the HTTP core of the stand-in server
// (routing by path whatever the host, request parsing, replies).
package com.renvetro.ss.stubserver;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes each request by its path to the handler a part registered, and turns the handler's
 * reply into the HTTP response. Paths may hold {name} segments, read back with Req.var(name).
 */
final class Http implements HttpHandler {

    /** Answers one request. */
    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /** Thrown by a handler (or Req) to answer at once, e.g. with 403 for a bad token. */
    static final class Fail extends RuntimeException {
        final Reply reply;

        Fail(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    final Store store;
    final Broker broker;
    private final Map<String, Handler> mExact = new HashMap<>();
    private final List<Object[]> mPatterns = new ArrayList<>();

    Http(Store store, Broker broker) {
        this.store = store;
        this.broker = broker;
    }

    /** Registers a handler for a path such as "/api/001/begin.php" or "/service/v1/team/{team_id}". */
    void on(String path, Handler handler) {
        if (!path.contains("{")) {
            mExact.put(path, handler);
            return;
        }
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(path.substring(last)));
        mPatterns.add(new Object[]{Pattern.compile(regex.toString()), names, handler});
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req(exchange, store);
            Handler handler = mExact.get(req.path);
            for (int i = 0; handler == null && i < mPatterns.size(); i++) {
                Matcher m = ((Pattern) mPatterns.get(i)[0]).matcher(req.path);
                if (m.matches()) {
                    List<String> names = (List<String>) mPatterns.get(i)[1];
                    for (int j = 0; j < names.size(); j++) {
                        req.vars.put(names.get(j), m.group(j + 1));
                    }
                    handler = (Handler) mPatterns.get(i)[2];
                }
            }
            reply = handler == null ? Reply.json(404, map("code", 404)) : handler.handle(req);
        } catch (Fail fail) {
            reply = fail.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, map("code", 500));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply.body);
        }
    }

    /** An ordered map from alternating keys and values; null values are left out. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    /** One parsed request: method (after _method), path, query and body parameters, uploads. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> vars = new HashMap<>();
        final Map<String, List<String>> params = new LinkedHashMap<>();
        /** Uploaded files by part name: {file name, content type, bytes}. */
        final Map<String, Object[]> files = new HashMap<>();
        /** The request body as sent. */
        final byte[] body;
        private final HttpExchange mExchange;
        private final Store mStore;

        Req(HttpExchange exchange, Store store) throws IOException {
            mExchange = exchange;
            mStore = store;
            path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            parseForm(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            String type = header("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
            String tunnelled = param("_method");
            method = tunnelled != null ? tunnelled.toUpperCase() : exchange.getRequestMethod();
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        String var(String name) {
            return vars.get(name);
        }

        String header(String name) {
            return mExchange.getRequestHeaders().getFirst(name);
        }

        /** The account named by the username/password parameters, or null. */
        Store.Account account() {
            return mStore.login(param("username"), param("password"));
        }

        /** The account of the "Authorization: OAuth <token>" header; answers 403 when invalid. */
        Store.Account tokenAccount() {
            String auth = header("Authorization");
            Store.Account account = auth != null && auth.startsWith("OAuth ")
                    ? mStore.byToken(auth.substring(6).trim()) : null;
            if (account == null) {
                throw new Fail(Reply.json(403, map("code", 4030)));
            }
            return account;
        }

        private void add(String name, String value) {
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    add(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (IllegalArgumentException | IOException e) {
                    add(name, value);
                }
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) {
                    continue;
                }
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (file.find()) {
                    Matcher type = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(head);
                    files.put(name.group(1), new Object[]{file.group(1),
                            type.find() ? type.group(1) : "application/octet-stream", bytes});
                } else {
                    add(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** An HTTP reply: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            String json = new GsonBuilder().disableHtmlEscaping().create().toJson(value);
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        /** The legacy API's success: {"status":"ok", ...}. */
        static Reply ok(Object... keysAndValues) {
            Map<String, Object> map = map("status", "ok");
            map.putAll(map(keysAndValues));
            return json(200, map);
        }

        /** The legacy API's failure: {"status":"error","detail":"area/field/reason"}. */
        static Reply error(String detail) {
            return json(200, map("status", "error", "detail", detail));
        }

        static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body);
        }
    }
}
