/*
 * Shows a tutorial screen with a header whose left button reads as a back button and calls the
 * activity's back handling. Views are bound and the header is built in onViewCreated. doStartup
 * then makes the left button visible and sets its label, which requires the header to exist
 * already.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

/**
 * TutorialTeamNoteFragment.
 */
public class TutorialTeamNoteFragment extends BaseBoundFragment {

    private HeaderManager mHeaderManager;
    private HeaderOnClickListener mHeaderOnClickListener;
    private Context mContext;

    @Override
    protected View doCreateView(final LayoutInflater aInflater, final ViewGroup aContainer) {
        return aInflater.inflate(R.layout.fragment_tutorial_team_note, aContainer, false);
    }

    @Override
    public void onViewCreated(View aView, Bundle aSavedInstanceState) {
        super.onViewCreated(aView, aSavedInstanceState);
        // Binds annotated fields to this view before initView builds the header.
        ButterKnife.bind(this, aView);

        initView(aView);
        initAction();
    }

    @Override
    protected void doStartup() {
        // Uses mHeaderManager from initView; if this runs before onViewCreated, it throws a
        // NullPointerException.
        doChangeMode();
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doFinalize() {
    }

    private void initView(View aView) {
        mContext = getActivity();
        mHeaderOnClickListener = new HeaderOnClickListener();
        // The header title comes from the add_team string, and taps on header buttons go to
        // mHeaderOnClickListener.
        mHeaderManager = new HeaderManager(getActivity(), aView, mContext.getResources().getString(R.string.add_team), mHeaderOnClickListener);
    }

    private void initAction() {

    }

    private void doChangeMode() {
        // The cast throws a ClassCastException if the header's left control is not a Button.
        final Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
    }

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        public HeaderOnClickListener() {
        }

        @Override
        public void onClickBtnLeft(final View aClickedView) {
            // Hands the tap to the activity's back handling instead of closing the fragment here.
            getActivity().onBackPressed();
        }

    }
}
