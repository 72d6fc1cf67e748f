/*
 * Binds ChatActivity's llHideKeyboard view so that clicks call target.onViewClicked through a
 * DebouncingOnClickListener; unbind removes that listener and drops both references.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class ChatActivity_ViewBinding implements Unbinder {
  private ChatActivity target;

  private View view7f0901d5;

  @UiThread
  public ChatActivity_ViewBinding(ChatActivity target) {
    // The window's decor view serves as the root to search.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChatActivity_ViewBinding(final ChatActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the view is absent; the description string names the bound
    // method for that error.
    view = Utils.findRequiredView(source, R.id.llHideKeyboard, "method 'onViewClicked'");
    view7f0901d5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatActivity target = this.target;
    // Since target is nulled on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    view7f0901d5.setOnClickListener(null);
    view7f0901d5 = null;
  }
}
