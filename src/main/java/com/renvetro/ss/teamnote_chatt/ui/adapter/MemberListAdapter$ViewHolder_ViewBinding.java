/*
 * Wires the four view fields of a MemberListAdapter ViewHolder to the views in its inflated row,
 * and later clears them. The constructor looks up each view by id and expected type, and unbind
 * nulls those same fields, so binding must come first.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MemberListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MemberListAdapter.ViewHolder target;

  @UiThread
  public MemberListAdapter$ViewHolder_ViewBinding(MemberListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each required lookup throws, naming the field in its message, if the row has no view with
    // that id or the view is not of the given type.
    target.mIvAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'mIvAvatar'", CircleImageView.class);
    target.ivAdmin = Utils.findRequiredViewAsType(source, R.id.ivAdmin, "field 'ivAdmin'", ImageView.class);
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tvFirstNameJP, "field 'mTvName'", TextView.class);
    target.tv2 = Utils.findRequiredViewAsType(source, R.id.tv_2, "field 'tv2'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MemberListAdapter.ViewHolder target = this.target;
    // A second unbind call fails here because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvAvatar = null;
    target.ivAdmin = null;
    target.mTvName = null;
    target.tv2 = null;
  }
}
