/*
 * Builds one JSON string holding the HTTP status under "http_status", so a caller can read the
 * status and the server's fields from a single value. When the body is a JSON object the status is
 * merged into it; on errors with no usable body an object holding only the status is built.
 */
package com.renvetro.ss.teamnote_chatt.task.handler;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvetro.ss.teamnote_chatt.Logger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Returns the response as a JSON object with an added "http_status" property.
 * An empty string is returned when a JSON body cannot be produced.
 */
public class ResponseHandlerImplWithStatus implements ResponseHandler<String> {

    final String encoding;

    public ResponseHandlerImplWithStatus() {
        super();
        encoding = "utf-8";
    }

    @Override
    public String handleResponse(final HttpResponse response)
            throws ClientProtocolException, IOException {
        JsonObject object = null;
        int status = response.getStatusLine().getStatusCode();
        Logger.dbg("#ResponseHandler status = " + status);
        if (status == HttpStatus.SC_OK) {
            String body = EntityUtils.toString(response.getEntity(), "utf-8");
            // On 200, a body that is empty or does not start with a brace is not wrapped and falls
            // through to "". The error branch below handles the same case differently.
            if (!TextUtils.isEmpty(body) && body.startsWith("{")) {
                Gson gson = new Gson();
                object = gson.fromJson(body.toString(), JsonObject.class);
                // Example: {"a":1} with status 200 becomes {"a":1,"http_status":200}. An existing
                // http_status key in the body is overwritten.
                object.addProperty("http_status", status);
                return object.toString();
            }
        } else {
            if (response.getEntity() != null) {
                String body = EntityUtils.toString(response.getEntity(),
                        "utf-8");
                if (!TextUtils.isEmpty(body) && body.startsWith("{")) {
                    try {
                        Gson gson = new Gson();
                        object = gson.fromJson(body.toString(), JsonObject.class);
                        object.addProperty("http_status", status);
                        return object.toString();
                    } catch (Exception e) {
                        // A brace-led error body that Gson cannot parse ends here and yields "",
                        // not a status-only object.
                        e.printStackTrace();
                    }
                } else {
                    // Non-JSON error text is dropped. For example, a 502 with an HTML page becomes
                    // {"http_status":502}.
                    object = new JsonObject();
                    object.addProperty("http_status", status);
                    return object.toString();
                }
            } else {
                object = new JsonObject();
                object.addProperty("http_status", status);
                return object.toString();
            }
        }
        return "";
    }

}
