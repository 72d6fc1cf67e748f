/*
 * Connects a FamilyRegisterFragment to its inflated layout: the constructor finds each view under
 * source by id and assigns it to a fragment field, attaches a debouncing listener forwarding to
 * target.onViewClicked, or both. Views that get a listener are also kept in this object's own
 * fields so unbind can detach them, including tvScholastic, llBirthday and rlGender, which the
 * fragment has no field for. The target reference marks whether the binding is still live.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
 * Binds the views of a FamilyRegisterFragment to its fields and sends the clicks of its six
 * clickable views (btnRegister, tvScholastic, llBirthday, tvGender, rlGender, myBtnLeft) to
 * onViewClicked. unbind() undoes both and may be called only once.
 */
public class FamilyRegisterFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; its null check is what rejects a second unbind.
     */
    private FamilyRegisterFragment target;

    /**
     * References kept only for removing the listeners in unbind.
     */
    private View btnRegisterView;
    private View tvScholasticView;
    private View llBirthdayView;
    private View tvGenderView;
    private View rlGenderView;
    private View myBtnLeftView;

    /**
     * Runs on the UI thread after the layout is inflated; a missing id or a view of another type
     * makes the lookup throw, naming the field or method in the message.
     */
    @UiThread
    public FamilyRegisterFragment_ViewBinding(final FamilyRegisterFragment target, View source) {
        this.target = target;

        View view;
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.myTitle, "field 'mTitle'", ThemeTextView.class);
        // The header's left button is both stored and clickable, so it is found once, cast for the
        // field, and given the listener.
        view = Utils.findRequiredView(source, R.id.myBtnLeft, "field 'mBtnLeft' and method 'onViewClicked'");
        target.mBtnLeft = Utils.castView(view, R.id.myBtnLeft, "field 'mBtnLeft'", ThemeButton.class);
        myBtnLeftView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // Plain fields: the date text and the two spinners get no listener here, so their handling
        // stays in the fragment.
        target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
        target.spScholastic = Utils.findRequiredViewAsType(source, R.id.spScholastic, "field 'spScholastic'", Spinner.class);
        target.spYear = Utils.findRequiredViewAsType(source, R.id.spYear, "field 'spYear'", Spinner.class);
        view = Utils.findRequiredView(source, R.id.btnRegister, "field 'btnRegister' and method 'onViewClicked'");
        target.btnRegister = Utils.castView(view, R.id.btnRegister, "field 'btnRegister'", Button.class);
        btnRegisterView = view;
        // Every listener passes the clicked view, so onViewClicked must tell the six sources apart
        // by view id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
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
        target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
        target.etSurname = Utils.findRequiredViewAsType(source, R.id.et_surnname, "field 'etSurname'", EditText.class);
        target.etFirstName = Utils.findRequiredViewAsType(source, R.id.et_firstname, "field 'etFirstName'", EditText.class);
        target.etLastName = Utils.findRequiredViewAsType(source, R.id.et_lastname, "field 'etLastName'", EditText.class);
        // Click-only views: looked up for the listener and kept here, never written to the
        // fragment.
        view = Utils.findRequiredView(source, R.id.tvScholastic, "method 'onViewClicked'");
        tvScholasticView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.llBirthday, "method 'onViewClicked'");
        llBirthdayView = view;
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
        FamilyRegisterFragment target = this.target;
        // Throws on a second call rather than dereferencing the listener fields already set to
        // null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Fragment fields are cleared first, leaving the fragment with no view references once
        // unbound.
        target.mTitle = null;
        target.mBtnLeft = null;
        target.tvDate = null;
        target.spScholastic = null;
        target.spYear = null;
        target.btnRegister = null;
        target.mTvGender = null;
        target.etName = null;
        target.etSurname = null;
        target.etFirstName = null;
        target.etLastName = null;

        // Detaching each listener drops its hold on target, and nulling the field releases the
        // view.
        btnRegisterView.setOnClickListener(null);
        btnRegisterView = null;
        tvScholasticView.setOnClickListener(null);
        tvScholasticView = null;
        llBirthdayView.setOnClickListener(null);
        llBirthdayView = null;
        tvGenderView.setOnClickListener(null);
        tvGenderView = null;
        rlGenderView.setOnClickListener(null);
        rlGenderView = null;
        myBtnLeftView.setOnClickListener(null);
        myBtnLeftView = null;
    }
}
