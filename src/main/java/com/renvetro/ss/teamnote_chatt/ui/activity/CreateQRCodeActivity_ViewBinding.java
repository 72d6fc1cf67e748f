/*
 * Connects CreateQRCodeActivity's annotated fields and click handler to views in its layout. The
 * constructor looks up the QR view, the title and the left button by id, throwing if any is
 * missing or of the wrong type, and routes left-button clicks to onViewClicked. unbind undoes all
 * of this.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.QRCodeView;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;

public class CreateQRCodeActivity_ViewBinding implements Unbinder {
  private CreateQRCodeActivity target;

  /**
   * Kept so unbind can detach the click listener after the target's fields have been cleared.
   */
  private View btnLeftView;

  @UiThread
  public CreateQRCodeActivity_ViewBinding(CreateQRCodeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateQRCodeActivity_ViewBinding(final CreateQRCodeActivity target, View source) {
    this.target = target;

    View view;
    target.mImgQR = Utils.findRequiredViewAsType(source, R.id.imgQR, "field 'mImgQR'", QRCodeView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.myTitle, "field 'mTitle'", ThemeTextView.class);
    view = Utils.findRequiredView(source, R.id.myBtnLeft, "field 'mBtnLeft' and method 'onViewClicked'");
    target.mBtnLeft = Utils.castView(view, R.id.myBtnLeft, "field 'mBtnLeft'", ThemeButton.class);
    btnLeftView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so one double tap does
    // not call onViewClicked twice.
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
    CreateQRCodeActivity target = this.target;
    // A second unbind fails here instead of touching views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgQR = null;
    target.mTitle = null;
    target.mBtnLeft = null;

    btnLeftView.setOnClickListener(null);
    btnLeftView = null;
  }
}
