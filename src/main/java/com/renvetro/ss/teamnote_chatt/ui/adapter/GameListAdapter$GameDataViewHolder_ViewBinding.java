/*
 * Connects a GameListAdapter.GameDataViewHolder to the thirteen views of one game row, and later
 * disconnects it. The constructor looks up each view by id inside the row's root view and stores
 * it in the matching holder field. unbind drops the binder's own reference and then sets every one
 * of those fields to null. Construction must come before unbind, and unbind may succeed only once.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class GameListAdapter$GameDataViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder whose fields get filled. It becomes null once unbind has run, which is how a second
   * unbind is detected.
   */
  private GameListAdapter.GameDataViewHolder target;

  @UiThread
  public GameListAdapter$GameDataViewHolder_ViewBinding(
      GameListAdapter.GameDataViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from the source view or the view is not of
    // the given class, naming the quoted field in the message. So the row layout must contain
    // every id below with a matching view type.
    target.mImgAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'mImgAvatar'", CircleImageView.class);
    target.mTvDateTime = Utils.findRequiredViewAsType(source, R.id.tvDateTime, "field 'mTvDateTime'", TextView.class);
    // The id tvContent1 is also used by the score app call row. Each lookup searches only this
    // row's own view tree, so the two rows do not collide.
    target.mTvGameName = Utils.findRequiredViewAsType(source, R.id.tvContent1, "field 'mTvGameName'", TextView.class);
    target.mCupName = Utils.findRequiredViewAsType(source, R.id.place1, "field 'mCupName'", TextView.class);
    target.mTeamScore = Utils.findRequiredViewAsType(source, R.id.point1, "field 'mTeamScore'", TextView.class);
    target.mScoreBar = Utils.findRequiredViewAsType(source, R.id.scorebar, "field 'mScoreBar'", TextView.class);
    target.mPkScoreLv = Utils.findRequiredViewAsType(source, R.id.pk_score, "field 'mPkScoreLv'", LinearLayout.class);
    target.mTeamPkScore = Utils.findRequiredViewAsType(source, R.id.team_pk_score, "field 'mTeamPkScore'", TextView.class);
    target.mOppTeamPkScore = Utils.findRequiredViewAsType(source, R.id.opposition_team_pk_score, "field 'mOppTeamPkScore'", TextView.class);
    target.mOppositionTeamScore = Utils.findRequiredViewAsType(source, R.id.point2, "field 'mOppositionTeamScore'", TextView.class);
    target.mPlaceName = Utils.findRequiredViewAsType(source, R.id.place2, "field 'mPlaceName'", TextView.class);
    target.mTvBadge = Utils.findRequiredViewAsType(source, R.id.tvBadge, "field 'mTvBadge'", TextView.class);
    target.mRlBadge = Utils.findRequiredViewAsType(source, R.id.rlBadge, "field 'mRlBadge'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GameListAdapter.GameDataViewHolder target = this.target;
    // A second call finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binder's reference is dropped before the fields are cleared, through the local copy
    // taken above.
    this.target = null;

    target.mImgAvatar = null;
    target.mTvDateTime = null;
    target.mTvGameName = null;
    target.mCupName = null;
    target.mTeamScore = null;
    target.mScoreBar = null;
    target.mPkScoreLv = null;
    target.mTeamPkScore = null;
    target.mOppTeamPkScore = null;
    target.mOppositionTeamScore = null;
    target.mPlaceName = null;
    target.mTvBadge = null;
    target.mRlBadge = null;
  }
}
