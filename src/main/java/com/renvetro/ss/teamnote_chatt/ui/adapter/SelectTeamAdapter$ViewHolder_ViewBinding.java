/*
 * Connects SelectTeamAdapter.ViewHolder fields to the views of an item layout, and releases them
 * on unbind.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class SelectTeamAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SelectTeamAdapter.ViewHolder target;

  @UiThread
  public SelectTeamAdapter$ViewHolder_ViewBinding(SelectTeamAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mTvTeamHash = Utils.findRequiredViewAsType(source, R.id.tvTeamHash, "field 'mTvTeamHash'", TextView.class);
    target.view = Utils.findRequiredView(source, R.id.view, "field 'view'");
    target.tvCity = Utils.findRequiredViewAsType(source, R.id.tv_2, "field 'tvCity'", TextView.class);
    target.tvCity1 = Utils.findRequiredViewAsType(source, R.id.tv_4, "field 'tvCity1'", TextView.class);
    target.tvSportName = Utils.findRequiredViewAsType(source, R.id.tv_3, "field 'tvSportName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectTeamAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTeamHash = null;
    target.view = null;
    target.tvCity = null;
    target.tvCity1 = null;
    target.tvSportName = null;
  }
}
