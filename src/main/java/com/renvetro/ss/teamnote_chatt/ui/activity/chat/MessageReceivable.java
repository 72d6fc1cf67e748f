/*
 * Callback that receives the party, group, tag and id of an incoming message.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

public interface MessageReceivable
{
    void doMessageReceived(String party, String groupJson, String tag, long id);
}
