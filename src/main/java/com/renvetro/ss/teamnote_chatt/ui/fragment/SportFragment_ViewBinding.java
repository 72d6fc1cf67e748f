/*
 * Butter Knife binding for a SportFragment. The constructor looks up rvSport in the source view
 * and stores it in the fragment's mRvSport field. unbind drops both that field and the reference
 * to the fragment.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

/**
 * Binds the sports list of a SportFragment. findRequiredViewAsType throws if rvSport is absent or
 * is not a RecyclerView.
 */
public class SportFragment_ViewBinding implements Unbinder {
    private SportFragment target;

    @UiThread
    public SportFragment_ViewBinding(final SportFragment target, View source) {
        this.target = target;

        target.mRvSport = Utils.findRequiredViewAsType(source, R.id.rvSport, "field 'mRvSport'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SportFragment target = this.target;
        // A second call finds target already null and throws, so unbind may run only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the view field, so the binding keeps no hold on the fragment afterwards.
        this.target = null;

        target.mRvSport = null;
    }
}
