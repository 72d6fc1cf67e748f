/*
 * Static wrappers that send location, GPS status and friend-apply requests through
 * ApiRequester.executeParallel. Each one builds a Bundle of parameters, picks an endpoint and HTTP
 * method, and hands ApiRequester an anonymous callback. That callback only forwards the response
 * string to the caller's ApiFinishCallback, and skips it when the caller passed null. The class
 * holds no state between calls, so it does not enforce any order among them, such as the POST and
 * PUT location calls.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;

/**
 * <pre>
 * APIにアクセスし、位置情報とFriend関連の処理を行うメソッドを定義するクラス。<br>
 * </pre>
 */
public class FindFriendTask
{
    /**
     * INT : ログフィルター.
     * -----------------------------
     */
    private static final String TAG = "Location" + FindFriendTask.class.getSimpleName();

    /**
     * location登録APIアクセス処理(PUT).
     * 
     * @param app
     *            App
     * @param loc
     *            LatLng
     * @param handler
     *            ApiFinishCallback
     */
    public static void taskRegisterLocation(final App app, LatLng loc, final BaseApiTaskWithToken.ApiFinishCallback handler)
    {
        // The LatLng fields are copied into a fresh Bundle as doubles under latitude and
        // longitude; a null loc throws NullPointerException here, before any request is queued.
        final Bundle param = new Bundle();
        param.putDouble("latitude", loc.latitude);
        param.putDouble("longitude", loc.longitude);

        // PUT to the locations endpoint; apart from the method, this request is built exactly like
        // the POST in taskFirstRegisterLocation, so only the server's handling tells the two
        // apart.
        ApiRequester.executeParallel(app,
                "https://app-server.example/service/v1/locations", BaseApiTaskWithToken.METHOD.PUT,
                param, new ApiRequester.ApiVFinishCallback()
                {
                    @Override
                    public void callback(String res)
                    {
                        // A null handler is allowed: the request is still sent, and its response
                        // string is simply dropped.
                        if (handler != null)
                        {
                            handler.callback(res);
                        }
                    }
                });
    }

    /**
     * location初回登録APIアクセス処理(POST).
     * 
     * @param app
     *            App
     * @param loc
     *            LatLng
     * @param handler
     *            ApiFinishCallback
     */
    public static void taskFirstRegisterLocation(final App app, LatLng loc,
            final BaseApiTaskWithToken.ApiFinishCallback handler)
    {
        // Same latitude and longitude keys as taskRegisterLocation; keep the two in step if the
        // key names change.
        final Bundle param = new Bundle();
        param.putDouble("latitude", loc.latitude);
        param.putDouble("longitude", loc.longitude);

        // POST on the same endpoint that taskRegisterLocation updates with PUT and
        // taskDeleteLocation clears with DELETE.
        ApiRequester.executeParallel(app,
                "https://app-server.example/service/v1/locations", BaseApiTaskWithToken.METHOD.POST,
                param, new ApiRequester.ApiVFinishCallback()
                {
                    @Override
                    public void callback(String res)
                    {
                        if (handler != null)
                        {
                            handler.callback(res);
                        }
                    }
                });
    }

    /**
     * location取得APIアクセス処理(GET).
     * 
     * @param app
     *            App
     * @param handler
     *            ApiFinishCallback
     */
    public static void taskGetLocation(final App app, final BaseApiTaskWithToken.ApiFinishCallback handler)
    {
        // An empty Bundle is passed rather than null, so the GET goes out with no parameters.
        Bundle param = new Bundle();

        ApiRequester.executeParallel(app,
                "https://app-server.example/service/v1/locations", BaseApiTaskWithToken.METHOD.GET,
                param, new ApiRequester.ApiVFinishCallback()
                {
                    @Override
                    public void callback(String res)
                    {
                        if (handler != null)
                        {
                            handler.callback(res);
                        }
                    }
                });

    }

    /**
     * FriendsのSearch APIアクセス処理(GET).
     * 
     * @param app
     *            App
     * @param radius
     *            int
     * @param handler
     *            ApiFinishCallback
     */
    public static void taskFindFriend(final App app, int radius, final BaseApiTaskWithToken.ApiFinishCallback handler)
    {
        Bundle param = new Bundle();
        // radius is sent as given, with no range or sign check here, so zero or negative values
        // reach the server unchanged.
        param.putInt("radius", radius);

        ApiRequester.executeParallel(app,
                "https://app-server.example/service/v1/locations/friends",
                BaseApiTaskWithToken.METHOD.GET, param, new ApiRequester.ApiVFinishCallback()
                {
                    @Override
                    public void callback(String res)
                    {
                        if (handler != null)
                        {
                            handler.callback(res);
                        }
                    }
                });
    }

