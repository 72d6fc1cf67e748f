/*
 * Handles the acknowledgement of an enter-room request. It calls the enter-room API with the
 * fragment's current session id, then copies the response's remaining time and session id into the
 * fragment. It then resets the wait state, parses the acknowledgement as a ControlResult and sets
 * up the room. The UI steps and the activity callback are posted to the fragment's handler, and
 * the callback receives the original request data.
 */
package library.draw;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;

class EnterRoomAckAdapter extends BaseDrawFragment.IOAckAdapter {
    final BaseDrawFragment drawFragment;
    final DrawEntity.ControlData data;

    EnterRoomAckAdapter(final BaseDrawFragment _drawFragment, final DrawEntity.ControlData _data) {
        drawFragment = _drawFragment;
        data = _data;
    }

    @Override
    void callback(final JSONObject json) {
        if (drawFragment.mDebug) {
            Log.d("draw", "callback: " + json);
        }
        drawFragment.executeEnterRoomApi(
            drawFragment.mDrawRoomSessionId,
            new BaseDrawFragment.DrawApiCallback() {
                @Override
                public void onFinishApi(String response) {
                    // A response without "remaining_time" or "draw_room_session_id" makes get
                    // return null, and the getAs call then throws. The session id passed to the
                    // API call is replaced here by the one the server returns.
                    final JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                    drawFragment.mRemainTime = jsonObject.get("remaining_time").getAsLong();
                    drawFragment.initRemainTime();
                    drawFragment.mDrawRoomSessionId = jsonObject.get("draw_room_session_id").getAsInt();
                    drawFragment.mWaitStart = null;
                    drawFragment.mWaitNumber = 0;
                    // The acknowledgement JSON is parsed only after the API call returns.
                    // setupRoom runs before the posted block, and showUI runs only when the status
                    // is STATUS_OK.
                    final DrawEntity.ControlResult result = DrawEntity.fromJSONObject(json, DrawEntity.ControlResult.class);
                    drawFragment.setupRoom(result);
                    // Posting to the handler means showUI, updateStatus and the callback run on
                    // that handler's thread, not on the thread delivering the API response.
                    drawFragment.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.status == DrawEntity.STATUS_OK) {
                                drawFragment.showUI();
                            }
                            drawFragment.mOnline = true;
                            drawFragment.updateStatus();
                            drawFragment.mCallback.onReturnedControlResult(data, result);
                        }
                    });
                }
            });
    }
}
