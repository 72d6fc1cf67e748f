/*
 * Binds and releases the single text view of a prefecture row's ViewHolder. The constructor finds
 * the view by id and fails at once if it is missing or is not a TextView. unbind clears the
 * holder's field and throws if it is called a second time.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

/**
 * 都道府県一覧 ViewHolder View Binding
 */
public class PrefectureAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PrefectureAdapter.ViewHolder target;

  @UiThread
  public PrefectureAdapter$ViewHolder_ViewBinding(PrefectureAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mTvSportName = Utils.findRequiredViewAsType(source, R.id.tvSportName, "field 'mTvSportName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PrefectureAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvSportName = null;
  }
}
