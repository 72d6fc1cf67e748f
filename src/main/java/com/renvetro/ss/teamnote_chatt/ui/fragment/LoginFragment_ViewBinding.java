/*
 * Binds a LoginFragment to its inflated view tree with ButterKnife. The constructor finds the
 * email and password inputs and stores them on the fragment. It also gives three clickable views
 * debouncing listeners that all call the fragment's onViewClicked. unbind undoes both steps and
 * may be called only once per binding; a second call throws. The three View fields keep the
 * clicked views reachable so unbind can detach their listeners.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value therefore also marks the binding as already cleared.
   */
  private LoginFragment target;

  /**
   * This field and the next two are stored only so unbind can remove the click listeners later;
   * the fragment gets no field for these views.
   */
  private View view7f090081;

  private View view7f0905ff;

  private View view7f09060a;

  /**
   * If a required id is absent from source, the lookup fails, and the description string names the
   * field or method that could not be bound.
   */
  @UiThread
  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    target.mEdtEmail = Utils.findRequiredViewAsType(source, R.id.edtEmail, "field 'mEdtEmail'", EditText.class);
    target.mEdtPassword = Utils.findRequiredViewAsType(source, R.id.edtPassword, "field 'mEdtPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnRequestLogin, "method 'onViewClicked'");
    view7f090081 = view;
    // The debouncing listener suppresses rapid repeat clicks, so one quick double tap does not run
    // the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All three views share this single handler, and it receives the clicked view so it can
        // tell which source fired.
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvContactSupport, "method 'onViewClicked'");
    view7f0905ff = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvForgotPassword, "method 'onViewClicked'");
    view7f09060a = view;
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
    LoginFragment target = this.target;
    // Guards against a second unbind, which would otherwise hit the view fields that were already
    // set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the other work, so the target is marked unbound even if a later step throws.
    this.target = null;

    target.mEdtEmail = null;
    target.mEdtPassword = null;

    // Each anonymous listener holds the final target, so removing it stops the view from keeping
    // the fragment reachable.
    view7f090081.setOnClickListener(null);
    view7f090081 = null;
    view7f0905ff.setOnClickListener(null);
    view7f0905ff = null;
    view7f09060a.setOnClickListener(null);
    view7f09060a = null;
  }
}
