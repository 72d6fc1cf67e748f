package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * Routes onCreateView, onResume and onPause into the same hooks as BaseBoundFragment, for
 * fragments that need no CoreService.
 */
public abstract class BaseNonBoundFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();

        // doInitialize always runs before doStartup, on every resume.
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
        // Called only for the lifecycle log in BaseFragment; the layout comes from doCreateView.
        super.onCreateView(inflater, container, savedInstanceState);

        return doCreateView(inflater, container);
    }

    protected abstract View doCreateView(LayoutInflater inflater, @Nullable ViewGroup container);
    protected abstract void doInitialize();
    protected abstract void doStartup();
    protected abstract void doFinalize();
}
