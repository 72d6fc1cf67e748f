/*
 * Wires ProfileActivity's views and click handling to its layout, in the form ButterKnife bindings
 * take. The constructor finds each required view by id, assigns the typed ones to the activity's
 * fields, and attaches a debouncing click listener to eleven views. All eleven listeners forward
 * to target.onViewClicked, which has to tell them apart by view id. The clicked views are also
 * kept here so unbind() can detach their listeners, and unbind() is meant to run once, after which
 * the activity's bound fields are null.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;

public class ProfileActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(), which is how a second unbind() is detected.
   */
  private ProfileActivity target;

  /**
   * Each field holds a view that got a click listener. Eight of them have no field in the
   * activity, so these are the only references through which their listeners can be removed.
   */
  private View myAvatarView;
  private View tvCommentView;
  private View btnEditRegisterView;
  private View imgNextJpView;
  private View imgNextView;
  private View myBirthdayLayoutView;
  private View mySexLayoutView;
  private View myItemEmailView;
  private View btnDeleteAccountView;
  private View llRoleView;
  private View llScholasticView;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // Uses the window's decor view as the search root, so lookups cover the whole window
    // hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(final ProfileActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has the wrong type. The
    // quoted description appears in that exception's message.
    target.mTvScholastic = Utils.findRequiredViewAsType(source, R.id.tvScholastic, "field 'mTvScholastic'", TextView.class);
    target.mTvRole = Utils.findRequiredViewAsType(source, R.id.tvRole, "field 'mTvRole'", TextView.class);
    target.mTvLastNameJP = Utils.findRequiredViewAsType(source, R.id.tvLastNameJP, "field 'mTvLastNameJP'", TextView.class);
    target.mTvFirstNameJP = Utils.findRequiredViewAsType(source, R.id.tvFirstNameJP, "field 'mTvFirstNameJP'", TextView.class);
    target.mTvLastName = Utils.findRequiredViewAsType(source, R.id.tvLastName, "field 'mTvLastName'", TextView.class);
    target.mTvFirstName = Utils.findRequiredViewAsType(source, R.id.tvFirstName, "field 'mTvFirstName'", TextView.class);
    // The same view becomes both the activity's field, via castView, and a click target kept in
    // myAvatarView.
    view = Utils.findRequiredView(source, R.id.myAvatar, "field 'myAvatar' and method 'onViewClicked'");
    target.myAvatar = Utils.castView(view, R.id.myAvatar, "field 'myAvatar'", ProfileImageView.class);
    myAvatarView = view;
    // ButterKnife's debouncing listener ignores further clicks on any view using it until the main
    // thread re-enables it after the current click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvComment, "field 'mTvComment' and method 'onViewClicked'");
    target.mTvComment = Utils.castView(view, R.id.tvComment, "field 'mTvComment'", TextView.class);
    tvCommentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.myBirthday = Utils.findRequiredViewAsType(source, R.id.myBirthday, "field 'myBirthday'", TextView.class);
    target.mySex = Utils.findRequiredViewAsType(source, R.id.mySex, "field 'mySex'", TextView.class);
    target.mTvEmail = Utils.findRequiredViewAsType(source, R.id.tvEmail, "field 'mTvEmail'", TextView.class);
    target.myMain = Utils.findRequiredViewAsType(source, R.id.myMain, "field 'myMain'", LinearLayout.class);
    target.myProgressBar = Utils.findRequiredViewAsType(source, R.id.myProgressBar, "field 'myProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btnEditRegister, "field 'mBtnEditAppliedUser' and method 'onViewClicked'");
    target.mBtnEditAppliedUser = Utils.castView(view, R.id.btnEditRegister, "field 'mBtnEditAppliedUser'", Button.class);
    btnEditRegisterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Bound only for its click: no field in the activity receives this view.
    view = Utils.findRequiredView(source, R.id.img_next_jp, "method 'onViewClicked'");
    imgNextJpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_next, "method 'onViewClicked'");
    imgNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.myBirthdayLayout, "method 'onViewClicked'");
    myBirthdayLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.mySexLayout, "method 'onViewClicked'");
    mySexLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.myItemEmail, "method 'onViewClicked'");
    myItemEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDeleteAccount, "method 'onViewClicked'");
    btnDeleteAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llRole, "method 'onViewClicked'");
    llRoleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llScholastic, "method 'onViewClicked'");
    llScholasticView = view;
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
    ProfileActivity target = this.target;
    // Fails fast on a second unbind instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the activity's fields so it no longer holds these views after unbinding.
    target.mTvScholastic = null;
    target.mTvRole = null;
    target.mTvLastNameJP = null;
    target.mTvFirstNameJP = null;
    target.mTvLastName = null;
    target.mTvFirstName = null;
    target.myAvatar = null;
    target.mTvComment = null;
    target.myBirthday = null;
    target.mySex = null;
    target.mTvEmail = null;
    target.myMain = null;
    target.myProgressBar = null;
    target.mBtnEditAppliedUser = null;

    // Removing each listener stops these views from calling back into the activity once the
    // binding is cleared.
    myAvatarView.setOnClickListener(null);
    myAvatarView = null;
    tvCommentView.setOnClickListener(null);
    tvCommentView = null;
    btnEditRegisterView.setOnClickListener(null);
    btnEditRegisterView = null;
    imgNextJpView.setOnClickListener(null);
    imgNextJpView = null;
    imgNextView.setOnClickListener(null);
    imgNextView = null;
    myBirthdayLayoutView.setOnClickListener(null);
    myBirthdayLayoutView = null;
    mySexLayoutView.setOnClickListener(null);
    mySexLayoutView = null;
    myItemEmailView.setOnClickListener(null);
    myItemEmailView = null;
    btnDeleteAccountView.setOnClickListener(null);
    btnDeleteAccountView = null;
    llRoleView.setOnClickListener(null);
    llRoleView = null;
    llScholasticView.setOnClickListener(null);
    llScholasticView = null;
  }
}
