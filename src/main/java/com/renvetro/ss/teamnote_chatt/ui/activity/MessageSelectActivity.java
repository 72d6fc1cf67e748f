/*
 * Shows the message selection layout and keeps the launch intent's EXTRA_FROM string, which
 * MessageListener callers read through getFrom; the other listener callbacks and lifecycle hooks
 * do nothing.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.listener.MessageListener;

public class MessageSelectActivity extends BaseNonboundActivity implements MessageListener {
    private String mExtraFrom;

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_message_select);

        Intent intent = getIntent();
        if (intent != null) {
            // Stays null when there is no intent or the intent lacks the extra, and getFrom then
            // returns null.
            mExtraFrom = intent.getStringExtra(App.EXTRA_FROM);
        }
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }

    @Override
    public void setFooterVisible(boolean visible) {
    }

    @Override
    public void toggleLeftDrawer() {
    }

    @Override
    public String getFrom() {
        return mExtraFrom;
    }

    @Override
    public void doRefresh() {
    }

}
