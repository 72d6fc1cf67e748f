/*
 * Binds a MainContactsGroupFragment to its inflated view tree with ButterKnife. The constructor
 * stores the list, category, empty-state, partner-row and refresh views on the fragment. It routes
 * clicks from seven views through debouncing listeners to the fragment's single onViewClicked.
 * Four of those clickable views are also stored as fields, while the hide, block and cancel
 * buttons are bound only for clicks. unbind nulls every field and detaches every listener, and a
 * second call throws. The seven View fields exist only to reach the clicked views again during
 * unbind.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;

public class MainContactsGroupFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value therefore also marks the binding as already cleared.
   */
  private MainContactsGroupFragment target;

  /**
   * This field and the six after it each hold one clickable view so that unbind can remove its
   * listener; they are never read otherwise.
   */
  private View view7f090282;

  private View view7f090284;

  private View view7f090283;

  private View view7f09007f;

  private View view7f090344;

  private View view7f09026c;

  private View view7f09027e;

  /**
   * Every id looked up here must exist in source with the expected type, or binding fails with the
   * description string in the error.
   */
  @UiThread
  public MainContactsGroupFragment_ViewBinding(final MainContactsGroupFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType checks both that the view exists and that it is the requested class
    // before assigning it.
    target.myCategory = Utils.findRequiredViewAsType(source, R.id.myCategory, "field 'myCategory'", LinearLayout.class);
    target.myListView = Utils.findRequiredViewAsType(source, R.id.myListView, "field 'myListView'", ListView.class);
    target.mInvitation = Utils.findRequiredViewAsType(source, R.id.invitation, "field 'mInvitation'", ImageView.class);
    // A view that is both a field and a click source is looked up once. It is then cast for the
    // field, and the same uncast View is kept for the listener.
    view = Utils.findRequiredView(source, R.id.myCatAll, "field 'myCatAll' and method 'onViewClicked'");
    // castView fails if the found view is not a ThemeTextView, so the layout must declare this id
    // with that class or a subclass.
    target.myCatAll = Utils.castView(view, R.id.myCatAll, "field 'myCatAll'", ThemeTextView.class);
    view7f090282 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All seven click sources share this handler, and it receives the clicked view so it can
        // tell which source fired.
        target.onViewClicked(p0);
      }
    });
    // Same pattern as myCatAll: the view becomes a field, is kept in a View field, and gets a
    // listener.
    view = Utils.findRequiredView(source, R.id.myCatFav, "field 'myCatFav' and method 'onViewClicked'");
    target.myCatFav = Utils.castView(view, R.id.myCatFav, "field 'myCatFav'", ThemeTextView.class);
    view7f090284 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.myCatCon, "field 'myCatCon' and method 'onViewClicked'");
    target.myCatCon = Utils.castView(view, R.id.myCatCon, "field 'myCatCon'", ThemeTextView.class);
    view7f090283 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // These progress and empty-state views are assigned as fields only, with no listeners
    // attached.
    target.myProgressBar = Utils.findRequiredViewAsType(source, R.id.myProgressBar, "field 'myProgressBar'", ProgressBar.class);
    target.myEmptyImage = Utils.findRequiredViewAsType(source, R.id.myEmptyImage, "field 'myEmptyImage'", ImageView.class);
    target.myEmptyText = Utils.findRequiredViewAsType(source, R.id.myEmptyText, "field 'myEmptyText'", TextView.class);
    target.mySyncContact = Utils.findRequiredViewAsType(source, R.id.mySyncContact, "field 'mySyncContact'", ThemeButton.class);
    target.myAddFriendText = Utils.findRequiredViewAsType(source, R.id.myAddFriendText, "field 'myAddFriendText'", TextView.class);
    target.myEmptyImage2 = Utils.findRequiredViewAsType(source, R.id.myEmptyImage2, "field 'myEmptyImage2'", ImageView.class);
    target.myEmpty = Utils.findRequiredViewAsType(source, R.id.myEmpty, "field 'myEmpty'", LinearLayout.class);
    // The view found under R.id.btnRefresh is stored in the btnEditGroup field and is also wired
    // to onViewClicked.
    view = Utils.findRequiredView(source, R.id.btnRefresh, "field 'btnEditGroup' and method 'onViewClicked'");
    target.btnEditGroup = Utils.castView(view, R.id.btnRefresh, "field 'btnEditGroup'", ImageView.class);
    view7f09007f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The partner row views are fields only; partnerIntroduction is read from the
    // R.id.myIntroduction id.
    target.partnerCheck = Utils.findRequiredViewAsType(source, R.id.partnerCheck, "field 'partnerCheck'", CheckBox.class);
    target.partnerIcon = Utils.findRequiredViewAsType(source, R.id.partnerIcon, "field 'partnerIcon'", ImageView.class);
    target.partnerText = Utils.findRequiredViewAsType(source, R.id.partnerText, "field 'partnerText'", TextView.class);
    target.partnerIntroduction = Utils.findRequiredViewAsType(source, R.id.myIntroduction, "field 'partnerIntroduction'", TextView.class);
    target.partnerFav = Utils.findRequiredViewAsType(source, R.id.partnerFav, "field 'partnerFav'", ImageView.class);
    target.listViewHeader = Utils.findRequiredViewAsType(source, R.id.list_header, "field 'listViewHeader'", LinearLayout.class);
    target.myEmptyForButton = Utils.findRequiredViewAsType(source, R.id.myEmptyForButton, "field 'myEmptyForButton'", LinearLayout.class);
    // This binding attaches no refresh listener to the SwipeRefreshLayout; it only assigns the
    // field.
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.mySwipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    // The hide, block and cancel buttons get click listeners but no fields on the fragment.
    view = Utils.findRequiredView(source, R.id.myHideButton, "method 'onViewClicked'");
    view7f090344 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.myBlockButton, "method 'onViewClicked'");
    view7f09026c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.myCancelButton, "method 'onViewClicked'");
    view7f09027e = view;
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
    MainContactsGroupFragment target = this.target;
    // Guards against a second unbind, which would otherwise dereference View fields that were
    // already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields stops the fragment from holding views after its view tree is released.
    target.myCategory = null;
    target.myListView = null;
    target.mInvitation = null;
    target.myCatAll = null;
    target.myCatFav = null;
    target.myCatCon = null;
    target.myProgressBar = null;
    target.myEmptyImage = null;
    target.myEmptyText = null;
    target.mySyncContact = null;
    target.myAddFriendText = null;
    target.myEmptyImage2 = null;
    target.myEmpty = null;
    target.btnEditGroup = null;
    target.partnerCheck = null;
    target.partnerIcon = null;
    target.partnerText = null;
    target.partnerIntroduction = null;
    target.partnerFav = null;
    target.listViewHeader = null;
    target.myEmptyForButton = null;
    target.mSwipeRefreshLayout = null;

    // Each anonymous listener holds the final target, so it must be removed so the views stop
    // keeping the fragment reachable.
    view7f090282.setOnClickListener(null);
    view7f090282 = null;
    view7f090284.setOnClickListener(null);
    view7f090284 = null;
    view7f090283.setOnClickListener(null);
    view7f090283 = null;
    view7f09007f.setOnClickListener(null);
    view7f09007f = null;
    view7f090344.setOnClickListener(null);
    view7f090344 = null;
    view7f09026c.setOnClickListener(null);
    view7f09026c = null;
    view7f09027e.setOnClickListener(null);
    view7f09027e = null;
  }
}
