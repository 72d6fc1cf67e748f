/*
 * Binds the views of CheckGameScoreActivity and wires its header back button. The constructor
 * looks up each required view in the source view, casts it, and stores it in the target's fields.
 * It also sets a debouncing click listener on myBtnLeft that calls onViewClicked. unbind clears
 * those fields and the listener, and it may be called only once.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;

public class CheckGameScoreActivity_ViewBinding implements Unbinder {
  private CheckGameScoreActivity target;

  private View btnLeftView;

  @UiThread
  public CheckGameScoreActivity_ViewBinding(CheckGameScoreActivity target) {
    // For an activity, the window's decor view is used as the root for the id lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CheckGameScoreActivity_ViewBinding(final CheckGameScoreActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails if the id is missing or has the wrong type. The quoted field name is used
    // in that error message.
    target.mTvTeamName = Utils.findRequiredViewAsType(source, R.id.tvTeamName, "field 'mTvTeamName'", TextView.class);
    target.mTvTeamOpposition = Utils.findRequiredViewAsType(source, R.id.tvTeamOpposition, "field 'mTvTeamOpposition'", TextView.class);
    target.mTvScoreCount = Utils.findRequiredViewAsType(source, R.id.tvScoreCount, "field 'mTvScoreCount'", TextView.class);
    target.mRvQuarters = Utils.findRequiredViewAsType(source, R.id.rv_quarters, "field 'mRvQuarters'", RecyclerView.class);
    target.mTvOppositionScoreCount = Utils.findRequiredViewAsType(source, R.id.tvOppositionScoreCount, "field 'mTvOppositionScoreCount'", TextView.class);
    target.mWvCheckScore = Utils.findRequiredViewAsType(source, R.id.wvCheckScore, "field 'mWvCheckScore'", WebView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.myTitle, "field 'mTitle'", ThemeTextView.class);
    view = Utils.findRequiredView(source, R.id.myBtnLeft, "field 'mBtnLeft' and method 'onViewClicked'");
    target.mBtnLeft = Utils.castView(view, R.id.myBtnLeft, "field 'mBtnLeft'", ThemeButton.class);
    // The button view is kept so that unbind can remove its listener later.
    btnLeftView = view;
    // Repeated taps that arrive in quick succession are ignored, so back is not triggered twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CheckGameScoreActivity target = this.target;
    // A second unbind throws because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTeamName = null;
    target.mTvTeamOpposition = null;
    target.mTvScoreCount = null;
    target.mRvQuarters = null;
    target.mTvOppositionScoreCount = null;
    target.mWvCheckScore = null;
    target.mTitle = null;
    target.mBtnLeft = null;

    // Removing the listener drops the anonymous class's reference to the activity.
    btnLeftView.setOnClickListener(null);
    btnLeftView = null;
  }
}
