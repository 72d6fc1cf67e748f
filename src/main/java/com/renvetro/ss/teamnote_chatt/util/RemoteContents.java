/*
 * Performs blocking HTTP GET and POST calls through Apache HttpClient and returns the response
 * body as a string, or null on failure. get and post turn a Bundle into name-value pairs: GET
 * places them URL-encoded in the query and POST sends them as a UTF-8 form body. Both map the URI
 * through Api.toServer and copy optional headers onto the request. Each call builds a new client
 * with an 8-second connect and 10-second read timeout and shuts it down afterwards. isStatus picks
 * which shared response handler converts the response, and the calling thread waits for the whole
 * exchange.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.net.Uri;
import android.os.Bundle;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.task.handler.ResponseHandlerImpl;
import com.renvetro.ss.teamnote_chatt.task.handler.ResponseHandlerImplWithStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RemoteContents {
    private static final String TAG = RemoteContents.class.getSimpleName();
    /**
     * Both handlers are shared by all calls; isStatus selects mResponseHandlerWithStatus,
     * otherwise this one is used.
     */
    private static ResponseHandler<String> mResponseHandler = new ResponseHandlerImpl();
    private static ResponseHandler<String> mResponseHandlerWithStatus = new ResponseHandlerImplWithStatus();

    /**
     * Attaches entity, which may be null, to a body-carrying request and executes it. Protocol and
     * I/O errors are printed and yield null, and the finally block shuts the client down on every
     * path.
     */
    private static String request(HttpEntityEnclosingRequestBase httpRequest, StringEntity entity, boolean isStatus) {
        String result = null;

        if (httpRequest != null) {
            httpRequest.setEntity(entity);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            try {
                if (isStatus) {
                    result = httpClient.execute(httpRequest, mResponseHandlerWithStatus);
                } else {
                    result = httpClient.execute(httpRequest, mResponseHandler);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    /**
     * Bodiless GET counterpart of the method above, with the same timeouts, handler choice and
     * null-on-failure result.
     */
    private static String request(HttpGet httpRequest, boolean isStatus) {
        String result = null;
        if (httpRequest != null) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            try {
                if (isStatus) {
                    result = httpClient.execute(httpRequest, mResponseHandlerWithStatus);
                } else {
                    result = httpClient.execute(httpRequest, mResponseHandler);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    public static String get(final String uri, Bundle param) {
        return get(uri, param, null, false);
    }

    /**
     * param is optional; when present its pairs are appended as a query before Api.toServer maps
     * the URI. Headers are converted the same way, so an array value becomes repeated setHeader
     * calls where the last one wins.
     */
    public static String get(final String uri, Bundle param, Bundle headers, boolean isStatus) {
        String baseUri;

        if (param != null) {
            baseUri = joinUriQuery(uri, param);
        } else {
            baseUri = uri;
        }

        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName() + " / get url = " + baseUri);
        HttpGet httpRequest = new HttpGet(Api.toServer(baseUri));
        String result;
        if (headers != null) {
            ArrayList<NameValuePair> headerPairs = convertNameValuePaier(uri, headers);

            for (NameValuePair argPair : headerPairs) {
                httpRequest.setHeader(argPair.getName(), argPair.getValue());
            }
        }

        result = request(httpRequest, isStatus);

        Logger.dbg(TAG, "[" + uri + "] result : " + result);
        return result;
    }

    /**
     * Nối param vào url
     *
     * @param uri    Url
     * @param params Parameter
     * @return Url mới
     */
    public static String joinUriQuery(final String uri, Bundle params) {
        // Always appends '?', so uri must not already contain a query. Example: uri "/a" with x="1
        // 2" and y="3" gives "/a?x=1%202&y=3", with pairs in the Bundle's key-set order; an empty
        // Bundle returns uri unchanged.
        String baseUri = uri;
        ArrayList<NameValuePair> queryPairs = convertNameValuePaier(uri, params);
        int size = queryPairs.size();
        if (queryPairs.size() > 0) {
            StringBuilder sb = new StringBuilder(uri);
            sb.append("?");
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    sb.append("&");
                }
                NameValuePair argPair = queryPairs.get(i);
                sb.append(Uri.encode(argPair.getName()));
                sb.append("=");
                sb.append(Uri.encode(argPair.getValue()));
            }
            baseUri = sb.toString();
        }
        return baseUri;
    }

    public static String post(final String uri, Bundle bundle) {
        return post(uri, bundle, null, false);
    }

    /**
     * param must be non-null because its key set is iterated; headers are optional.
     */
    public static String post(final String uri, Bundle param, Bundle headers, boolean isStatus) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName() + " / post url = " + uri);
        HttpPost httpRequest = new HttpPost(Api.toServer(uri));
        if (headers != null) {
            ArrayList<NameValuePair> headerPairs = convertNameValuePaier(uri, headers);

            for (NameValuePair argPair : headerPairs) {
                Logger.dbg(TAG, "Header nickname : " + argPair.getName() + " / value : " + argPair.getValue());
                httpRequest.setHeader(argPair.getName(), argPair.getValue());
            }
        }

        String result;

        ArrayList<NameValuePair> queryPairs = convertNameValuePaier(uri, param);
        UrlEncodedFormEntity entity = null;
        try {
            // If the encoding were unsupported, entity stays null and the request goes out without
            // a body.
            entity = new UrlEncodedFormEntity(queryPairs, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        result = request(httpRequest, entity, isStatus);

        Logger.dbg(TAG, "[" + uri + "] result : " + result);
        return result;
    }

    /**
     * Convert Bundle sang List<NameValuePair></>
     *
     * @param uri    Url
     * @param params parameter
     */
    private static ArrayList<NameValuePair> convertNameValuePaier(final String uri, Bundle params) {
        // Null values are skipped. An object array expands into one pair per element under the
        // same key, so ids=String[]{"a","b"} gives ids=a and ids=b; a primitive array fails the
        // Object[] cast. Every other value becomes text through String.valueOf.
        ArrayList<NameValuePair> queryPairs = new ArrayList<>();
        for (String key : params.keySet()) {
            Object item = params.get(key);
            if (item != null) {
                if (item.getClass().isArray()) {
                    Object[] itemArray = (Object[]) item;
                    for (Object value : itemArray) {
                        String strValue = String.valueOf(value);
                        Logger.dbg(TAG, "[" + uri + "] parameter key : " + key + " / value : " + strValue);
                        queryPairs.add(new BasicNameValuePair(key, strValue));
                    }
                } else {
                    String value = String.valueOf(item);
                    Logger.dbg(TAG, "[" + uri + "] parameter key : " + key + " / value : " + value);
                    queryPairs.add(new BasicNameValuePair(key, value));
                }
            }
        }
        return queryPairs;
    }
}
