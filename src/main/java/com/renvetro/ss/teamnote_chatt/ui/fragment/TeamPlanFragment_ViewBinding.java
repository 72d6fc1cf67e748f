/*
 * Binds TeamPlanFragment's rule image field and sends clicks on the switch row and the add button
 * to its onViewClicked. It keeps both clickable views so unbind can remove their listeners and
 * clear the fragment's field; a second unbind throws.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

/**
 * TeamPlanFragment_ViewBinding
 *
 */
public class TeamPlanFragment_ViewBinding implements Unbinder {

    /**
     * target
     */
    private TeamPlanFragment target;

    /**
     * rlSwitch
     */
    private View rlSwitchView;

    /**
     * btnAdd
     */
    private View btnAddView;

    /**
     * コンストラクタ
     *
     * @param target target
     * @param source source
     */
    @UiThread
    public TeamPlanFragment_ViewBinding(final TeamPlanFragment target, View source) {
        this.target = target;

        View view;
        // The lookup and the ImageView type check happen together, and either failing throws with
        // the field description.
        target.mIvRuleGameStates = Utils.findRequiredViewAsType(source, R.id.ivRuleGameStates, "field 'mIvRuleGameStates'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.rlSwitch, "method 'onViewClicked'");
        rlSwitchView = view;
        // Debounced so a fast double tap reaches onViewClicked once, which matters because each
        // click toggles the image state.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnAdd, "method 'onViewClicked'");
        btnAddView = view;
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

        TeamPlanFragment target = this.target;
        // target is nulled right after this check, so only the first unbind call passes it.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the field stops the fragment from holding on to the image after unbinding.
        target.mIvRuleGameStates = null;

        // Listeners capture the fragment, so they are detached before the view references are
        // dropped.
        rlSwitchView.setOnClickListener(null);
        rlSwitchView = null;
        btnAddView.setOnClickListener(null);
        btnAddView = null;
    }
}
