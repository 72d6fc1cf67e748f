/*
 * Attaches the star image and sport name view of an item layout to SportAdapter.ViewHolder and
 * detaches them on unbind.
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

public class SportAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SportAdapter.ViewHolder target;

  @UiThread
  public SportAdapter$ViewHolder_ViewBinding(SportAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mImgStart = Utils.findRequiredViewAsType(source, R.id.imgStart, "field 'mImgStart'", ImageView.class);
    target.mTvSportName = Utils.findRequiredViewAsType(source, R.id.tvSportName, "field 'mTvSportName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SportAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgStart = null;
    target.mTvSportName = null;
  }
}