    /**
     * FriendsのSearch APIアクセス処理(GET).
     * 
     * @param app
     *            App
     * @param radius
     *            int
     * @param limit
     *            int
     * @param handler
     *            ApiFinishCallback
     */
    public static void taskFindFriend(final App app, int radius, int limit, final BaseApiTaskWithToken.ApiFinishCallback handler)
    {
        // This overload differs from the one above only by adding limit next to radius; both send
        // a GET to the friends search endpoint.
        Bundle param = new Bundle();
        param.putInt("radius", radius);
        param.putInt("limit", limit);

        ApiRequester.executeParallel(app,
                "https://app-server.example/service/v1/locations/friends",
                BaseApiTaskWithToken.METHOD.GET, param, new ApiRequester.ApiVFinishCallback()
                {
                    @Override
                    public void callback(String res)
                    {
                        if (handler != null)
                        {
                            handler.callback(res);
                        }
                    }
                });
    }

    /**
     * GPSの状態取得APIアクセス処理(GET).
     * 
     * @param app
     *            App
     * @param handler
     *            APiFinishCallback
     */
    public static void taskGetGpsStatus(final App app, final BaseApiTaskWithToken.ApiFinishCallback handler)
    {
        // No parameters are sent; the GPS status is read from the same endpoint that
        // taskPutGpsStatus writes.
        Bundle param = new Bundle();

        ApiRequester.executeParallel(app,
                "https://app-server.example/service/v1/gps_statuses", BaseApiTaskWithToken.METHOD.GET,
                param, new ApiRequester.ApiVFinishCallback()
                {
                    @Override
                    public void callback(String res)
                    {
                        if (handler != null)
                        {
                            handler.callback(res);
                        }
                    }
                });
    }

    /**
     * GPSの状態更新APIアクセス処理(PUT).
     * 
     * @param app
     *            App
     * @param param
     *            Bundle
     * @param handler
     *            ApiFinishCallback
     */
    public static void taskPutGpsStatus(final App app, Bundle param, final BaseApiTaskWithToken.ApiFinishCallback handler)
    {
        // The caller's Bundle goes straight to ApiRequester, so its keys and types must already
        // match what the GPS status endpoint expects; nothing is added or checked here.
        ApiRequester.executeParallel(app,
                "https://app-server.example/service/v1/gps_statuses", BaseApiTaskWithToken.METHOD.PUT,
                param, new ApiRequester.ApiVFinishCallback()
                {
                    @Override
                    public void callback(String res)
                    {
                        if (handler != null)
                        {
                            handler.callback(res);
                        }
                    }
                });
    }

    /**
     * 位置情報削除APIアクセス処理(DELETE).
     * 
     * @param app
     *            App
     * @param handler
     *            ApiFinishCallback
     */
    public static void taskDeleteLocation(final App app, final BaseApiTaskWithToken.ApiFinishCallback handler)
    {
        // Empty Bundle again: the DELETE carries no parameters, so the server alone decides which
        // location record is removed.
        Bundle param = new Bundle();

        ApiRequester.executeParallel(app,
                "https://app-server.example/service/v1/locations", BaseApiTaskWithToken.METHOD.DELETE,
                param, new ApiRequester.ApiVFinishCallback()
                {
                    @Override
                    public void callback(String res)
                    {
                        if (handler != null)
                        {
                            handler.callback(res);
                        }
                    }
                });
    }

    /**
     * フレンド申請登録(POST).
     * 
     * @param app
     *            App
     * @param param
     *            Bundle
     * @param handler
     *            ApiFinishCallback
     */
    public static void taskPostFriendsApply(final App app, Bundle param, final BaseApiTaskWithToken.ApiFinishCallback handler)
    {
        // The apply request is sent with whatever the caller put in param; the same path serves
        // taskGetFriendsApply with GET.
        ApiRequester.executeParallel(app,
                "https://app-server.example/service/v1/friends/apply", BaseApiTaskWithToken.METHOD.POST,
                param, new ApiRequester.ApiVFinishCallback()
                {
                    @Override
                    public void callback(String res)
                    {
                        if (handler != null)
                        {
                            handler.callback(res);
                        }
                    }
                });
    }

    /**
     * フレンド申請履歴一覧取得(GET).
     * 
     * @param app
     *            App
     * @param handler
     *            ApiFinishCallback
     */
    public static void taskGetFriendsApply(final App app, final BaseApiTaskWithToken.ApiFinishCallback handler)
    {
        Bundle param = new Bundle();

        // GET on the apply path with no parameters; the raw response string is forwarded without
        // parsing, so any decoding is left to handler.
        ApiRequester.executeParallel(app,
                "https://app-server.example/service/v1/friends/apply", BaseApiTaskWithToken.METHOD.GET, param,
                new ApiRequester.ApiVFinishCallback()
                {
                    @Override
                    public void callback(String res)
                    {
                        if (handler != null)
                        {
                            handler.callback(res);
                        }
                    }
                });
    }

}
