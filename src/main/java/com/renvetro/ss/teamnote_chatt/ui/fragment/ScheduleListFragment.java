/*
 * Fragment that inflates the schedule layout, keeps the host activity as mContext and binds its
 * views in onViewCreated. Its setup hooks initView and initAction run in that order after binding
 * and contain no code.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;

public class ScheduleListFragment extends BaseBoundFragment {

    private Context mContext;

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        // Uses the same fragment_schedule layout as ScheduleFragment.
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        this.mContext = getActivity();
        return view;
    }

    @Override
    protected void doFinalize() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding comes before initView and initAction so that both can use bound views.
        ButterKnife.bind(this, view);
        initView();
        initAction();
    }

    private void initAction() {

    }

    private void initView() {

    }
}
