/*
 * Keeps the state of the current call. It holds a CallState and an array of CallUserProp, and
 * clear() resets both to fresh empty instances. setCallState swaps in a whole new state object but
 * ignores null. copyCallState instead copies the seven identifying fields of a push payload into
 * the held state.
 */
package com.renvetro.ss.teamnote_chatt.phone;

import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallState;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallUserProp;
import com.renvetro.ss.teamnote_chatt.phone.serialize.PushReceiveCallState;

public class PhoneParams {

    private static final String TAG = "PHONE" + PhoneParams.class.getSimpleName();

    // 通話中の無償音声関連データ
    private CallState mCallState = new CallState();
    /**
     * Starts as an empty array, not null, and clear() restores that.
     */
    private CallUserProp mCallUserProps[] = new CallUserProp[0];
    public CallState getCallState() { return mCallState; }

    public void clear() {
        mCallState = new CallState();
        mCallUserProps = new CallUserProp[0];
    }

    /**
     * A null argument only logs and keeps the previous state, so callers cannot use this to drop
     * the state; clear() does that.
     */
    public void setCallState(CallState state) {
        if (null != state) {
            Logger.dbg(TAG, "setCallState()");
            mCallState = state;
        } else {
            Logger.dbg(TAG, "setCallState() State is null!");
        }
    }

    /**
     * Only these seven fields are overwritten; any other CallState field keeps its earlier value,
     * so a push can refresh an existing state without wiping it.
     */
    public void copyCallState(PushReceiveCallState receiveState) {
        if (null == mCallState) {
            mCallState = new CallState();
        }
        if (null != receiveState) {
            mCallState.call_id         = receiveState.call_id;
            mCallState.sip_profile_id  = receiveState.sip_profile_id;
            mCallState.sip             = receiveState.sip;
            mCallState.draw_room_id    = receiveState.draw_room_id;
            mCallState.draw_room_sip_id = receiveState.draw_room_sip_id;
            mCallState.nickname        = receiveState.nickname;
            mCallState.username        = receiveState.username;
        } else {
            Logger.dbg(TAG, "copyCallState() receiveState is null!");
        }
    }
}
