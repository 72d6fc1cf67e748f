/*
 * Connects MainListGameFragment's four view fields to views found by id under the given root and
 * routes clicks on the search icon to onViewClicked through a debouncing listener. unbind reverses
 * this by setting the fields to null and removing the listener, and because it also clears its
 * target reference, a second call throws.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class MainListGameFragment_ViewBinding implements Unbinder {
  private MainListGameFragment target;

  /**
   * Kept so unbind can remove the click listener it registered.
   */
  private View ivSearch;

  @UiThread
  public MainListGameFragment_ViewBinding(final MainListGameFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at bind time when the id is missing or the view has another
    // type, naming the field in the message.
    target.mRvGameList = Utils.findRequiredViewAsType(source, R.id.rv_game_list, "field 'mRvGameList'", RecyclerView.class);
    target.mSrlListGame = Utils.findRequiredViewAsType(source, R.id.srl_list_game, "field 'mSrlListGame'", SwipeRefreshLayout.class);
    target.mRlButtonSearch = Utils.findRequiredViewAsType(source, R.id.rl_button_search, "field 'mRlButtonSearch'", RelativeLayout.class);
    target.mRlViewSearch = Utils.findRequiredViewAsType(source, R.id.rl_view_search, "field 'mRlViewSearch'", RelativeLayout.class);
    ivSearch = Utils.findRequiredView(source, R.id.ivSearch, "method 'onViewClicked'");
    ivSearch.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainListGameFragment target = this.target;
    // A null target means unbind already ran, so a repeated call fails instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvGameList = null;
    target.mSrlListGame = null;
    target.mRlButtonSearch = null;
    target.mRlViewSearch = null;

    ivSearch.setOnClickListener(null);
    ivSearch = null;
  }
}
