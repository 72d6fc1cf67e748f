/*
 * Binds the views of a team settings screen to fields of a TeamSettingFragment and routes clicks
 * on three buttons to its onViewClicked method. The constructor runs first, on the UI thread,
 * looking up each required view in the source view and assigning it. The unbind method then clears
 * every field and detaches the click listeners. The button views are kept in fields here so that
 * unbind can remove their listeners.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;

public class TeamSettingFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which uses it as the flag that makes a second call throw.
   */
  private TeamSettingFragment target;

  private View leftButtonView;
  private View rightButtonView;
  private View deleteButtonView;

  @UiThread
  public TeamSettingFragment_ViewBinding(final TeamSettingFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source; the description string names the
    // field and method for that error.
    view = Utils.findRequiredView(source, R.id.myBtnLeft, "field 'mBtnLeft' and method 'onViewClicked'");
    target.mBtnLeft = Utils.castView(view, R.id.myBtnLeft, "field 'mBtnLeft'", ThemeButton.class);
    leftButtonView = view;
    // A DebouncingOnClickListener drops a click that follows another too closely, so a quick
    // double tap calls onViewClicked once; all three buttons share this handler, which must tell
    // them apart by the clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.myTitle, "field 'mTitle'", ThemeTextView.class);
    view = Utils.findRequiredView(source, R.id.myBtnRight, "field 'mBtnRight' and method 'onViewClicked'");
    target.mBtnRight = Utils.castView(view, R.id.myBtnRight, "field 'mBtnRight'", ThemeButton.class);
    rightButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDel, "field 'mBtnDelete' and method 'onViewClicked'");
    target.mBtnDelete = Utils.castView(view, R.id.btnDel, "field 'mBtnDelete'", Button.class);
    deleteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.tvTeamName = Utils.findRequiredViewAsType(source, R.id.tvTeamName, "field 'tvTeamName'", TextView.class);
    target.tvTeamId = Utils.findRequiredViewAsType(source, R.id.tvTeamId, "field 'tvTeamId'", TextView.class);
    target.tvSportType = Utils.findRequiredViewAsType(source, R.id.tvSportType, "field 'tvSportType'", TextView.class);
    target.tvBaseTeam = Utils.findRequiredViewAsType(source, R.id.tvBaseTeam, "field 'tvBaseTeam'", TextView.class);
    target.tvNumberPeople = Utils.findRequiredViewAsType(source, R.id.tvNumberPeople, "field 'tvNumberPeople'", TextView.class);
    target.tvTeamGender = Utils.findRequiredViewAsType(source, R.id.tvTeamGender, "field 'tvTeamGender'", TextView.class);
    target.tvScope = Utils.findRequiredViewAsType(source, R.id.tvScope, "field 'tvScope'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TeamSettingFragment target = this.target;
    // A repeated call fails here instead of touching a fragment that was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnLeft = null;
    target.mTitle = null;
    target.mBtnRight = null;
    target.mBtnDelete = null;
    target.tvTeamName = null;
    target.tvTeamId = null;
    target.tvSportType = null;
    target.tvBaseTeam = null;
    target.tvNumberPeople = null;
    target.tvTeamGender = null;
    target.tvScope = null;

    // Removing the listeners drops the anonymous classes' references to the fragment, so the views
    // no longer keep it reachable.
    leftButtonView.setOnClickListener(null);
    leftButtonView = null;
    rightButtonView.setOnClickListener(null);
    rightButtonView = null;
    deleteButtonView.setOnClickListener(null);
    deleteButtonView = null;
  }
}
