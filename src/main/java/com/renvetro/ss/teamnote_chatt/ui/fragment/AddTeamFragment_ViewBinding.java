/*
 * Binds AddTeamFragment to its view: the back button is stored in mBtnLeft and also routed to
 * onViewClicked, the title view is stored in mTitle, and two image views get debounced click
 * routing. unbind clears both fragment fields and all three listeners, and can run only once.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;

public class AddTeamFragment_ViewBinding implements Unbinder {
  private AddTeamFragment target;

  private View myBtnLeftView;

  private View ivCreateTeamView;

  private View ivApplyTeamView;

  @UiThread
  public AddTeamFragment_ViewBinding(final AddTeamFragment target, View source) {
    this.target = target;

    View view;
    // The back button is looked up once and used for both the field and the click listener.
    view = Utils.findRequiredView(source, R.id.myBtnLeft, "field 'mBtnLeft' and method 'onViewClicked'");
    // castView throws if the view with this id is not a ThemeButton.
    target.mBtnLeft = Utils.castView(view, R.id.myBtnLeft, "field 'mBtnLeft'", ThemeButton.class);
    myBtnLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.myTitle, "field 'mTitle'", ThemeTextView.class);
    view = Utils.findRequiredView(source, R.id.ivCreateTeam, "method 'onViewClicked'");
    ivCreateTeamView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivApply_team, "method 'onViewClicked'");
    ivApplyTeamView = view;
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
    AddTeamFragment target = this.target;
    // After the first unbind, target is null, so a repeated call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnLeft = null;
    target.mTitle = null;

    // Removing the listeners stops these views from holding the fragment after unbinding.
    myBtnLeftView.setOnClickListener(null);
    myBtnLeftView = null;
    ivCreateTeamView.setOnClickListener(null);
    ivCreateTeamView = null;
    ivApplyTeamView.setOnClickListener(null);
    ivApplyTeamView = null;
  }
}
