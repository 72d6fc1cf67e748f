/*
 * Connects a CreateNewTeamFragment to its inflated layout: the constructor looks up each view
 * under source by id and stores it in the fragment's field. For clickable views it also keeps its
 * own reference and installs a debouncing listener that forwards to target.onViewClicked. unbind
 * then clears the fragment's fields and detaches those listeners through the kept references, so
 * it relies on the constructor having completed. The target field serves as the bound flag:
 * non-null while bound, null afterwards.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
 * Binds the views of a CreateNewTeamFragment to its fields and sends the clicks of the register
 * button, the back button and the sport, prefecture, city and gender rows to onViewClicked.
 * unbind() undoes both and may be called only once.
 */
public class CreateNewTeamFragment_ViewBinding implements Unbinder {
    /**
     * Held for unbind; setting it to null there is what marks the binding as cleared.
     */
    private CreateNewTeamFragment target;

    /**
     * The ten clickable views, kept only so unbind can remove their listeners; for
     * btnRegisterNewTeam, rlSport and rlGender these are the only references, since the fragment
     * has no field for them.
     */
    private View btnRegisterNewTeamView;
    private View myBtnLeftView;
    private View tvSportView;
    private View rlSportView;
    private View tvPrefecturesView;
    private View rlPrefecturesView;
    private View tvCityView;
    private View rlCityView;
    private View tvGenderView;
    private View rlGenderView;

    /**
     * Runs on the UI thread once the layout exists; a missing id or a view of the wrong type makes
     * the lookup throw, with the quoted field or method description in its message.
     */
    @UiThread
    public CreateNewTeamFragment_ViewBinding(final CreateNewTeamFragment target, View source) {
        this.target = target;

        View view;
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.myTitle, "field 'mTitle'", ThemeTextView.class);
        target.mEdtTeam = Utils.findRequiredViewAsType(source, R.id.edtTeam, "field 'mEdtTeam'", EditText.class);
        target.mEdtTeamAbbr = Utils.findRequiredViewAsType(source, R.id.edtTeamAbbr, "field 'mEdtTeamAbbr'", EditText.class);
        // tvSport is both a field and a click target, so it is found untyped once, cast for the
        // field, and the same view receives the listener.
        view = Utils.findRequiredView(source, R.id.tvSport, "field 'mTvSport' and method 'onViewClicked'");
        target.mTvSport = Utils.castView(view, R.id.tvSport, "field 'mTvSport'", TextView.class);
        tvSportView = view;
        // DebouncingOnClickListener ignores further clicks until it re-enables itself on the main
        // thread, so a quick double tap calls onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // Each listener passes the clicked view, so onViewClicked must tell all ten
                // sources apart by view id.
                target.onViewClicked(p0);
            }
        });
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
        // The member count and public flag are read by the fragment directly; they get no
        // listener.
        target.mEdtNumberPeople = Utils.findRequiredViewAsType(source, R.id.edtNumberPeople, "field 'mEdtNumberPeople'", EditText.class);
        target.mCbIsPublic = Utils.findRequiredViewAsType(source, R.id.cbIsPublic, "field 'mCbIsPublic'", CheckBox.class);
        // The header's left button goes to the same onViewClicked as the form rows.
        view = Utils.findRequiredView(source, R.id.myBtnLeft, "field 'mBtnLeft' and method 'onViewClicked'");
        target.mBtnLeft = Utils.castView(view, R.id.myBtnLeft, "field 'mBtnLeft'", ThemeButton.class);
        myBtnLeftView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // Both the text and the enclosing row of prefecture and city are clickable, so either one
        // reaches onViewClicked.
        view = Utils.findRequiredView(source, R.id.rlPrefectures, "field 'mRlPrefectures' and method 'onViewClicked'");
        target.mRlPrefectures = Utils.castView(view, R.id.rlPrefectures, "field 'mRlPrefectures'", RelativeLayout.class);
        rlPrefecturesView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rlCity, "field 'mRlCity' and method 'onViewClicked'");
        target.mRlCity = Utils.castView(view, R.id.rlCity, "field 'mRlCity'", RelativeLayout.class);
        rlCityView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // Click-only views: found for their listener and kept here, never assigned to the
        // fragment.
        view = Utils.findRequiredView(source, R.id.btn_register_new_team, "method 'onViewClicked'");
        btnRegisterNewTeamView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.rlSport, "method 'onViewClicked'");
        rlSportView = view;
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
        CreateNewTeamFragment target = this.target;
        // A second call throws here instead of failing on the already-nulled view fields below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clears every view field the constructor set, so the fragment holds no view of the
        // destroyed layout.
        target.mTitle = null;
        target.mEdtTeam = null;
        target.mEdtTeamAbbr = null;
        target.mTvSport = null;
        target.mTvGender = null;
        target.mTvPrefectures = null;
        target.mTvCity = null;
        target.mEdtNumberPeople = null;
        target.mCbIsPublic = null;
        target.mBtnLeft = null;
        target.mRlPrefectures = null;
        target.mRlCity = null;

        // Each listener captures target, so removing it breaks the view's link to the fragment;
        // the field is then dropped too.
        btnRegisterNewTeamView.setOnClickListener(null);
        btnRegisterNewTeamView = null;
        myBtnLeftView.setOnClickListener(null);
        myBtnLeftView = null;
        tvSportView.setOnClickListener(null);
        tvSportView = null;
        rlSportView.setOnClickListener(null);
        rlSportView = null;
        tvPrefecturesView.setOnClickListener(null);
        tvPrefecturesView = null;
        rlPrefecturesView.setOnClickListener(null);
        rlPrefecturesView = null;
        tvCityView.setOnClickListener(null);
        tvCityView = null;
        rlCityView.setOnClickListener(null);
        rlCityView = null;
        tvGenderView.setOnClickListener(null);
        tvGenderView = null;
        rlGenderView.setOnClickListener(null);
        rlGenderView = null;
    }
}
