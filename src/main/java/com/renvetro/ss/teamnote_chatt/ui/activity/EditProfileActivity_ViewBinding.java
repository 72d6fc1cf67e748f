/*
 * Binds the views of EditProfileActivity's layout to the activity's fields and wires up click
 * handling, using ButterKnife's Unbinder contract. The constructor looks up each view by id under
 * a root view, casts it and stores it on the activity. For the four role radio buttons and the
 * five save buttons it also keeps a private reference and installs a listener that forwards to
 * target.onViewClicked. unbind undoes this once: it clears the activity's fields, detaches every
 * listener and drops the references, and the binding cannot be reused afterwards.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;

public class EditProfileActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind, which sets it to null; a null value marks the binding as already cleared.
   */
  private EditProfileActivity target;

  /**
   * These references are kept only so unbind can detach the click listeners. The save buttons are
   * not stored on the activity, so these fields are the only handle to them.
   */
  private View viewRbPlayer;
  private View viewRbOb;
  private View viewRbCoach;
  private View viewRbFamily;
  private View viewBtnSaveSurname;
  private View viewBtnSaveLastName;
  private View viewBtnSaveRole;
  private View viewBtnSaveScholastic;
  private View viewBtnSaveComment;

  @UiThread
  public EditProfileActivity_ViewBinding(EditProfileActivity target) {
    // The window's decor view is the lookup root, so every id below must be reachable from the
    // activity's content view, which has to be in place before this binding is created.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Lets callers bind against any root view. Each required lookup throws if the id is absent or
   * has the wrong type, and the quoted descriptions only feed that error message.
   */
  @UiThread
  public EditProfileActivity_ViewBinding(final EditProfileActivity target, View source) {
    this.target = target;

    // Reused for each clickable view, so the same instance is both cast into the target field and
    // given a listener.
    View view;
    target.mEdtSurname = Utils.findRequiredViewAsType(source, R.id.edtLastNameJP, "field 'mEdtSurname'", EditText.class);
    target.mEdtName = Utils.findRequiredViewAsType(source, R.id.edtName, "field 'mEdtName'", EditText.class);
    target.mEdtLastName = Utils.findRequiredViewAsType(source, R.id.edtLastName, "field 'mEdtLastName'", EditText.class);
    target.mEdtFirstName = Utils.findRequiredViewAsType(source, R.id.edtFirstName, "field 'mEdtFirstName'", EditText.class);
    // The radio buttons have both a field and a click method, so each is looked up generically,
    // then cast, then given a listener, in that order.
    view = Utils.findRequiredView(source, R.id.rbPlayer, "field 'mRbPlayer' and method 'onViewClicked'");
    target.mRbPlayer = Utils.castView(view, R.id.rbPlayer, "field 'mRbPlayer'", RadioButton.class);
    viewRbPlayer = view;
    // DebouncingOnClickListener filters repeat taps that arrive before the previous click has been
    // handled. The anonymous class captures target, which is why unbind must remove it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rbOb, "field 'mRbOb' and method 'onViewClicked'");
    target.mRbOb = Utils.castView(view, R.id.rbOb, "field 'mRbOb'", RadioButton.class);
    viewRbOb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rbCoach, "field 'mRbCoach' and method 'onViewClicked'");
    target.mRbCoach = Utils.castView(view, R.id.rbCoach, "field 'mRbCoach'", RadioButton.class);
    viewRbCoach = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rbFamily, "field 'mRbFamily' and method 'onViewClicked'");
    target.mRbFamily = Utils.castView(view, R.id.rbFamily, "field 'mRbFamily'", RadioButton.class);
    viewRbFamily = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mLlRole = Utils.findRequiredViewAsType(source, R.id.llRole, "field 'mLlRole'", LinearLayout.class);
    target.mLlSurname = Utils.findRequiredViewAsType(source, R.id.llSurname, "field 'mLlSurname'", LinearLayout.class);
    target.mLlLastName = Utils.findRequiredViewAsType(source, R.id.llLastName, "field 'mLlLastName'", LinearLayout.class);
    target.mEdtInputFamily = Utils.findRequiredViewAsType(source, R.id.edtInputFamily, "field 'mEdtInputFamily'", EditText.class);
    target.mRlInputRole = Utils.findRequiredViewAsType(source, R.id.rlInputRole, "field 'mRlInputRole'", RelativeLayout.class);
    target.mSpnScholastic = Utils.findRequiredViewAsType(source, R.id.spnScholastic, "field 'mSpnScholastic'", Spinner.class);
    target.mSpnNumber = Utils.findRequiredViewAsType(source, R.id.spnNumber, "field 'mSpnNumber'", Spinner.class);
    target.mLlScholastic = Utils.findRequiredViewAsType(source, R.id.llScholastic, "field 'mLlScholastic'", LinearLayout.class);
    target.mLlComment = Utils.findRequiredViewAsType(source, R.id.llComment, "field 'mLlComment'", LinearLayout.class);
    target.mEdtComment = Utils.findRequiredViewAsType(source, R.id.edtComment, "field 'mEdtComment'", EditText.class);
    // The save buttons are bound for their click only, and no activity field receives them. Like
    // the radio buttons, they all share onViewClicked, which has to tell them apart by view id.
    view = Utils.findRequiredView(source, R.id.btnSaveSurname, "method 'onViewClicked'");
    viewBtnSaveSurname = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSaveLastName, "method 'onViewClicked'");
    viewBtnSaveLastName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSaveRole, "method 'onViewClicked'");
    viewBtnSaveRole = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSaveScholastic, "method 'onViewClicked'");
    viewBtnSaveScholastic = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSaveComment, "method 'onViewClicked'");
    viewBtnSaveComment = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditProfileActivity target = this.target;
    // A second call fails here rather than reaching views that were already set to null below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other step, so the guard above trips on every later call.
    this.target = null;

    // After this the activity's view fields are null, so activity code that touches them after
    // unbind will throw a NullPointerException.
    target.mEdtSurname = null;
    target.mEdtName = null;
    target.mEdtLastName = null;
    target.mEdtFirstName = null;
    target.mRbPlayer = null;
    target.mRbOb = null;
    target.mRbCoach = null;
    target.mRbFamily = null;
    target.mLlRole = null;
    target.mLlSurname = null;
    target.mLlLastName = null;
    target.mEdtInputFamily = null;
    target.mRlInputRole = null;
    target.mSpnScholastic = null;
    target.mSpnNumber = null;
    target.mLlScholastic = null;
    target.mLlComment = null;
    target.mEdtComment = null;

    // Detaching each listener breaks the reference from the view back to the activity that the
    // anonymous listeners hold.
    viewRbPlayer.setOnClickListener(null);
    viewRbPlayer = null;
    viewRbOb.setOnClickListener(null);
    viewRbOb = null;
    viewRbCoach.setOnClickListener(null);
    viewRbCoach = null;
    viewRbFamily.setOnClickListener(null);
    viewRbFamily = null;
    viewBtnSaveSurname.setOnClickListener(null);
    viewBtnSaveSurname = null;
    viewBtnSaveLastName.setOnClickListener(null);
    viewBtnSaveLastName = null;
    viewBtnSaveRole.setOnClickListener(null);
    viewBtnSaveRole = null;
    viewBtnSaveScholastic.setOnClickListener(null);
    viewBtnSaveScholastic = null;
    viewBtnSaveComment.setOnClickListener(null);
    viewBtnSaveComment = null;
  }
}
