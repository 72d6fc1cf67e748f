/*
 * Binds the four view fields of an attendance detail row holder to their views by id and clears
 * them on unbind; the name field is bound to the tvFirstNameJP view.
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

public class AttendanceSubAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AttendanceSubAdapter.ViewHolder target;

  @UiThread
  public AttendanceSubAdapter$ViewHolder_ViewBinding(AttendanceSubAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not of the requested class.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvFirstNameJP, "field 'tvName'", TextView.class);
    target.ivJoin = Utils.findRequiredViewAsType(source, R.id.ivJoin, "field 'ivJoin'", ImageView.class);
    target.ivNotJoin = Utils.findRequiredViewAsType(source, R.id.ivNotJoin, "field 'ivNotJoin'", ImageView.class);
    target.tvComment = Utils.findRequiredViewAsType(source, R.id.tvComment, "field 'tvComment'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AttendanceSubAdapter.ViewHolder target = this.target;
    // Calling unbind twice throws, since the first call nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.ivJoin = null;
    target.ivNotJoin = null;
    target.tvComment = null;
  }
}
