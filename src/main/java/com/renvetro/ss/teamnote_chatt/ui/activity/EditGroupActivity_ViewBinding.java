/*
 * Connects EditGroupActivity's bound fields and its save-button click handler to views found under
 * a root view. The constructor looks up the name row, the name field and the save button, and
 * sends save clicks to onViewClicked. unbind reverses this: it clears the fields and the listener,
 * and a second call throws.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class EditGroupActivity_ViewBinding implements Unbinder {
  private EditGroupActivity target;

  private View btnSaveNameView;

  @UiThread
  public EditGroupActivity_ViewBinding(EditGroupActivity target) {
    // With no root given, the window's decor view is used as the search root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditGroupActivity_ViewBinding(final EditGroupActivity target, View source) {
    this.target = target;

    View view;
    // The required lookups throw if a view is missing or has the wrong type, so both layout ids
    // must exist.
    target.mLlName = Utils.findRequiredViewAsType(source, R.id.llName, "field 'mLlName'", LinearLayout.class);
    target.mEdtName = Utils.findRequiredViewAsType(source, R.id.edtName, "field 'mEdtName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnSaveName, "method 'onViewClicked'");
    btnSaveNameView = view;
    // The debouncing listener drops rapid repeat clicks before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditGroupActivity target = this.target;
    // The target is set to null first, so any later call to unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLlName = null;
    target.mEdtName = null;

    btnSaveNameView.setOnClickListener(null);
    btnSaveNameView = null;
  }
}
