/*
 * Butter Knife view binding for BeginActivity. The constructor looks up two required Spinner views
 * under a root view and assigns them to the activity's fields. unbind nulls those fields and
 * clears its own target, so a second unbind throws IllegalStateException.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.Spinner;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class BeginActivity_ViewBinding implements Unbinder {
    private BeginActivity target;

    @UiThread
    public BeginActivity_ViewBinding(BeginActivity target) {
        // Uses the window's decor view as the root, so the spinners can be anywhere in the
        // activity's layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BeginActivity_ViewBinding(BeginActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view is not a Spinner; the
        // quoted field name appears in that error message.
        target.mSpnScholastic = Utils.findRequiredViewAsType(source, R.id.spnScholastic, "field 'mSpnScholastic'", Spinner.class);

        target.mSpnNumber = Utils.findRequiredViewAsType(source, R.id.spnNumber, "field 'mSpnNumber'", Spinner.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        BeginActivity target = this.target;
        // target doubles as the bound flag: null means unbind already ran.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSpnScholastic = null;

        target.mSpnNumber = null;
    }
}
