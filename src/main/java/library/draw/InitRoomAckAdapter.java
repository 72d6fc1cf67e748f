/*
 * Handles the acknowledgement of an init-room request. The acknowledgement is parsed first, and
 * only a status of 200 continues; any other status ends here without calling the activity. On 200,
 * the acknowledged room is stored on the fragment and passed, with mDrawRoomId, to the init-room
 * API. The response supplies the remaining time and a session id read from "id", after which the
 * fragment's state is updated in the same order as on entering a room. The UI steps and the
 * callback are posted to the fragment's handler.
 */
package library.draw;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;

class InitRoomAckAdapter extends BaseDrawFragment.IOAckAdapter {
    final BaseDrawFragment drawFragment;
    final DrawEntity.ControlData data;

    InitRoomAckAdapter(final BaseDrawFragment _drawFragment, final DrawEntity.ControlData _data) {
        drawFragment = _drawFragment;
        data = _data;
    }

    @Override
    void callback(final JSONObject json) {
        if (drawFragment.mDebug) {
            Log.d("draw", "callback: " + json);
        }
        final DrawEntity.ControlResult result = DrawEntity.fromJSONObject(json, DrawEntity.ControlResult.class);
        if (result.status == 200) {
            // mRoom must be assigned before executeInitRoomApi, because the call reads it back
            // from the fragment as its second argument.
            drawFragment.mRoom = result.room;
            // APIを叩いて初期化する
            drawFragment.executeInitRoomApi(
                drawFragment.mDrawRoomId,
                drawFragment.mRoom,
                new BaseDrawFragment.DrawApiCallback() {
                    @Override
                    public void onFinishApi(final String response) {
                        final JsonObject jsonObject = new Gson().fromJson(response, JsonObject.class);
                        // If "remaining_time" or "id" is missing, get returns null and the getAs
                        // call throws, so the room is never set up and the callback never fires.
                        drawFragment.mRemainTime = jsonObject.get("remaining_time").getAsLong();
                        drawFragment.initRemainTime();
                        drawFragment.mDrawRoomSessionId = jsonObject.get("id").getAsInt();
                        drawFragment.mWaitStart = null;
                        drawFragment.mWaitNumber = 0;
                        drawFragment.setupRoom(result);
                        drawFragment.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // This check repeats the outer one and is always true here, so
                                // showUI always runs on this path. The callback receives the
                                // original request data together with the parsed result.
                                if (result.status == 200) {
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

}
