/*
 * Binds and releases the views of a time row's ViewHolder: the time label and the nested
 * RecyclerView that lists that time's entries. A lookup fails at once when a view id is missing or
 * has the wrong type. unbind nulls both fields and refuses a second call with
 * IllegalStateException.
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

/**
 * 時刻単位スケジュール一覧 ViewHolder View Binding ScheduleListAdapter$ViewHolder_ViewBinding class
 */
public class ScheduleListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ScheduleListAdapter.ViewHolder target;

  @UiThread
  public ScheduleListAdapter$ViewHolder_ViewBinding(ScheduleListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mTvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'mTvTime'", TextView.class);
    target.mRvSubSchedule = Utils.findRequiredViewAsType(source, R.id.rvSubSchedule, "field 'mRvSubSchedule'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScheduleListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTime = null;
    target.mRvSubSchedule = null;
  }
}
