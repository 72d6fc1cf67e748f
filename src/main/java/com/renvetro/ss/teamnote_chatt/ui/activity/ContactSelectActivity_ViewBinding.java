/*
 * Binds ContactSelectActivity's group-name EditText by id and clears it on unbind. The constructor
 * without a view searches the activity's decor view. findRequiredViewAsType fails when the view is
 * missing, and because target is nulled on unbind, a second unbind throws IllegalStateException.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class ContactSelectActivity_ViewBinding implements Unbinder {
  private ContactSelectActivity target;

  @UiThread
  public ContactSelectActivity_ViewBinding(ContactSelectActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ContactSelectActivity_ViewBinding(ContactSelectActivity target, View source) {
    this.target = target;

    target.mEdtGroupName = Utils.findRequiredViewAsType(source, R.id.edtGroupName, "field 'mEdtGroupName'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactSelectActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEdtGroupName = null;
  }
}
