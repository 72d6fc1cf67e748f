/*
 * Builds Retrofit clients for ApiServiceInterface: createService calls restClient, which pairs the
 * OkHttpClient from configClient with a Gson converter and an RxJava 2 call adapter. configClient
 * takes the token from App, then from TokenManager, and keeps the token and a header interceptor
 * in fields of this object. Those fields are shared by every client built from the same instance.
 * Each createService call builds a fresh client and Retrofit and repeats the token lookup.
 */
package com.renvetro.ss.teamnote_chatt.ui.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class AppService {

    private static AppService sAppService;
    private Activity mActivity;
    private static final int DEFAULT_TIMEOUT = 5;
    private static final String TAG = "AppService";

    private String accessToken = "";
    private okhttp3.Interceptor headerIntercept;

    public AppService() {
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public static AppService getInstance() {
        if (null == sAppService) {
            sAppService = new AppService();
        }
        return sAppService;
    }

    /**
     * peekBody copies the response body into memory, so the caller can still read the original.
     * Elapsed nanoseconds are divided by 1e6, so 123,400,000 ns prints as 123.4ms.
     */
    class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {

            okhttp3.Request request = chain.request().newBuilder().build();

            long t1 = System.nanoTime();
            Log.d(TAG, String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers()));
            Log.d(TAG, "REQUEST BODY ===== " + bodyToString(request));

            Response response = chain.proceed(request);
            long t2 = System.nanoTime();
            Log.d(TAG, String.format("Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));
            ResponseBody peekBody = response.peekBody(Long.MAX_VALUE);
            Log.d(TAG, "RESPONSE BODY =====" + " " + peekBody.string());

            return response;
        }
    }

    private OkHttpClient configClient(final Context context, final boolean addAccessToken) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Seeds accessToken from App, so the checks below see a token even if the callback has not
        // run yet.
        accessToken = ((App) context.getApplicationContext()).getToken();
        // The header interceptor is only installed once the token callback has delivered a token
        TokenManager.getToken((App) context.getApplicationContext(), new TokenManager.TokenCallback() {
            @Override
            public void onLoadFinished(String token) {
                if (!TextUtils.isEmpty(token)) {
                    accessToken = token;
                    // Reads the accessToken field on each request, so later setAccessToken calls
                    // change the header sent. The interceptor stays in headerIntercept, and later
                    // clients reuse it with this call's addAccessToken value until another
                    // callback replaces it.
                    headerIntercept = new okhttp3.Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            okhttp3.Request request = chain.request();
                            okhttp3.Request.Builder builder = request.newBuilder();
                            if (addAccessToken) {
                                // header replaces any existing Accept value, while addHeader
                                // appends Authorization as "OAuth " followed by the token.
                                builder.header("Accept", "application/json").addHeader("Authorization",
                                        "OAuth " + accessToken);
                            } else {
                                builder.header("Accept", "application/json");
                            }
                            request = builder.build();
                            return chain.proceed(request);
                        }
                    };
                }
            }
        });

        Log.d(TAG, "accessToken present = " + !TextUtils.isEmpty(accessToken));
        // An empty token is only logged; the client is still built and returned.
        if (TextUtils.isEmpty(accessToken)) {
            Log.e(TAG, "Access token is null, abort processing...");
        }

        builder.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        // Added only if headerIntercept is already set at this point. As a network interceptor it
        // edits the request actually written to the connection.
        if (headerIntercept != null)
            builder.addNetworkInterceptor(headerIntercept);
        // Replaces the 5-second DEFAULT_TIMEOUT set above, so connections get 10 seconds.
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);

        return builder.build();
    }

    public Retrofit restClient(Context context, String apiServer, boolean addToken) {
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .create();
        // Retrofit requires the base URL from Api.toServer to end in a slash.
        return new Retrofit.Builder()
                .baseUrl(Api.toServer(apiServer))
                .client(configClient(context, addToken))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    private <T> T createService(Class<T> serviceClass, Context context, String endPoint, boolean addToken) {
        return restClient(context, endPoint, addToken).create(serviceClass);
    }

    /**
     * With addToken false, the header interceptor sets only Accept.
     */
    public ApiServiceInterface createServiceWithoutAccessToken(Context context) {
        return createService(ApiServiceInterface.class, context, ApiConfig.getApiUrl(), false);
    }

    public ApiServiceInterface createService(Context context) {
        return createService(ApiServiceInterface.class, context, ApiConfig.getApiUrl(), true);
    }

    /**
     * Returns the body of a rebuilt copy of the request as UTF-8 text. A request without a body
     * yields an empty string, and a failure returns a fixed marker string instead of throwing.
     */
    private static String bodyToString(final Request request) {

        try {
            final Request copy = request.newBuilder().build();
            final okio.Buffer buffer = new okio.Buffer();
            if (copy.body() != null) {
                copy.body().writeTo(buffer);
            }

            return buffer.readUtf8();
        } catch (final IOException e) {
            e.printStackTrace();

            return "bodyToString() IOException";
        } catch (final Exception e) {
            e.printStackTrace();

            return "bodyToString() Exception";
        }

    }

}
