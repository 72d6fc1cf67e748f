/*
 * Binds AbsenceNoticeFragment to its inflated view: it stores the llAdmin layout in mLlAdmin and
 * routes clicks on four buttons to onViewClicked through debouncing listeners. Each button is kept
 * in a field so that unbind can detach its listener later. unbind clears the fragment's field and
 * the button listeners, and throws if it is called again.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class AbsenceNoticeFragment_ViewBinding implements Unbinder {
  private AbsenceNoticeFragment target;

  private View btnEditPlanView;

  private View btnConfirmView;

  private View btnUnjoinView;

  private View btnJoinView;

  @UiThread
  public AbsenceNoticeFragment_ViewBinding(final AbsenceNoticeFragment target, View source) {
    this.target = target;

    View view;
    // The description string is used in the error that findRequiredViewAsType throws when the id
    // is missing or the view has the wrong type.
    target.mLlAdmin = Utils.findRequiredViewAsType(source, R.id.llAdmin, "field 'mLlAdmin'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnEditPlan, "method 'onViewClicked'");
    btnEditPlanView = view;
    // A debouncing listener ignores rapid repeat clicks, so a double tap does not replace the
    // fragment twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnConfirm, "method 'onViewClicked'");
    btnConfirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnUnjoin, "method 'onViewClicked'");
    btnUnjoinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnJoin, "method 'onViewClicked'");
    btnJoinView = view;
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
    AbsenceNoticeFragment target = this.target;
    // A second unbind call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLlAdmin = null;

    // Detaching each listener removes the last link from these views back to the fragment.
    btnEditPlanView.setOnClickListener(null);
    btnEditPlanView = null;
    btnConfirmView.setOnClickListener(null);
    btnConfirmView = null;
    btnUnjoinView.setOnClickListener(null);
    btnUnjoinView = null;
    btnJoinView.setOnClickListener(null);
    btnJoinView = null;
  }
}
