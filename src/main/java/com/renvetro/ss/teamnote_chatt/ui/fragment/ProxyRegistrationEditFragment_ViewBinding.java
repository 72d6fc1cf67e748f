/*
 * Connects ProxyRegistrationEditFragment's annotated fields and click handler to the views of its
 * layout. The constructor looks up each required view in the source view, casts it to the field's
 * type and stores it on the target. The five button views are also kept here so that their
 * listeners can be removed later. Each button gets a DebouncingOnClickListener that forwards to
 * target.onViewClicked, and unbind undoes all of this exactly once.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.Button;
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
 * target is non-null from construction until unbind, and that null check is what guards against a
 * second unbind.
 */
public class ProxyRegistrationEditFragment_ViewBinding implements Unbinder {
    private ProxyRegistrationEditFragment target;

    /**
     * The five clickable views, kept so that unbind can detach their listeners even after the
     * fragment's fields are nulled.
     */
    private View view2131296363;
    private View view2131296371;
    private View view2131296373;
    private View view2131296879;
    private View view2131296880;

    @UiThread
    public ProxyRegistrationEditFragment_ViewBinding(final ProxyRegistrationEditFragment target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.myBtnLeft, "field 'mBtnLeft' and method 'onViewClicked'");
        target.mBtnLeft = Utils.castView(view, R.id.myBtnLeft, "field 'mBtnLeft'", ThemeButton.class);
        view2131296879 = view;
        // A debouncing listener drops a rapid repeated tap before it reaches onViewClicked; each
        // button below uses the same pattern.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // The title and label are only displayed, so each is looked up and cast in one step, with
        // no listener.
        target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.myTitle, "field 'mTvTitle'", ThemeTextView.class);
        view = Utils.findRequiredView(source, R.id.myBtnRight, "field 'mBtnRight' and method 'onViewClicked'");
        target.mBtnRight = Utils.castView(view, R.id.myBtnRight, "field 'mBtnRight'", ThemeButton.class);
        view2131296880 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnAdd, "field 'mBtnAdd' and method 'onViewClicked'");
        target.mBtnAdd = Utils.castView(view, R.id.btnAdd, "field 'mBtnAdd'", Button.class);
        view2131296363 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnEdit, "field 'mBtnEdit' and method 'onViewClicked'");
        target.mBtnEdit = Utils.castView(view, R.id.btnEdit, "field 'mBtnEdit'", Button.class);
        view2131296373 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnDelete, "field 'mBtnDelete' and method 'onViewClicked'");
        target.mBtnDelete = Utils.castView(view, R.id.btnDelete, "field 'mBtnDelete'", Button.class);
        view2131296371 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.mTvRepresent = Utils.findRequiredViewAsType(source, R.id.tvRepresent, "field 'mTvRepresent'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ProxyRegistrationEditFragment target = this.target;
        // A second unbind fails here with IllegalStateException instead of touching views that
        // were already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields stops the fragment from holding views of a destroyed layout.
        target.mBtnLeft = null;
        target.mTvTitle = null;
        target.mBtnRight = null;
        target.mBtnAdd = null;
        target.mBtnEdit = null;
        target.mBtnDelete = null;
        target.mTvRepresent = null;

        // Listeners are removed from the stored views, so a late click can no longer call into the
        // fragment.
        view2131296879.setOnClickListener(null);
        view2131296879 = null;
        view2131296880.setOnClickListener(null);
        view2131296880 = null;
        view2131296363.setOnClickListener(null);
        view2131296363 = null;
        view2131296373.setOnClickListener(null);
        view2131296373 = null;
        view2131296371.setOnClickListener(null);
        view2131296371 = null;
    }
}
