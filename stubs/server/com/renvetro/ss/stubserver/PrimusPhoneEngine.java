// Stand-in for libPrimusPhoneSDK.so, the native SIP engine behind library.primus_phone (a device
// library that cannot run here): a Robolectric shadow of PrimusPhoneHelper's native methods
// (robolectric.properties names it), which registers the SIP account at the stand-in server's SIP
// switch (/phone/v1/sip/*), passes the app's requests on and hands the switch's events back
// through PP_callback, in the engine's own text form.
package com.renvetro.ss.stubserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import library.primus_phone.PrimusPhoneHelper;

/**
 * The engine's requests are texts such as "DIAL\nACCOUNT: 1\nTO: s1002\n\n"; ACCOUNTADD keeps the
 * account (USERNAME, PASSWORD, DOMAIN: the switch's host), REGISTER reports
 * "REGISTER\nSTATUS: START" and then OK or FAIL, and the other requests go to the switch one after
 * another. While registered a thread fetches the switch's events for the account.
 */
@Implements(PrimusPhoneHelper.class)
public class PrimusPhoneEngine {

    @RealObject
    private PrimusPhoneHelper mHelper;

    private final ExecutorService mRequests = Executors.newSingleThreadExecutor();
    private volatile boolean mStarted;
    private volatile boolean mRegistered;
    private String mBase;
    private String mUser;
    private String mPassword;

    @Implementation
    protected int PP_start(String useragent) {
        mStarted = true;
        return 0;
    }

    @Implementation
    protected int PP_stop() {
        if (mRegistered) {
            mRegistered = false;
            final String user = mUser;
            mRequests.execute(() -> post("request", "user", user, "request", "UNREGISTER\n\n"));
        }
        mStarted = false;
        return 0;
    }

    @Implementation
    protected int PP_request(String request) {
        if (!mStarted) {
            return -1;
        }
        String[] lines = request.trim().split("\n");
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            String[] keyValue = lines[i].split(":", 2);
            params.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : "");
        }
        if ("ACCOUNTADD".equals(lines[0])) {
            mUser = params.get("USERNAME");
            mPassword = params.containsKey("PASSWORD") ? params.get("PASSWORD") : "";
            mBase = "http://" + params.get("DOMAIN");
        } else if ("REGISTER".equals(lines[0])) {
            mRequests.execute(this::register);
        } else if (mRegistered) {
            mRequests.execute(() -> post("request", "user", mUser, "request", request));
        }
        return 0;
    }

    private void register() {
        callback("REGISTER\nSTATUS: START");
        String status = mUser == null ? "FAIL" : post("register", "user", mUser, "password", mPassword);
        if (!"OK".equals(status)) {
            callback("REGISTER\nSTATUS: FAIL");
            return;
        }
        mRegistered = true;
        final String user = mUser;
        Thread events = new Thread(() -> {
            while (mRegistered && user.equals(mUser)) {
                String text = post("events", "user", user);
                if (text == null) {
                    return;
                }
                for (String event : text.split("\u001e")) {
                    if (!event.isEmpty() && mRegistered) {
                        callback(event);
                    }
                }
            }
        }, "PrimusPhoneEngine events");
        events.setDaemon(true);
        events.start();
        callback("REGISTER\nSTATUS: OK");
    }

    private void callback(String event) {
        if (mStarted) {
            mHelper.PP_callback(event);
        }
    }

    /** Posts a form to the switch; its text answer, or null when it cannot be reached or refuses. */
    private String post(String path, String... keysAndValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                form.append(form.length() > 0 ? "&" : "").append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(keysAndValues[i + 1]), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(mBase + "/phone/v1/sip/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setReadTimeout((int) DrawPart.PING_INTERVAL * 2);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
