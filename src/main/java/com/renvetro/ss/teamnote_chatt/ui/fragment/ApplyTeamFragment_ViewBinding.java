/*
 * Connects ApplyTeamFragment's fields to views in the inflated layout and sends their clicks to
 * its onViewClicked method. The constructor looks up each view by id, failing with a message that
 * names the field if a required view is missing or has the wrong type. For each clickable view it
 * also keeps the view in a private field and attaches a debouncing click listener. unbind reverses
 * this: it nulls the fragment's fields, removes each stored listener and drops the references, and
 * it may run only once.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;

public class ApplyTeamFragment_ViewBinding implements Unbinder {
    /**
     * Non-null while bound; unbind sets it to null, and a second unbind call sees null and throws.
     */
    private ApplyTeamFragment target;

    /**
     * Each field holds one clickable view only so unbind can remove its listener later.
     */
    private View view7f0b02e8;
    private View view7f0b0272;
    private View view7f0b0617;
    private View view7f0b0253;
    private View view7f0b0618;
    private View view7f0b05ed;
    private View view7f0b0271;
    private View view7f0b0278;
    private View view7f0b0270;

    @UiThread
    public ApplyTeamFragment_ViewBinding(final ApplyTeamFragment target, View source) {
        this.target = target;

        View view;
        // Views that are only displayed are looked up and type-checked in one step and get no
        // listener.
        target.mBtnLeft = Utils.findRequiredViewAsType(source, R.id.myBtnLeft, "field 'mBtnLeft'",
                ThemeButton.class);
        target.mLlRepresent = Utils.findRequiredViewAsType(source, R.id.llRepresent,
                "field 'mLlRepresent'", LinearLayout.class);
        target.mTvTeamName = Utils.findRequiredViewAsType(source, R.id.tvTeamName,
                "field 'mTvTeamName'", TextView.class);
        target.mTvSportType = Utils.findRequiredViewAsType(source, R.id.tvSportType,
                "field 'mTvSportType'", TextView.class);
        target.mTvUserAddress = Utils.findRequiredViewAsType(source, R.id.tvUserAddress,
                "field 'mTvUserAddress'", TextView.class);
        // Clickable views are looked up and cast in two steps, because the same view is both
        // stored in the fragment field and given a listener.
        view = Utils.findRequiredView(source, R.id.player, "field 'player' and method 'onViewClicked'");
        target.player = Utils.castView(view, R.id.player, "field 'player'", RadioButton.class);
        view7f0b05ed = view;
        // The debouncing listener ignores a click that arrives while an earlier click is still
        // being handled, which keeps rapid taps from running onViewClicked twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.coach, "field 'coach' and method 'onViewClicked'");
        target.coach = Utils.castView(view, R.id.coach, "field 'coach'", RadioButton.class);
        view7f0b0272 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.player_family, "field 'playerFamily' and method 'onViewClicked'");
        target.playerFamily = Utils.castView(view, R.id.player_family, "field 'playerFamily'", RadioButton.class);
        view7f0b0618 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.ob_og, "field 'obOg' and method 'onViewClicked'");
        target.obOg = Utils.castView(view, R.id.ob_og, "field 'obOg'", RadioButton.class);
        view7f0b0617 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnAdd, "field 'btnAdd' and method 'onViewClicked'");
        target.btnAdd = Utils.castView(view, R.id.btnAdd, "field 'btnAdd'", Button.class);
        view7f0b0253 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnEdit, "field 'btnEdit' and method 'onViewClicked'");
        target.btnEdit = Utils.castView(view, R.id.btnEdit, "field 'btnEdit'", Button.class);
        view7f0b0270 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnDelete, "field 'btnDelete' and method 'onViewClicked'");
        target.btnDelete = Utils.castView(view, R.id.btnDelete, "field 'btnDelete'", Button.class);
        view7f0b0271 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // The name label is assigned only as a field and has no click handler.
        target.mEdtApply = Utils.findRequiredViewAsType(source, R.id.person, "field 'mEdtApply'",
                TextView.class);
        view = Utils.findRequiredView(source, R.id.ivApplyPersonal, "field 'ivApplyPersonal' and method 'onViewClicked'");
        target.ivApplyPersonal = Utils.castView(view, R.id.ivApplyPersonal, "field 'ivApplyPersonal'",
                ImageView.class);
        view7f0b02e8 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // This button is bound only for clicks; the fragment holds no field for it, so only the
        // listener reference is kept.
        view = Utils.findRequiredView(source, R.id.btnApplyRepresent, "method 'onViewClicked'");
        view7f0b0278 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // The target is copied to a local variable and the field is cleared first, so the
        // already-cleared check trips on any later call.
        ApplyTeamFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fragment's view fields lets the old view tree be released while the fragment
        // itself lives on.
        target.mBtnLeft = null;
        target.mLlRepresent = null;
        target.mTvTeamName = null;
        target.mTvSportType = null;
        target.mTvUserAddress = null;
        target.player = null;
        target.coach = null;
        target.playerFamily = null;
        target.obOg = null;
        target.btnAdd = null;
        target.btnEdit = null;
        target.btnDelete = null;
        target.mEdtApply = null;
        target.ivApplyPersonal = null;

        // Removing each listener breaks the link from the views back to the fragment, and each
        // reference is then dropped.
        view7f0b05ed.setOnClickListener(null);
        view7f0b05ed = null;
        view7f0b0272.setOnClickListener(null);
        view7f0b0272 = null;
        view7f0b0618.setOnClickListener(null);
        view7f0b0618 = null;
        view7f0b0617.setOnClickListener(null);
        view7f0b0617 = null;
        view7f0b0253.setOnClickListener(null);
        view7f0b0253 = null;
        view7f0b0270.setOnClickListener(null);
        view7f0b0270 = null;
        view7f0b0271.setOnClickListener(null);
        view7f0b0271 = null;
        view7f0b02e8.setOnClickListener(null);
        view7f0b02e8 = null;
        view7f0b0278.setOnClickListener(null);
        view7f0b0278 = null;
    }
}
