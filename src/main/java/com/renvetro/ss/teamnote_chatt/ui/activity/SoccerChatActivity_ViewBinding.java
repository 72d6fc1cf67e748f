/*
 * Binds SoccerChatActivity's score, team, time and input views after the parent ChatActivity
 * binding has done its own. The constructor looks up each required view in source and assigns it
 * to the target's fields. It also attaches debouncing click listeners to four views, and each
 * listener forwards to target.onViewClicked. unbind nulls those fields, detaches the listeners,
 * then lets the parent clear its part. A second unbind throws IllegalStateException because target
 * is already null.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class SoccerChatActivity_ViewBinding extends ChatActivity_ViewBinding {
  /**
   * Non-null only while bound; unbind uses it to detect a repeated call.
   */
  private SoccerChatActivity target;

  /**
   * Click-bound views are kept so that unbind can remove their listeners.
   */
  private View tvBottomView;
  private View rlScoreView;
  private View rlTimeView;
  private View llHideKeyboardView;

  @UiThread
  public SoccerChatActivity_ViewBinding(SoccerChatActivity target) {
    // Binds against the window's decor view, so ids are looked up across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SoccerChatActivity_ViewBinding(final SoccerChatActivity target, View source) {
    // The parent binding runs first, so fields that ChatActivity declares are bound before the
    // soccer-specific ones.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType fails with the quoted description if the id is missing or the view
    // has another type.
    target.mTvTeamName = Utils.findRequiredViewAsType(source, R.id.tvTeamName, "field 'mTvTeamName'", TextView.class);
    target.mTvOppTeamName = Utils.findRequiredViewAsType(source, R.id.tvOppTeamName, "field 'mTvOppTeamName'", TextView.class);
    target.mTvScoreCount = Utils.findRequiredViewAsType(source, R.id.tvScoreCount, "field 'mTvScoreCount'", TextView.class);
    target.mTvOppositionScoreCount = Utils.findRequiredViewAsType(source, R.id.tvOppositionScoreCount, "field 'mTvOppositionScoreCount'", TextView.class);
    target.mTvTime = Utils.findRequiredViewAsType(source, R.id.tvtime, "field 'mTvTime'", TextView.class);
    target.mLlInputLive = Utils.findRequiredViewAsType(source, R.id.ll_input_live, "field 'mLlInputLive'", LinearLayout.class);
    // tv_bottom is both stored in a field and made clickable, so it is looked up once and then
    // cast.
    view = Utils.findRequiredView(source, R.id.tv_bottom, "field 'mTvBottom' and method 'onViewClicked'");
    target.mTvBottom = Utils.castView(view, R.id.tv_bottom, "field 'mTvBottom'", TextView.class);
    tvBottomView = view;
    // Debouncing listeners drop rapid repeat taps before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rlScore, "method 'onViewClicked'");
    rlScoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rlTime, "method 'onViewClicked'");
    rlTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llHideKeyboard, "method 'onViewClicked'");
    llHideKeyboardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SoccerChatActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTeamName = null;
    target.mTvOppTeamName = null;
    target.mTvScoreCount = null;
    target.mTvOppositionScoreCount = null;
    target.mTvTime = null;
    target.mLlInputLive = null;
    target.mTvBottom = null;

    // The listeners are removed before the view references are dropped; the nulled references
    // could not be used afterwards.
    tvBottomView.setOnClickListener(null);
    tvBottomView = null;
    rlScoreView.setOnClickListener(null);
    rlScoreView = null;
    rlTimeView.setOnClickListener(null);
    rlTimeView = null;
    llHideKeyboardView.setOnClickListener(null);
    llHideKeyboardView = null;

    // The parent unbind runs last and clears the fields it bound.
    super.unbind();
  }
}
