/*
 * Binds and releases the views of one sub-schedule entry's ViewHolder: a status icon, a plain
 * colored View and two text views. The colored view is found with findRequiredView and no type
 * check, since it is held as a View, while the others are checked as ImageView or TextView. unbind
 * nulls all four fields and throws if the bindings were already cleared.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

/**
 * サブスケジュール一覧 ViewHolder View Binding ScheduleSubListAdapter$ViewHolder_ViewBinding class
 */
public class ScheduleSubListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ScheduleSubListAdapter.ViewHolder target;

  @UiThread
  public ScheduleSubListAdapter$ViewHolder_ViewBinding(ScheduleSubListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mIvStates = Utils.findRequiredViewAsType(source, R.id.ivStates, "field 'mIvStates'", ImageView.class);
    target.mView = Utils.findRequiredView(source, R.id.view, "field 'mView'");
    target.mTv1 = Utils.findRequiredViewAsType(source, R.id.tv_1, "field 'mTv1'", TextView.class);
    target.mTv2 = Utils.findRequiredViewAsType(source, R.id.tv_2, "field 'mTv2'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScheduleSubListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvStates = null;
    target.mView = null;
    target.mTv1 = null;
    target.mTv2 = null;
  }
}
