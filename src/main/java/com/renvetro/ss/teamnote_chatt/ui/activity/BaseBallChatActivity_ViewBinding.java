/*
 * Connects the baseball chat screen's score, inning, count, batter and input views to the
 * activity's fields, after the parent chat bindings have been set up. Four views (bottom text,
 * score, time and hide-keyboard area) send clicks to target.onViewClicked through debouncing
 * listeners. unbind reverses this by clearing the fields and listeners and then the parent's
 * bindings; after that, the object cannot be used again.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class BaseBallChatActivity_ViewBinding extends ChatActivity_ViewBinding {
  /**
   * Set to null by unbind, and a second unbind detects this.
   */
  private BaseBallChatActivity target;

  /**
   * The clickable views are kept only so unbind can remove their listeners.
   */
  private View mTvBottomView;

  private View mRlScoreView;

  private View mRlTimeView;

  private View mLlHideKeyboardView;

  @UiThread
  public BaseBallChatActivity_ViewBinding(BaseBallChatActivity target) {
    // Uses the window's decor view as the root, so views are searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseBallChatActivity_ViewBinding(final BaseBallChatActivity target, View source) {
    // The parent binds the shared chat views before this class binds its own.
    super(target, source);

    this.target = target;

    View view;
    // Each findRequired call fails with the given field description if the id is not in the
    // layout, so a layout without these views cannot be bound.
    target.mTvTeamName = Utils.findRequiredViewAsType(source, R.id.tvTeamName, "field 'mTvTeamName'", TextView.class);
    target.mTvOppTeamName = Utils.findRequiredViewAsType(source, R.id.tvOppTeamName, "field 'mTvOppTeamName'", TextView.class);
    target.mVmyteam = Utils.findRequiredView(source, R.id.myteamview, "field 'mVmyteam'");
    target.mVoppteam = Utils.findRequiredView(source, R.id.oppteamview, "field 'mVoppteam'");
    target.mTvScoreCount = Utils.findRequiredViewAsType(source, R.id.tvScoreCount, "field 'mTvScoreCount'", TextView.class);
    target.mTvOppositionScoreCount = Utils.findRequiredViewAsType(source, R.id.tvOppositionScoreCount, "field 'mTvOppositionScoreCount'", TextView.class);
    target.mTvInning = Utils.findRequiredViewAsType(source, R.id.tvInning, "field 'mTvInning'", TextView.class);
    target.mTvBatterOrder = Utils.findRequiredViewAsType(source, R.id.tvBatterOrder, "field 'mTvBatterOrder'", TextView.class);
    target.mtvBatterName = Utils.findRequiredViewAsType(source, R.id.tvBatterName, "field 'mtvBatterName'", TextView.class);
    target.mImgBatterPostion = Utils.findRequiredViewAsType(source, R.id.imgBatterPostion, "field 'mImgBatterPostion'", ImageView.class);
    target.mImgBallCount = Utils.findRequiredViewAsType(source, R.id.imgBallCount, "field 'mImgBallCount'", ImageView.class);
    target.mImgStrikeCount = Utils.findRequiredViewAsType(source, R.id.imgStrikeCount, "field 'mImgStrikeCount'", ImageView.class);
    target.mImgOutCount = Utils.findRequiredViewAsType(source, R.id.imgOutCount, "field 'mImgOutCount'", ImageView.class);
    target.mLlInputLive = Utils.findRequiredViewAsType(source, R.id.ll_input_live, "field 'mLlInputLive'", LinearLayout.class);
    // The tv_bottom view is used twice, as the mTvBottom field and as a click source. Its
    // description names both uses for the error message.
    view = Utils.findRequiredView(source, R.id.tv_bottom, "field 'mTvBottom' and method 'onViewClicked'");
    target.mTvBottom = Utils.castView(view, R.id.tv_bottom, "field 'mTvBottom'", TextView.class);
    mTvBottomView = view;
    // DebouncingOnClickListener ignores rapid repeat taps, so one tap calls onViewClicked only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    // The score, time and hide-keyboard views are only click sources and have no field on the
    // activity.
    view = Utils.findRequiredView(source, R.id.rlScore, "method 'onViewClicked'");
    mRlScoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.rlTime, "method 'onViewClicked'");
    mRlTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.llHideKeyboard, "method 'onViewClicked'");
    mLlHideKeyboardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    BaseBallChatActivity target = this.target;
    // A second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTeamName = null;
    target.mTvOppTeamName = null;
    target.mVmyteam = null;
    target.mVoppteam = null;
    target.mTvScoreCount = null;
    target.mTvOppositionScoreCount = null;
    target.mTvInning = null;
    target.mTvBatterOrder = null;
    target.mtvBatterName = null;
    target.mImgBatterPostion = null;
    target.mImgBallCount = null;
    target.mImgStrikeCount = null;
    target.mImgOutCount = null;
    target.mLlInputLive = null;
    target.mTvBottom = null;

    // Removing the listeners drops their references to the activity.
    mTvBottomView.setOnClickListener(null);
    mTvBottomView = null;
    mRlScoreView.setOnClickListener(null);
    mRlScoreView = null;
    mRlTimeView.setOnClickListener(null);
    mRlTimeView = null;
    mLlHideKeyboardView.setOnClickListener(null);
    mLlHideKeyboardView = null;

    // The parent is unbound last, after this class's own fields and listeners are cleared.
    super.unbind();
  }
}
