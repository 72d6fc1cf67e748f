/*
 * Connects AttendanceFragment's rvAttendance field to the view with id rvAttendance when
 * constructed, and clears that field again in unbind; one instance serves one bind and unbind
 * pair.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class AttendanceFragment_ViewBinding implements Unbinder {
  private AttendanceFragment target;

  @UiThread
  public AttendanceFragment_ViewBinding(AttendanceFragment target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id or it is not a RecyclerView, so a missing view
    // fails at bind time.
    target.rvAttendance = Utils.findRequiredViewAsType(source, R.id.rvAttendance, "field 'rvAttendance'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AttendanceFragment target = this.target;
    // A second unbind call fails here, since the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvAttendance = null;
  }
}
