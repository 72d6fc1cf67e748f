/*
 * Wires a pending-application row's ViewHolder to its views and later clears those references. The
 * constructor looks up the avatar, name and comment views in the row layout by id and stores them
 * in the holder's fields. unbind nulls them again and may run only once, because a second call
 * finds the target already cleared and throws IllegalStateException.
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

/**
 * Pending List Adapter ViewHolder View Binding
 */
public class PendingListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PendingListAdapter.ViewHolder target;

  @UiThread
  public PendingListAdapter$ViewHolder_ViewBinding(PendingListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mIvAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'mIvAvatar'", CircleImageView.class);
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tvFirstNameJP, "field 'mTvName'", TextView.class);
    target.tv2 = Utils.findRequiredViewAsType(source, R.id.tv_2, "field 'tv2'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PendingListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvAvatar = null;
    target.mTvName = null;
    target.tv2 = null;
  }
}
