/*
 * Turns an Apache HTTP response into a body string, treating any reply other than 200 as a failure
 * unless its own JSON says it succeeded. It keeps no state between calls, so one instance can
 * serve many requests.
 */
package com.renvetro.ss.teamnote_chatt.task.handler;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Returns the response body on HTTP 200. For other status codes the body is
 * returned only if it is a JSON object whose "code" is absent or 2000;
 * otherwise the response will be an empty string.
 */
public class ResponseHandlerImpl implements ResponseHandler {

    final String encoding;

    public ResponseHandlerImpl() {
        super();
        encoding = "utf-8";
    }

    @Override
    public String handleResponse(final HttpResponse response)
            throws ClientProtocolException, IOException {
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK) {
            // On 200 the body comes back as text with no JSON check, so an empty or non-JSON body
            // is returned as it is.
            return EntityUtils.toString(response.getEntity(), "utf-8");
        } else {
            if (response.getEntity() != null) {
                String body = EntityUtils.toString(response.getEntity(),
                        "utf-8");
                // Only text that starts with a brace is parsed, so an HTML or plain-text error
                // page goes straight to the final empty-string return.
                if (!TextUtils.isEmpty(body) && body.startsWith("{")) {
                    try {
                        Gson gson = new Gson();
                        JsonObject object = gson.fromJson(body.toString(),
                                JsonObject.class);
                        // Example: {"code":4001} gives "", while {"code":2000} or {"msg":"x"}
                        // gives the body. A non-numeric code or malformed JSON throws, is caught
                        // below and also ends in "".
                        if (object.get("code") != null
                                && object.get("code").getAsLong() != 2000) {
                            return "";
                        }
                        return body;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return "";
    }

}
