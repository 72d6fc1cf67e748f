/*
 * Broadcast receiver that reads a message intent's extras and forwards them to a
 * MessageReceivable. It holds that target only weakly, so registering the receiver does not keep
 * the target alive.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvetro.ss.teamnote_chatt.App;

import java.lang.ref.WeakReference;

public class MessageReceivedReceiver extends BroadcastReceiver
{

    /**
     * Once the target is garbage collected, get returns null and later broadcasts are dropped
     * without effect.
     */
    private final WeakReference<MessageReceivable> mMessageReceivableRef;

    public MessageReceivedReceiver(MessageReceivable messageReceivable)
    {
        mMessageReceivableRef = new WeakReference<MessageReceivable>(messageReceivable);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        MessageReceivable messageReceivable = mMessageReceivableRef.get();
        if (messageReceivable != null)
        {
            // The user extra fills the tag parameter. A missing user id extra arrives as 0.
            messageReceivable.doMessageReceived(intent.getStringExtra(App.EXTRA_PARTY), intent.getStringExtra(App.EXTRA_GROUP), intent.getStringExtra(App.EXTRA_USER),
                    intent.getLongExtra(App.EXTRA_USERID, 0));
        }
    }

}
