/*
 * Base activity that binds to the core service for its whole lifetime and turns lifecycle
 * callbacks into hooks for subclasses: doCreate in onCreate, doInitialize and then a startup
 * signal in onResume, doFinalize in onPause, and doDestroy in onDestroy. doStartup waits until the
 * service connection has delivered a CoreService; until then a runnable re-posts itself on
 * mMainHandler. onPause removes that runnable, so doStartup never runs while the activity is
 * paused.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.service.BaseCoreServiceConnection;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.service.CoreServiceAvailable;

public abstract class BaseBoundActivity extends BaseFragmentActivity implements CoreServiceAvailable {
    /**
     * true only when bindService succeeded; it guards unbindService so an unbound connection is
     * never released.
     */
    private boolean mBound;
    private CoreService mService;
    private ServiceConnection mServiceConnection;
    /**
     * Retries every 100 ms until the service is present. For example, if the service connects 250
     * ms after onResume, the checks at 0, 100 and 200 ms fail and doStartup runs at about 300 ms.
     */
    private Runnable mStartupSignal = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                Logger.dbg("lifecycle-activity", getActivity().getClass().getSimpleName() + "#doStartup");
                doStartup();
            } else {
                mMainHandler.postDelayed(this, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before doCreate so that subclasses overriding getServiceConnection supply the
        // connection used for binding.
        mServiceConnection = getServiceConnection();

        Logger.dbg("lifecycle-activity", getClass().getSimpleName() + "#doCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        // doCreate runs before binding starts, so the service is never available inside doCreate;
        // code that needs it belongs in doStartup.
        doCreate();
        if (!mBound) {
            mBound = bindService(Intents.getCoreServiceIntent(getApplicationContext()), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.dbg("lifecycle-activity", getClass().getSimpleName() + "#doInitialize");
        doInitialize();

        // Posted after doInitialize, so in each resume cycle doStartup runs after doInitialize.
        mMainHandler.post(mStartupSignal);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed before doFinalize so a pending retry cannot fire doStartup after the pause.
        mMainHandler.removeCallbacks(mStartupSignal);

        Logger.dbg("lifecycle-activity", getClass().getSimpleName() + "#doFinalize");
        doFinalize();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mBound is reset before unbinding, and mService is cleared so getCoreService returns null
        // after destruction.
        if (mBound) {
            mBound = false;
            unbindService(mServiceConnection);
            mService = null;
        }
        Logger.dbg("lifecycle-activity", getClass().getSimpleName() + "#doDestroy");
        doDestroy();
    }

    @Override
    public CoreService getCoreService() {
        return mService;
    }

    /**
     * Subclasses may return their own connection; the default one stores the delivered service in
     * mService.
     */
    protected ServiceConnection getServiceConnection() {
        return new CoreServiceConnection();
    }

    protected abstract void doCreate();
    protected void doDestroy() { /* nop */ }
    protected abstract void doInitialize();
    protected abstract void doFinalize();
    protected abstract void doStartup();

    protected class CoreServiceConnection extends BaseCoreServiceConnection {
        @Override
        public void onConnected(CoreService service) {
            mService = service;
        }

        @Override
        public void onDisconnected() {
            mService = null;
        }
    }
}
