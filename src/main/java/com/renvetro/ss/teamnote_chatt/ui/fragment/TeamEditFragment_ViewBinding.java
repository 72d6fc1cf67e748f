/*
 * Connects the team edit fragment's layout to its fields and sends clicks from ten views to the
 * fragment's single onViewClicked handler. unbind undoes all of this. The constructor looks up
 * each view by id under source, casts it where a field needs a specific type, and keeps its own
 * reference to every clickable view so its listener can be removed later. Eleven fragment fields
 * are assigned, and four row containers get only a listener with no field. unbind may run once:
 * target is nulled on the first call, so a second call throws.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;

/**
 * TeamEditFragment_ViewBinding
 *
 */
public class TeamEditFragment_ViewBinding implements Unbinder {

    /**
     * target
     */
    private TeamEditFragment target;

    /**
     * btnRegisterNewTeam
     */
    private View btnRegisterNewTeamView;

    /**
     * tvSport
     */
    private View tvSportView;

    /**
     * myBtnLeft
     */
    private View myBtnLeftView;

    /**
     * tvGender
     */
    private View tvGenderView;

    /**
     * tvPrefectures
     */
    private View tvPrefecturesView;

    /**
     * tvCity
     */
    private View tvCityView;

    /**
     * rlSport
     */
    private View rlSportView;

    /**
     * rlPrefectures
     */
    private View rlPrefecturesView;

    /**
     * rlCity
     */
    private View rlCityView;

    /**
     * rlGender
     */
    private View rlGenderView;

    /**
     * コンストラクタ
     *
     * @param target target
     * @param source source
     */
    @UiThread
    public TeamEditFragment_ViewBinding(final TeamEditFragment target, View source) {
        // Holding target lets unbind clear its fields, and whether it is null tells unbind if the
        // bindings are still live.
        this.target = target;

        // One local is reused for every view that needs both a field and a listener, so each such
        // view is looked up only once.
        View view;
        // findRequiredView throws when the id is not under source, and the description string,
        // which names the field and method needing the view, goes into that exception's message.
        view = Utils.findRequiredView(source, R.id.btn_register_new_team, "field 'mBtnRegisterNewTeam' and method 'onViewClicked'");
        // castView checks the found view against Button and throws with the field description if
        // it is another type.
        target.mBtnRegisterNewTeam = Utils.castView(view, R.id.btn_register_new_team, "field 'mBtnRegisterNewTeam'", Button.class);
        // The binding keeps its own reference so unbind can detach the listener after the
        // fragment's field has already been nulled.
        btnRegisterNewTeamView = view;
        // ButterKnife's DebouncingOnClickListener ignores further clicks until its reset has been
        // posted to the main thread, so a rapid double tap calls onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // Every listener here calls the same fragment method, which must tell the views
                // apart by the id of the view passed in.
                target.onViewClicked(p0);
            }
        });
        // Views with no click handler use findRequiredViewAsType, which does the lookup and the
        // type check in one call.
        target.mEdtTeam = Utils.findRequiredViewAsType(source, R.id.edtTeam, "field 'mEdtTeam'", EditText.class);
        target.mEdtTeamAbbr = Utils.findRequiredViewAsType(source, R.id.edtTeamAbbr, "field 'mEdtTeamAbbr'", EditText.class);
        target.mEdtNumberPeople = Utils.findRequiredViewAsType(source, R.id.edtNumberPeople, "field 'mEdtNumberPeople'", EditText.class);
        view = Utils.findRequiredView(source, R.id.tvSport, "field 'mTvSport' and method 'onViewClicked'");
        target.mTvSport = Utils.castView(view, R.id.tvSport, "field 'mTvSport'", TextView.class);
        tvSportView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.myBtnLeft, "field 'mBtnLeft' and method 'onViewClicked'");
        target.mBtnLeft = Utils.castView(view, R.id.myBtnLeft, "field 'mBtnLeft'", ThemeButton.class);
        myBtnLeftView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.myTitle, "field 'mTitle'", ThemeTextView.class);
        target.mCbIsPublic = Utils.findRequiredViewAsType(source, R.id.cbIsPublic, "field 'mCbIsPublic'", CheckBox.class);
        view = Utils.findRequiredView(source, R.id.tvGender, "field 'mTvGender' and method 'onViewClicked'");
        target.mTvGender = Utils.castView(view, R.id.tvGender, "field 'mTvGender'", TextView.class);
        tvGenderView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tvPrefectures, "field 'mTvPrefectures' and method 'onViewClicked'");
        target.mTvPrefectures = Utils.castView(view, R.id.tvPrefectures, "field 'mTvPrefectures'", TextView.class);
        tvPrefecturesView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tvCity, "field 'mTvCity' and method 'onViewClicked'");
        target.mTvCity = Utils.castView(view, R.id.tvCity, "field 'mTvCity'", TextView.class);
        tvCityView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // The row containers only forward clicks, so the description names just the method and no
        // fragment field is set.
        view = Utils.findRequiredView(source, R.id.rlSport, "method 'onViewClicked'");
        rlSportView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rlPrefectures, "method 'onViewClicked'");
        rlPrefecturesView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rlCity, "method 'onViewClicked'");
        rlCityView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rlGender, "method 'onViewClicked'");
        rlGenderView = view;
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

        // The field is copied to a local and nulled before any cleanup, so a repeated call fails
        // at the null check instead of touching views twice.
        TeamEditFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fragment's fields stops it from holding on to views after they are unbound.
        target.mBtnRegisterNewTeam = null;
        target.mEdtTeam = null;
        target.mEdtTeamAbbr = null;
        target.mEdtNumberPeople = null;
        target.mTvSport = null;
        target.mBtnLeft = null;
        target.mTitle = null;
        target.mCbIsPublic = null;
        target.mTvGender = null;
        target.mTvPrefectures = null;
        target.mTvCity = null;

        // Each listener captures target, so it is removed before the stored view reference is
        // dropped.
        btnRegisterNewTeamView.setOnClickListener(null);
        btnRegisterNewTeamView = null;
        tvSportView.setOnClickListener(null);
        tvSportView = null;
        myBtnLeftView.setOnClickListener(null);
        myBtnLeftView = null;
        tvGenderView.setOnClickListener(null);
        tvGenderView = null;
        tvPrefecturesView.setOnClickListener(null);
        tvPrefecturesView = null;
        tvCityView.setOnClickListener(null);
        tvCityView = null;
        rlSportView.setOnClickListener(null);
        rlSportView = null;
        rlPrefecturesView.setOnClickListener(null);
        rlPrefecturesView = null;
        rlCityView.setOnClickListener(null);
        rlCityView = null;
        rlGenderView.setOnClickListener(null);
        rlGenderView = null;
    }
}
