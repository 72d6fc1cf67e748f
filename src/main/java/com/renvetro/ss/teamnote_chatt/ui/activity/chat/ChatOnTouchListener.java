/*
 * Turns a tap on a chat view into a request for the chat activity to close its bottom panel, and
 * ignores touches that become drags. A down event records the start point. Move events set a flag
 * once the finger is more than 5 dp from that point. The up event calls doCloseBottom only if the
 * flag stayed clear.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;

public class ChatOnTouchListener implements View.OnTouchListener
{

    private ChatActivity mChatActivity;
    private float mPosX;
    private float mPosY;
    /**
     * Cleared on every ACTION_DOWN, so each gesture is judged on its own.
     */
    private boolean mMoved = false;


    public ChatOnTouchListener(ChatActivity context)
    {
        mChatActivity = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (null != event)
        {
            final int action = event.getAction();

            switch (action)
            {
            case MotionEvent.ACTION_DOWN:
                mMoved = false;
                mPosX = event.getX();
                mPosY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float cur_posX = event.getX();
                float cur_posY = event.getY();

                // Straight-line distance from the down point; a move of 3 px across and 4 px down
                // gives 5 px.
                double distance = Math.sqrt(Math.pow(Math.abs(cur_posX - mPosX), 2) + Math.pow(Math.abs(cur_posY - mPosY), 2));
                // Converted on each event so the 5 dp threshold scales with density; at density 2
                // it becomes 10 px.
                final float dpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mChatActivity.getResources().getDisplayMetrics());
                if (distance > dpInPx)
                {
                    mMoved = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!mMoved)
                {
                    mChatActivity.doCloseBottom();
                }
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
