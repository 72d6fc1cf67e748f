package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.os.Bundle;

import com.renvetro.ss.teamnote_chatt.Logger;

/**
 * Lifecycle template like BaseBoundActivity, for screens that do not bind CoreService. Subclasses
 * put their work in the do* hooks.
 */
public abstract class BaseNonboundActivity extends BaseFragmentActivity {
    /** Posted on resume, so doStartup runs after doInitialize and after the first layout pass. */
    private Runnable mStartupSignal = new Runnable() {
        @Override
        public void run() {
            Logger.dbg("lifecycle-activity", getActivity().getClass().getSimpleName() + "#doStartup");
            doStartup();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.dbg("lifecycle-activity", getClass().getSimpleName() + "#doCreate");
        doCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.dbg("lifecycle-activity", getClass().getSimpleName() + "#doInitialize");
        doInitialize();

        mMainHandler.post(mStartupSignal);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause before the posted startup ran cancels it; the next resume posts it again.
        mMainHandler.removeCallbacks(mStartupSignal);

        Logger.dbg("lifecycle-activity", getClass().getSimpleName() + "#doFinalize");
        doFinalize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.dbg("lifecycle-activity", getClass().getSimpleName() + "#doDestroy");
        doDestroy();
    }

    protected abstract void doCreate();
    protected void doDestroy() { /* nop */ }
    protected abstract void doInitialize();
    protected abstract void doFinalize();
    protected abstract void doStartup();
}
