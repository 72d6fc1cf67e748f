/*
 * Static helpers for the phone service. Each one puts its arguments into a Bundle and makes one
 * asynchronous call through ApiRequester.executeParallel. The raw response string goes to an
 * optional ApiFinishCallback, or is dropped when that callback is null. taskRequestSipState and
 * taskGetSipState also read the response. On failure they can chain into taskGetCallState or each
 * other, and they share one static retry counter capped at three. A successful unregistering
 * taskRequestSipState also removes the app's stored call state and clears the CallState passed in.
 */
package com.renvetro.ss.teamnote_chatt.phone;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallState;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallUser;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken.ApiFinishCallback;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken.METHOD;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester.ApiVFinishCallback;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneStateTask {

    private static final String TAG = "PHONE" + PhoneStateTask.class.getSimpleName();
    private static final String JID_DOMAIN = "@messaging.example";

    public static final String PHONE_OBJECTID_NORMAL = "1";
    public static final String PHONE_OBJECTID_DRAW = "2";

    /**
     * Retry counter for taskGetSipState and taskRequestSipState. It is static, so one count is shared by every call and
     * every call id. It is reset only when the limit is reached or when a refetched call state has
     * no "members".
     */
    private static int retryCountRequestSipState = 0;

    /**
     * Sends a GET with the jid after UserUtil.parseJid, the same form that is logged. The response
     * reaches the handler unparsed; with a null handler the request is still sent and its result
     * discarded.
     */
    public static void taskGetCallUserProperty (
            final App app,
            String jid,
            final ApiFinishCallback handler) {

        Logger.dbg(TAG, "taskGetCallUserProperty");
        Logger.dbg(TAG, "jid: " + UserUtil.parseJid(jid));
        final Bundle bundle = new Bundle();
        bundle.putString("jid", UserUtil.parseJid(jid));

        ApiRequester.executeParallel(app,
            "https://chat-service.example/phone/v1/call_user_prop",
            METHOD.GET, bundle, new ApiVFinishCallback() {

                @Override
                public void callback(String result) {

                    if (null != handler) {
                        handler.callback(result);
                    }
                }
            }
        );
    }

    /**
     * usetype goes out as its decimal text, for example 2 becomes "2"; phonetype is passed through
     * unchanged.
     */
    public static void taskGetPhoneAvailable (
            final App app,
            int usetype,
            String phonetype,
            final ApiFinishCallback handler) {

        Logger.dbg(TAG, "taskGetPhoneAvailable");
        Logger.dbg(TAG, "usetype: " + usetype);
        Logger.dbg(TAG, "phonetype: " + phonetype);
        final Bundle bundle = new Bundle();
        bundle.putString("usetype", String.valueOf( usetype ));
        bundle.putString("phonetype", phonetype);

        ApiRequester.executeParallel(app,
            "https://chat-service.example/service/v1/users/availability",
            METHOD.GET, bundle, new ApiVFinishCallback() {

                @Override
                public void callback(String result) {

                    if (null != handler) {
                        handler.callback(result);
                    }
                }
            }
        );
    }

    /**
     * Same shape as taskGetPhoneAvailable but against the purchased endpoint: objectId is sent as
     * the "object_id" parameter.
     */
    public static void taskGetPhonePurchased (
            final App app,
            int usetype,
            String objectId,
            final ApiFinishCallback handler) {

        Logger.dbg(TAG, "taskGetPhonePurchased");
        Logger.dbg(TAG, "usetype: " + usetype);
        Logger.dbg(TAG, "object_id: " + objectId);
        final Bundle bundle = new Bundle();
        bundle.putString("usetype", String.valueOf( usetype ));
        bundle.putString("object_id", objectId);

        ApiRequester.executeParallel(app,
            "https://chat-service.example/service/v1/users/purchased",
            METHOD.GET, bundle, new ApiVFinishCallback() {

                @Override
                public void callback(String result) {

                    if (null != handler) {
                        handler.callback(result);
                    }
                }
            }
        );
    }

    /**
     * PUT to the same call_user_prop endpoint that taskGetCallUserProperty reads; the single flag
     * is sent under the key "incoming".
     */
    public static void taskSetCallUserProperty (
            final App app,
            boolean acceptorcall,
            final ApiFinishCallback handler) {

        Logger.dbg(TAG, "taskSetCallUserProperty");
        Logger.dbg(TAG, "incoming: " + acceptorcall);
        final Bundle bundle = new Bundle();
        bundle.putBoolean("incoming", acceptorcall);

        ApiRequester.executeParallel(app,
            "https://chat-service.example/phone/v1/call_user_prop",
            METHOD.PUT, bundle, new ApiVFinishCallback() {

                @Override
                public void callback(String result) {

                    if (null != handler) {
                        handler.callback(result);
                    }
                }
            }
        );
    }
    /**
     * POST that creates a call for one receiver, the parsed jid. The result is logged only when a
     * handler exists, since logging sits inside the null check.
     */
    public static void taskCreateCallState(
            final App app,
            String jid,
            String call_category,
            final ApiFinishCallback handler) {

        Logger.dbg(TAG, "SIPのリソース確保 taskCreateCallStatus");
        Logger.dbg(TAG, "receivers: " + UserUtil.parseJid(jid));
        Logger.dbg(TAG, "call_category: " + call_category);
        final Bundle bundle = new Bundle();
        bundle.putString("receivers", UserUtil.parseJid(jid));
        bundle.putString("call_category", call_category);

        ApiRequester.executeParallel(
                app, "https://chat-service.example/phone/v1/call",
                METHOD.POST, bundle, new ApiVFinishCallback() {
                    @Override
                    public void callback(String result) {
                        if (null != handler) {
                            Logger.dbg(TAG, "SIPのリソース確保 result = " + result);
                            handler.callback(result);
                        }
                    }
                }
        );
    }

    /**
     * DELETE on the call endpoint. Here call_id is a String parameter, while taskGetCallState
     * sends it as a long.
     */
    public static void taskDeleteCallState(
            final App app,
            final String call_id,
            final ApiFinishCallback handler ) {

        Logger.dbg(TAG, "SIPのリソース削除 taskDeleteCallState");
        Logger.dbg(TAG, "call_id: " + call_id);
        final Bundle bundle = new Bundle();
        bundle.putString("call_id", call_id);

        ApiRequester.executeParallel(
                app, "https://chat-service.example/phone/v1/call",
                METHOD.DELETE, bundle, new ApiVFinishCallback() {
                    @Override
                    public void callback(String result) {

                        if (null != handler) {
                            Logger.dbg(TAG, "SIPのリソース削除 result = " + result);
                            handler.callback(result);
                        }
                    }
                }
        );
    }

    /**
     * status must not be null: only its call_id is read, and it is dereferenced for logging before
     * the request. taskRequestSipState uses this call to refetch the call state.
     */
    public static void taskGetCallState(
            final App app,
            final CallState status,
            final ApiFinishCallback handler) {

        Logger.dbg(TAG, "SIPのリソース情報取得 taskGetCallState");
        Logger.dbg(TAG, "call_id: " + status.call_id);
        final Bundle bundle = new Bundle();
        bundle.putLong("call_id", status.call_id);

        ApiRequester.executeParallel(
                app, "https://chat-service.example/phone/v1/call",
                METHOD.GET, bundle, new ApiVFinishCallback() {

                    @Override
                    public void callback(String result) {

                        if (null != handler) {
                            Logger.dbg(TAG, "SIPのリソース情報取得 result = " + result);
                            handler.callback(result);
                        }
                    }
                }
        );
    }

    /**
     * GET on call_join_members. The long call_id is converted to text, for example 42 becomes
     * "42", before being put in the bundle.
     */
    public static void taskKeepAlive(
            final App app,
            final long call_id,
            final String username,
            final ApiFinishCallback handler) {

        Logger.dbg(TAG, "taskKeepAlive");
        Logger.dbg(TAG, "call_id: " + call_id);
        Logger.dbg(TAG, "username: " + username);
        final Bundle bundle = new Bundle();
        bundle.putString("call_id", String.valueOf(call_id));
        bundle.putString("username", username);

        ApiRequester.executeParallel(
            app, "https://chat-service.example/phone/v1/call_join_members",
            METHOD.GET, bundle, new ApiVFinishCallback() {

                @Override
                public void callback(String result) {

                    if (null != handler) {
                        handler.callback(result);
                    }
                }
            }
        );
    }

    /**
     * PUTs the SIP profile id, call id and the two flags from status. The response is then split
     * three ways. An empty result ends silently without calling handler. A "code" other than 4041
     * starts a refetch of the call state and a resend. No code, or code 4041, counts as success
     * and is forwarded to handler. status is mutated in place on both the retry and success paths.
     */
    public static void taskRequestSipState(
            final App app,
            final Activity activity,
            final CallState status,
            final boolean registed,
            final boolean using,
            final ApiFinishCallback handler) {

        Logger.dbg(TAG, "taskRequestSipState");
        Logger.dbg(TAG, "sip_profile_id: " + status.sip_profile_id);
        Logger.dbg(TAG, "call_id: " + status.call_id);
        Logger.dbg(TAG, "sip_registed: " + registed);
        Logger.dbg(TAG, "sip_using: " + using);
        final Bundle bundle = new Bundle();
        bundle.putInt("sip_profile_id", status.sip_profile_id);
        bundle.putLong("call_id", status.call_id);
        bundle.putBoolean("sip_registed", registed);
        bundle.putBoolean("sip_using", using);

        ApiRequester.executeParallel(
            app, "https://chat-service.example/phone/v1/sip_status",
            METHOD.PUT, bundle, new ApiVFinishCallback() {

                @Override
                public void callback(String result) {

                    // An empty response is neither retried nor reported, so the caller's handler
                    // never fires.
                    if (TextUtils.isEmpty(result)) return;

                    try {
                        final JSONObject jo = new JSONObject(result);
                        // For example {"code":5000} takes the refetch path, while {"code":4041} or
                        // a body without "code" falls to the success branch below.
                        if (jo.has("code") && jo.getInt("code") != 4041) {
                            //4041以外のcodeが返った場合は通話状態を取得し直す
                            ApiFinishCallback handlerPush = new ApiFinishCallback() {

                                @Override
                                public void callback(String responseProp) {

                                    if (TextUtils.isEmpty(responseProp)) {
                                        return;
                                    }

                                    try {
                                        final JSONObject jo = new JSONObject(responseProp);
                                        if (jo.has("members")) {
                                            // members is parsed as a JSON array of CallUser; only
                                            // username and sip_profile_id are read from each
                                            // entry.
                                            final CallUser callMembers[] = new Gson().fromJson(jo.getString("members"), CallUser[].class);

                                            //call_users (members)に自分が含まれていれば接続設定する（接続確認する）
                                            for (int i = callMembers.length - 1; i >= 0; i--) {
                                                //自分が含まれていたのでSIPアクセス先を指定してSIP接続情報を要求する
                                                if (callMembers[i].username.equals(app.getUsername())) {
                                                    // The caller's CallState object is updated with the
                                                    // refetched call id and this member's profile id
                                                    // before resending, so later readers of status see
                                                    // the new values.
                                                    status.call_id = jo.getLong("call_id");
                                                    status.sip_profile_id = callMembers[i].sip_profile_id;
                                                    // Resent with the same flags and no activity or
                                                    // handler, so the result of this retry reaches no
                                                    // caller. Each matching member entry sends its own
                                                    // request.
                                                    taskRequestSipState(app, null, status, registed, using, null);
                                                }
                                            }
                                        } else {
                                            // A refetched state without members stops the chain
                                            // and resets the shared counter to 0.
                                            retryCountRequestSipState = 0;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };

                            // With the counter at 0, 1 or 2 a refetch happens and the counter
                            // rises; at 3 it is reset to 0 and nothing more is sent. A run of
                            // failures thus gives at most three refetches, and handler is never
                            // called on that path.
                            if (retryCountRequestSipState < 3) {
                                retryCountRequestSipState++;
                                taskGetCallState(app, status, handlerPush);
                            } else {
                                retryCountRequestSipState = 0;
                            }
                        }
                        else {
                            // When the request reported the SIP side as not registered, the app's
                            // stored call state is removed, notification 1000 is cancelled and
                            // status.clear() is called. This happens before handler runs, so
                            // handler sees the cleared object.
                            if (!registed) {
                                app.removeCallState(); // Stateの削除
                                Intents.cancelNotification(app, 1000);
                                status.clear();
                            }

                            if (null != handler) {
                                Logger.dbg(TAG, "成功時 result: " + result);
                                handler.callback(result);
                            }
                        }
                    } catch (JSONException e) {
                        // A response that is not valid JSON is only printed; neither retry nor
                        // handler follows.
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    /**
     * GETs the SIP status for status's profile and call id. handler receives the result only when
     * it carries no "code". A malformed body or an "http_status" other than 200 leads to a retry
     * through taskRequestSipState with both flags false, using the shared counter.
     */
    public static void taskGetSipState(
            final App app,
            final Activity activity,
            final CallState status,
            boolean registed,
            boolean using,
            final ApiFinishCallback handler) {

        Logger.dbg(TAG, "taskRequestSipState");
        Logger.dbg(TAG, "sip_profile_id: " + status.sip_profile_id);
        Logger.dbg(TAG, "call_id: " + status.call_id);
        final Bundle bundle = new Bundle();
        bundle.putInt("sip_profile_id", status.sip_profile_id);
        bundle.putLong("call_id", status.call_id);

        ApiRequester.executeParallel(
                app, "https://chat-service.example/phone/v1/sip_status",
               METHOD.GET, bundle, new ApiVFinishCallback() {

                   @Override
                   public void callback(String result) {
                       Logger.dbg(TAG, "result: " + result);
                       if (TextUtils.isEmpty(result))
                           return;

                       try {
                           JSONObject jo = new JSONObject(result);
                           // A present http_status other than 200, for example 500, is turned into
                           // a JSONException so that it shares the catch block's retry logic with
                           // malformed JSON.
                           if (jo.has("http_status")) {
                               int http_status = 0;
                               if (jo.has("http_status"))
                                    http_status = jo.getInt("http_status");
                               if (http_status != 200)
                                   throw new JSONException("Http response status is " + http_status);
                           }

                           //codeが付いていない場合のみ成功として通知する
                           if (!jo.has("code")) {
                               if (null != handler) {
                                   handler.callback(result);
                               }
                           }

                       } catch (JSONException e) {
                           e.printStackTrace();
                           // The retry asks taskRequestSipState to report not registered and not
                           // in use, with the same handler. If that succeeds, its success branch
                           // removes the stored call state and clears status. The counter is the
                           // same one taskRequestSipState uses, so retries from both methods count
                           // toward one limit of three.
                           if (retryCountRequestSipState < 3) {
                               retryCountRequestSipState++;
                               taskRequestSipState(app, activity, status, false, false, handler);
                           } else {
                               retryCountRequestSipState = 0;
                           }
                       }
                   }
               });

    }

    /**
     * POST that starts a call for the given draw room; the id is sent as text.
     */
    public static void taskDrawRoomCall(
            final App app,
            final int drawRoomId,
            final ApiFinishCallback handler ) {

        Logger.dbg(TAG, "taskDrawRoomCall");
        Logger.dbg(TAG, "draw_room_id: " + drawRoomId);
        final Bundle bundle = new Bundle();
        bundle.putString("draw_room_id", String.valueOf(drawRoomId));

        ApiRequester.executeParallel(
                app, "https://chat-service.example/phone/v1/draw_room_call",
                METHOD.POST, bundle, new ApiVFinishCallback() {

                    @Override
                    public void callback(String result) {

                        if (null != handler) {
                            handler.callback(result);
                        }
                    }
                }
        );
    }

    /**
     * DELETE on the same draw_room_call endpoint, sending both the call id and draw room id as
     * text.
     */
    public static void taskDrawRoomCallEnd(
            final App app,
            final long callId,
            final int drawRoomId,
            final ApiFinishCallback handler ) {

        Logger.dbg(TAG, "taskDeleteCallState");
        Logger.dbg(TAG, "call_id: " + callId);
        Logger.dbg(TAG, "drawRoomId: " + drawRoomId);

        final Bundle bundle = new Bundle();
        bundle.putString("call_id", String.valueOf(callId));
        bundle.putString("draw_room_id", String.valueOf(drawRoomId));

        ApiRequester.executeParallel(
                app, "https://chat-service.example/phone/v1/draw_room_call",
                METHOD.DELETE, bundle, new ApiVFinishCallback() {

                    @Override
                    public void callback(String result) {

                        if (null != handler) {
                            handler.callback(result);
                        }
                    }
                }
        );
    }

    /**
     * POST with an empty bundle, so the request carries no parameters of its own; the response
     * goes to handler unchanged.
     */
    public static void taskRequestPhoneLimit(
            final App app,
            final ApiFinishCallback handler) {

        Logger.dbg(TAG, "taskRequestPhoneLimit");
        final Bundle bundle = new Bundle();
        ApiRequester.executeParallel(
            app, "https://chat-service.example/service/v1/phone/check",
            METHOD.POST, bundle, new ApiVFinishCallback() {

                @Override
                public void callback(String result) {

                    if (null != handler) {
                        handler.callback(result);
                    }
                }
            }
        );
    }


}
