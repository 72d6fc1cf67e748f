/*
 * Binds a TeamSwitchFragment's view fields to views looked up by id in its layout and routes
 * clicks on two of them to the fragment's onViewClicked. The constructor fills the fragment's
 * fields and keeps its own references to the two clickable views so their listeners can be
 * detached later. unbind reverses this: it nulls the fragment's fields, removes both click
 * listeners and clears its own references. It can run only once per binding instance.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ExpandableHeightRecyclerView;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;

/**
 * TeamSwitchFragment ViewBinding Class.
 */
public class TeamSwitchFragment_ViewBinding implements Unbinder {
  /** TeamSwitchFragment field. */
  private TeamSwitchFragment target;

  /** View field. */
  private View btnLeftView;

  /** View field. */
  private View fabView;

  /**
   * BindData.
   * @param target TeamSwitchFragment
   * @param view View
   */
  @UiThread
  public TeamSwitchFragment_ViewBinding(TeamSwitchFragment target, View view) {
    this.target = target;

    // Each required lookup throws if the id is missing or the view has the wrong type, and the
    // quoted field name goes into that error message.
    target.mRvAppliedTeam = Utils.findRequiredViewAsType(view, R.id.rvAppliedTeam,
        "field 'mRvAppliedTeam'", ExpandableHeightRecyclerView.class);
    target.mRvPendingAppliedTeam = Utils.findRequiredViewAsType(view, R.id.rvPendingAppliedTeam,
        "field 'mRvPendingAppliedTeam'", ExpandableHeightRecyclerView.class);
    // The left button is fetched as a plain View first so the same reference can be cast for the
    // field and also get a click listener.
    View btnLeft = Utils.findRequiredView(view, R.id.myBtnLeft,
        "field 'mBtnLeft' and method 'onViewClicked'");
    target.mBtnLeft = Utils.castView(btnLeft, R.id.myBtnLeft, "field 'mBtnLeft'",
        ThemeButton.class);
    // Kept so unbind can remove the listener after the fragment's own field has been nulled.
    btnLeftView = btnLeft;
    // The debouncing listener drops rapid repeat taps, so the left button and the fab share one
    // handler that tells them apart by the clicked view.
    btnLeft.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.mTitle = Utils.findRequiredViewAsType(view, R.id.myTitle, "field 'mTitle'",
        ThemeTextView.class);
    View fab = Utils.findRequiredView(view, R.id.fab,
        "field 'mFab' and method 'onViewClicked'");
    target.mFab = Utils.castView(fab, R.id.fab, "field 'mFab'",
        FloatingActionButton.class);
    fabView = fab;
    fab.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.mLlListApplication = Utils.findRequiredViewAsType(view, R.id.llListApplication,
        "field 'mLlListApplication'", LinearLayout.class);
    target.mSrlRefresh = Utils.findRequiredViewAsType(view, R.id.srlRefresh, "field 'mSrlRefresh'",
        SwipeRefreshLayout.class);
    target.mTvNoTeam = Utils.findRequiredViewAsType(view, R.id.tvNoTeam, "field 'mTvNoTeam'",
        TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    // Reading into a local first lets the field be cleared before the fragment's fields are
    // nulled.
    TeamSwitchFragment target = this.target;
    // A second unbind finds target already null and throws, so callers must unbind exactly once.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.mRvAppliedTeam = null;
    target.mRvPendingAppliedTeam = null;
    target.mBtnLeft = null;
    target.mTitle = null;
    target.mFab = null;
    target.mLlListApplication = null;
    target.mSrlRefresh = null;
    target.mTvNoTeam = null;

    // Removing the listeners stops the anonymous listeners, which capture the fragment, from
    // keeping it reachable through the views.
    btnLeftView.setOnClickListener(null);
    btnLeftView = null;
    fabView.setOnClickListener(null);
    fabView = null;
  }
}
