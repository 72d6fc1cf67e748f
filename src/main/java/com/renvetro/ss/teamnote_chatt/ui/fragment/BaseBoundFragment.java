/*
 * Gives fragments a fixed lifecycle template: onCreateView delegates to doCreateView, onResume
 * runs doInitialize then doStartup, and onPause runs doFinalize. It also passes through the
 * hosting activity's core service when that activity implements CoreServiceAvailable.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.service.CoreServiceAvailable;

public abstract class BaseBoundFragment extends BaseFragment implements CoreServiceAvailable {
    /** コアサービスを使用可能なアクティビティFragment */
    private CoreServiceAvailable mCoreServiceAvailable;

    /*********************************************
             * LifeCycle
     *********************************************/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // コアサービス使用可能なアクティビティの場合
        if (activity instanceof CoreServiceAvailable) {
            // Left null when the activity does not implement the interface, and getCoreService
            // then returns null.
            mCoreServiceAvailable = (CoreServiceAvailable) activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not once: doInitialize always comes before doStartup, and
        // doFinalize runs on each pause.
        doInitialize();
        doStartup();
    }

    @Override
    public void onPause() {
        super.onPause();

        doFinalize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The super call only lets BaseFragment log this lifecycle step; its return value is
        // dropped and the view from doCreateView is returned instead, without savedInstanceState.
        super.onCreateView(inflater, container, savedInstanceState);

        return doCreateView(inflater, container);
    }

    /*********************************************
            * CoreServiceAvailable
     *********************************************/
    @Override
    public CoreService getCoreService() {
        if (mCoreServiceAvailable == null) {
            return null;
        }
        return mCoreServiceAvailable.getCoreService();
    }

    /*********************************************
              * Abstract Function
     *********************************************/
    protected abstract View doCreateView(LayoutInflater inflater, @Nullable ViewGroup container);
    protected abstract void doInitialize();
    protected abstract void doStartup();
    protected abstract void doFinalize();

}
