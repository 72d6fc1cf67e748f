/*
 * Binds the avatar, the name and a second text view of one group list row into a
 * GroupAdapter.ViewHolder. unbind releases them and throws if called after the bindings were
 * cleared.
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

public class GroupAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GroupAdapter.ViewHolder target;

  @UiThread
  public GroupAdapter$ViewHolder_ViewBinding(GroupAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mIvAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'mIvAvatar'", CircleImageView.class);
    // The field name and the id differ, so a layout change must keep this id for the name field to
    // be found.
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tvFirstNameJP, "field 'mTvName'", TextView.class);
    target.tv2 = Utils.findRequiredViewAsType(source, R.id.tv_2, "field 'tv2'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvAvatar = null;
    target.mTvName = null;
    target.tv2 = null;
  }
}
