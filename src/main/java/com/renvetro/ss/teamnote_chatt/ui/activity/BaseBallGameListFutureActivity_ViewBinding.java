/*
 * Connects the activity's annotated fields and click handler to views looked up by id, and
 * disconnects them again in unbind. Each required lookup fails with an exception naming the field
 * or method when the id is missing from the layout. The two clickable views are kept in fields so
 * that unbind can remove their listeners. unbind clears the target first, so a second call throws.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class BaseBallGameListFutureActivity_ViewBinding implements Unbinder {
  private BaseBallGameListFutureActivity target;

  private View viewBtnQRCode;
  private View viewTvBottom;

  @UiThread
  public BaseBallGameListFutureActivity_ViewBinding(BaseBallGameListFutureActivity target) {
    // Uses the window's decor view as the root, so every id must exist somewhere in the activity's
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseBallGameListFutureActivity_ViewBinding(final BaseBallGameListFutureActivity target,
      View source) {
    this.target = target;

    View view;
    // The description string only serves the error message raised when the view is missing or has
    // the wrong type.
    target.mTvCupName = Utils.findRequiredViewAsType(source, R.id.tvCupName, "field 'mTvCupName'", TextView.class);
    target.mTvGameStartDatetime = Utils.findRequiredViewAsType(source, R.id.tvGameStartDateTime, "field 'mTvGameStartDatetime'", TextView.class);
    target.mTvPlaceName = Utils.findRequiredViewAsType(source, R.id.tvPlaceName, "field 'mTvPlaceName'", TextView.class);
    target.mTvOppositionTeamAbbr = Utils.findRequiredViewAsType(source, R.id.tvOppositionTeamAbbr, "field 'mTvOppositionTeamAbbr'", TextView.class);
    target.mTvTeamOpposition = Utils.findRequiredViewAsType(source, R.id.tvTeamOpposition, "field 'mTvTeamOpposition'", TextView.class);
    target.mTvTeamName = Utils.findRequiredViewAsType(source, R.id.tvTeamName, "field 'mTvTeamName'", TextView.class);
    target.mTvTeamNameAbbr = Utils.findRequiredViewAsType(source, R.id.tvTeamNameAbbr, "field 'mTvTeamNameAbbr'", TextView.class);
    target.mTvStarters = Utils.findRequiredViewAsType(source, R.id.tvStarters, "field 'mTvStarters'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnQRCode, "method 'onViewClicked'");
    // Kept so that unbind can detach the listener; the local view variable is reused for the next
    // lookup.
    viewBtnQRCode = view;
    // A debouncing listener drops repeated clicks that arrive in quick succession, so a double tap
    // cannot start the QR request or the contact picker twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvBottom, "method 'onViewClicked'");
    viewTvBottom = view;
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
    BaseBallGameListFutureActivity target = this.target;
    // A null target means the bindings were already cleared; calling unbind again is a state
    // error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields, so a re-entrant call sees the cleared state.
    this.target = null;

    target.mTvCupName = null;
    target.mTvGameStartDatetime = null;
    target.mTvPlaceName = null;
    target.mTvOppositionTeamAbbr = null;
    target.mTvTeamOpposition = null;
    target.mTvTeamName = null;
    target.mTvTeamNameAbbr = null;
    target.mTvStarters = null;

    // Detaching the listeners drops the anonymous listeners' references to the activity.
    viewBtnQRCode.setOnClickListener(null);
    viewBtnQRCode = null;
    viewTvBottom.setOnClickListener(null);
    viewTvBottom = null;
  }
}
