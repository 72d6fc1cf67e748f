/*
 * Binds the upcoming game screen's views onto GameListFutureActivity's fields and routes taps on
 * the QR button and the bottom text to its onViewClicked, each through a debounced listener. The
 * two clicked views are kept so unbind can detach their listeners after clearing the eight view
 * fields; unbind may run only once.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class GameListFutureActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private GameListFutureActivity target;

  private View view7f09007e;

  private View view7f0905fc;

  @UiThread
  public GameListFutureActivity_ViewBinding(GameListFutureActivity target) {
    // Looks up views from the decor view, so setContentView must already have run, as doCreate
    // does before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GameListFutureActivity_ViewBinding(final GameListFutureActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws, naming the field, if the id is absent or the view has another type.
    target.mTvCupName = Utils.findRequiredViewAsType(source, R.id.tvCupName, "field 'mTvCupName'", TextView.class);
    target.mTvGameStartDatetime = Utils.findRequiredViewAsType(source, R.id.tvGameStartDateTime, "field 'mTvGameStartDatetime'", TextView.class);
    target.mTvPlaceName = Utils.findRequiredViewAsType(source, R.id.tvPlaceName, "field 'mTvPlaceName'", TextView.class);
    target.mTvOppositionTeamAbbr = Utils.findRequiredViewAsType(source, R.id.tvOppositionTeamAbbr, "field 'mTvOppositionTeamAbbr'", TextView.class);
    target.mTvTeamOpposition = Utils.findRequiredViewAsType(source, R.id.tvTeamOpposition, "field 'mTvTeamOpposition'", TextView.class);
    target.mTvTeamName = Utils.findRequiredViewAsType(source, R.id.tvTeamName, "field 'mTvTeamName'", TextView.class);
    target.mTvTeamNameAbbr = Utils.findRequiredViewAsType(source, R.id.tvTeamNameAbbr, "field 'mTvTeamNameAbbr'", TextView.class);
    target.mIvRuleGameStates = Utils.findRequiredViewAsType(source, R.id.ivRuleGameStates, "field 'mIvRuleGameStates'", ImageView.class);
    // These two views are bound only for clicks, not stored in fields of the activity.
    view = Utils.findRequiredView(source, R.id.btnQRCode, "method 'onViewClicked'");
    view7f09007e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvBottom, "method 'onViewClicked'");
    view7f0905fc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GameListFutureActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvCupName = null;
    target.mTvGameStartDatetime = null;
    target.mTvPlaceName = null;
    target.mTvOppositionTeamAbbr = null;
    target.mTvTeamOpposition = null;
    target.mTvTeamName = null;
    target.mTvTeamNameAbbr = null;
    target.mIvRuleGameStates = null;

    // Removing the listeners drops their captured reference to the activity.
    view7f09007e.setOnClickListener(null);
    view7f09007e = null;
    view7f0905fc.setOnClickListener(null);
    view7f0905fc = null;
  }
}
