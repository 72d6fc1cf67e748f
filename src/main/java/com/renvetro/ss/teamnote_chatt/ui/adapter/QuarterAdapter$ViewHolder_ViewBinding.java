/*
 * Binds and releases the five score text views of a quarter row's ViewHolder: own and opposing
 * foul counts, own and opposing score counts, and the quarter label. Each lookup by id fails at
 * once if the view is missing or is not a TextView. unbind nulls every field and throws on a
 * second call, so it must run exactly once after binding.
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
 * 試合情報(クオーター)一覧 Adapter ViewHolder View Binding
 */
public class QuarterAdapter$ViewHolder_ViewBinding implements Unbinder {
  private QuarterAdapter.ViewHolder target;

  @UiThread
  public QuarterAdapter$ViewHolder_ViewBinding(QuarterAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mTvFoulCount = Utils.findRequiredViewAsType(source, R.id.tvFoulCount, "field 'mTvFoulCount'", TextView.class);
    target.mTvScoreCount = Utils.findRequiredViewAsType(source, R.id.tvScoreCount, "field 'mTvScoreCount'", TextView.class);
    target.mTvQuarter = Utils.findRequiredViewAsType(source, R.id.tvQuarter, "field 'mTvQuarter'", TextView.class);
    target.mTvOppositionScoreCount = Utils.findRequiredViewAsType(source, R.id.tvOppositionScoreCount, "field 'mTvOppositionScoreCount'", TextView.class);
    target.mTvOppositionFoulCount = Utils.findRequiredViewAsType(source, R.id.tvOppositionFoulCount, "field 'mTvOppositionFoulCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    QuarterAdapter.ViewHolder target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvFoulCount = null;
    target.mTvScoreCount = null;
    target.mTvQuarter = null;
    target.mTvOppositionScoreCount = null;
    target.mTvOppositionFoulCount = null;
  }
}
