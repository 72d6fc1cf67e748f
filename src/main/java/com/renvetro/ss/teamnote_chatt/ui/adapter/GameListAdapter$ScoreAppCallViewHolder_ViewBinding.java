/*
 * Binds the two views of the score app call row, the icon and the message text, into a
 * GameListAdapter.ScoreAppCallViewHolder. unbind releases them and throws if the bindings were
 * already cleared.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class GameListAdapter$ScoreAppCallViewHolder_ViewBinding implements Unbinder {
  private GameListAdapter.ScoreAppCallViewHolder target;

  @UiThread
  public GameListAdapter$ScoreAppCallViewHolder_ViewBinding(
      GameListAdapter.ScoreAppCallViewHolder target, View source) {
    this.target = target;

    target.mImgScoreAppIcon = Utils.findRequiredViewAsType(source, R.id.ivScoreAppIcon, "field 'mImgScoreAppIcon'", CircleImageView.class);
    // Lookups are confined to this row's view tree, so sharing tvContent1 with the game row is
    // harmless.
    target.mTvScoreAppCallMsg = Utils.findRequiredViewAsType(source, R.id.tvContent1, "field 'mTvScoreAppCallMsg'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GameListAdapter.ScoreAppCallViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgScoreAppIcon = null;
    target.mTvScoreAppCallMsg = null;
  }
}
