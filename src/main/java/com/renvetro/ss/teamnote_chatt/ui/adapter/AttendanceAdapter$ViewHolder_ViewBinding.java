/*
 * Binds the five view fields of an attendance row holder to views found by id in the row layout,
 * and clears them again on unbind.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class AttendanceAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AttendanceAdapter.ViewHolder target;

  @UiThread
  public AttendanceAdapter$ViewHolder_ViewBinding(AttendanceAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // field name appears in that error message.
    target.tvUserType = Utils.findRequiredViewAsType(source, R.id.tvUserType, "field 'tvUserType'", TextView.class);
    target.tvJoinCount = Utils.findRequiredViewAsType(source, R.id.tvJoinCount, "field 'tvJoinCount'", TextView.class);
    target.tvNotJoinCount = Utils.findRequiredViewAsType(source, R.id.tvNotJoinCount, "field 'tvNotJoinCount'", TextView.class);
    target.rvSubAttendance = Utils.findRequiredViewAsType(source, R.id.rvSubAttendance, "field 'rvSubAttendance'", RecyclerView.class);
    target.dividerAttendance = Utils.findRequiredView(source, R.id.dividerAttendance, "field 'dividerAttendance'");
  }

  @Override
  @CallSuper
  public void unbind() {
    AttendanceAdapter.ViewHolder target = this.target;
    // A second unbind finds the target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the holder's references to the row's views.
    target.tvUserType = null;
    target.tvJoinCount = null;
    target.tvNotJoinCount = null;
    target.rvSubAttendance = null;
    target.dividerAttendance = null;
  }
}
