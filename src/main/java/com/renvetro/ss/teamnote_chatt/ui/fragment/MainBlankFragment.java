/*
 * Inflates the fragment_main_blank layout without attaching it to the container, and nothing more.
 * The initialize, startup and finalize hooks it must provide as a BaseNonBoundFragment are left
 * empty, so none of these lifecycle steps do any work.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvetro.ss.teamnote_chatt.R;

public class MainBlankFragment extends BaseNonBoundFragment {

    @Override
    protected void doInitialize() {

    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_main_blank, container, false);
    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected void doFinalize() {

    }
}
