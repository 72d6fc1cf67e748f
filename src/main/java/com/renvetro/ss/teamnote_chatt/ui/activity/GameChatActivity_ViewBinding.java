/*
 * Binds the game chat screen's views onto a GameChatActivity, on top of the bindings its parent
 * class makes, and tears both down again. The constructor fills twenty-one view fields for team,
 * score, foul and input views. It then attaches debounced click listeners to three views, each
 * forwarding to target.onViewClicked, and keeps each clicked view so unbind can detach its
 * listener. unbind runs in reverse: it clears the target fields, removes the listeners, then calls
 * the parent's unbind.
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

public class GameChatActivity_ViewBinding extends ChatActivity_ViewBinding {
  /**
   * Held only until unbind; a null value marks the bindings as already cleared.
   */
  private GameChatActivity target;

  /**
   * Each of these views is kept only so unbind can remove the click listener set on it.
   */
  private View view7f0901d5;

  private View view7f090649;

  private View view7f09053e;

  @UiThread
  public GameChatActivity_ViewBinding(GameChatActivity target) {
    // Uses the window's decor view as the root, so the activity's layout must already be set
    // before this binding is created.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GameChatActivity_ViewBinding(final GameChatActivity target, View source) {
    // The parent binds the chat views it owns first, so the one layout must contain both the
    // parent's ids and the ids below.
    super(target, source);

    this.target = target;

    View view;
    // Each lookup throws if the id is missing from source or the view has another type; the quoted
    // text only names the field in that error.
    target.mTvTeamAbbr = Utils.findRequiredViewAsType(source, R.id.tvTeamAbbr, "field 'mTvTeamAbbr'", TextView.class);
    target.mTvQuarter = Utils.findRequiredViewAsType(source, R.id.tvQuarter, "field 'mTvQuarter'", TextView.class);
    target.mTvTeamOppositionAbbr = Utils.findRequiredViewAsType(source, R.id.tvTeamOppositionAbbr, "field 'mTvTeamOppositionAbbr'", TextView.class);
    target.mTvTeamName = Utils.findRequiredViewAsType(source, R.id.tvTeamName, "field 'mTvTeamName'", TextView.class);
    target.mTvTeamOpposition = Utils.findRequiredViewAsType(source, R.id.tvTeamOpposition, "field 'mTvTeamOpposition'", TextView.class);
    target.mTvTeamScore1 = Utils.findRequiredViewAsType(source, R.id.tvTeamScore_1, "field 'mTvTeamScore1'", TextView.class);
    target.mTvTeamScore2 = Utils.findRequiredViewAsType(source, R.id.tvTeamScore_2, "field 'mTvTeamScore2'", TextView.class);
    target.mTvTeamScore3 = Utils.findRequiredViewAsType(source, R.id.tvTeamScore_3, "field 'mTvTeamScore3'", TextView.class);
    target.mTvTeamOppositionScore1 = Utils.findRequiredViewAsType(source, R.id.tvTeamOppositionScore_1, "field 'mTvTeamOppositionScore1'", TextView.class);
    target.mTvTeamOppositionScore2 = Utils.findRequiredViewAsType(source, R.id.tvTeamOppositionScore_2, "field 'mTvTeamOppositionScore2'", TextView.class);
    target.mTvTeamOppositionScore3 = Utils.findRequiredViewAsType(source, R.id.tvTeamOppositionScore_3, "field 'mTvTeamOppositionScore3'", TextView.class);
    target.mIvFoul1 = Utils.findRequiredViewAsType(source, R.id.ivFoul_1, "field 'mIvFoul1'", ImageView.class);
    target.mIvFoul2 = Utils.findRequiredViewAsType(source, R.id.ivFoul_2, "field 'mIvFoul2'", ImageView.class);
    target.mIvFoul3 = Utils.findRequiredViewAsType(source, R.id.ivFoul_3, "field 'mIvFoul3'", ImageView.class);
    target.mIvFoul4 = Utils.findRequiredViewAsType(source, R.id.ivFoul_4, "field 'mIvFoul4'", ImageView.class);
    target.mIvFoulOpposition1 = Utils.findRequiredViewAsType(source, R.id.ivFoulOpposition_1, "field 'mIvFoulOpposition1'", ImageView.class);
    target.mIvFoulOpposition2 = Utils.findRequiredViewAsType(source, R.id.ivFoulOpposition_2, "field 'mIvFoulOpposition2'", ImageView.class);
    target.mIvFoulOpposition3 = Utils.findRequiredViewAsType(source, R.id.ivFoulOpposition_3, "field 'mIvFoulOpposition3'", ImageView.class);
    target.mIvFoulOpposition4 = Utils.findRequiredViewAsType(source, R.id.ivFoulOpposition_4, "field 'mIvFoulOpposition4'", ImageView.class);
    target.mLlInputLive = Utils.findRequiredViewAsType(source, R.id.ll_input_live, "field 'mLlInputLive'", LinearLayout.class);
    // tv_bottom is both a field and a click source, so it is looked up once as a plain View and
    // then cast, with one message covering both uses.
    view = Utils.findRequiredView(source, R.id.tv_bottom, "field 'mTvBottom' and method 'onViewClicked'");
    target.mTvBottom = Utils.castView(view, R.id.tv_bottom, "field 'mTvBottom'", TextView.class);
    view7f090649 = view;
    // All three listeners call the same onViewClicked, so the activity must tell them apart by
    // view id; the debouncing base ignores rapid repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rlScore, "method 'onViewClicked'");
    view7f09053e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llHideKeyboard, "method 'onViewClicked'");
    view7f0901d5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    GameChatActivity target = this.target;
    // A second unbind fails here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the check above trips on any later call.
    this.target = null;

    target.mTvTeamAbbr = null;
    target.mTvQuarter = null;
    target.mTvTeamOppositionAbbr = null;
    target.mTvTeamName = null;
    target.mTvTeamOpposition = null;
    target.mTvTeamScore1 = null;
    target.mTvTeamScore2 = null;
    target.mTvTeamScore3 = null;
    target.mTvTeamOppositionScore1 = null;
    target.mTvTeamOppositionScore2 = null;
    target.mTvTeamOppositionScore3 = null;
    target.mIvFoul1 = null;
    target.mIvFoul2 = null;
    target.mIvFoul3 = null;
    target.mIvFoul4 = null;
    target.mIvFoulOpposition1 = null;
    target.mIvFoulOpposition2 = null;
    target.mIvFoulOpposition3 = null;
    target.mIvFoulOpposition4 = null;
    target.mLlInputLive = null;
    target.mTvBottom = null;

    // Removing the listeners means the views no longer hold anonymous listeners that capture the
    // activity.
    view7f090649.setOnClickListener(null);
    view7f090649 = null;
    view7f09053e.setOnClickListener(null);
    view7f09053e = null;
    view7f0901d5.setOnClickListener(null);
    view7f0901d5 = null;

    // Parent bindings are released last, the reverse of the constructor's order.
    super.unbind();
  }
}
