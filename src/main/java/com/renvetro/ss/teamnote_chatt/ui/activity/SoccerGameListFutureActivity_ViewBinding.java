/*
 * Binds one screen's views to a SoccerGameListFutureActivity and undoes that binding later. The
 * constructor looks up ten required text and image views under a source view and stores them in
 * the activity's fields. It also routes clicks on two more views to the activity's single
 * onViewClicked handler. unbind clears all of these references and may be called only once per
 * binding.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class SoccerGameListFutureActivity_ViewBinding implements Unbinder {
    /**
     * Holds the bound activity until unbind runs; a null value marks this binding as already
     * cleared.
     */
    private SoccerGameListFutureActivity target;

    /**
     * Kept so that unbind can detach the click listeners it set on these views.
     */
    private View btnQRCodeView;
    private View tvBottomView;

    @UiThread
    public SoccerGameListFutureActivity_ViewBinding(
            SoccerGameListFutureActivity target) {
        // Searches the whole window's decor view, so the activity's layout must already be set
        // before this runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SoccerGameListFutureActivity_ViewBinding(
            final SoccerGameListFutureActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view has a different type, and the quoted
        // text names the field in that error.
        target.mTvCupName = Utils.findRequiredViewAsType(
                source, R.id.tvCupName, "field 'mTvCupName'", TextView.class);
        target.mTvGameStartDatetime = Utils.findRequiredViewAsType(
                source, R.id.tvGameStartDateTime, "field 'mTvGameStartDatetime'", TextView.class);
        target.mTvPlaceName = Utils.findRequiredViewAsType(
                source, R.id.tvPlaceName, "field 'mTvPlaceName'", TextView.class);
        target.mTvOppositionTeamAbbr = Utils.findRequiredViewAsType(
                source, R.id.tvOppositionTeamAbbr, "field 'mTvOppositionTeamAbbr'", TextView.class);
        target.mTvTeamOpposition = Utils.findRequiredViewAsType(
                source, R.id.tvTeamOpposition, "field 'mTvTeamOpposition'", TextView.class);
        target.mTvTeamName = Utils.findRequiredViewAsType(
                source, R.id.tvTeamName, "field 'mTvTeamName'", TextView.class);
        target.mTvTeamNameAbbr = Utils.findRequiredViewAsType(
                source, R.id.tvTeamNameAbbr, "field 'mTvTeamNameAbbr'", TextView.class);
        target.mTvStarters = Utils.findRequiredViewAsType(
                source, R.id.tvStarters, "field 'mTvStarters'", TextView.class);
        target.mIvExStates = Utils.findRequiredViewAsType(
                source, R.id.ivExStates, "field 'mIvExStates'", ImageView.class);
        target.mIvPkStates = Utils.findRequiredViewAsType(
                source, R.id.ivPkStates, "field 'mIvPkStates'", ImageView.class);

        // Both clickable views call the same handler, which tells them apart by the view it
        // receives.
        btnQRCodeView = Utils.findRequiredView(source, R.id.btnQRCode, "method 'onViewClicked'");
        btnQRCodeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });

        tvBottomView = Utils.findRequiredView(source, R.id.tvBottom, "method 'onViewClicked'");
        tvBottomView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        SoccerGameListFutureActivity target = this.target;
        // A second call to unbind fails here instead of clearing fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvCupName = null;
        target.mTvGameStartDatetime = null;
        target.mTvPlaceName = null;
        target.mTvOppositionTeamAbbr = null;
        target.mTvTeamOpposition = null;
        target.mTvTeamName = null;
        target.mTvTeamNameAbbr = null;
        target.mTvStarters = null;
        target.mIvExStates = null;
        target.mIvPkStates = null;

        // The listeners capture the activity, so detaching them stops these views from keeping it
        // reachable.
        btnQRCodeView.setOnClickListener(null);
        btnQRCodeView = null;
        tvBottomView.setOnClickListener(null);
        tvBottomView = null;
    }
}
