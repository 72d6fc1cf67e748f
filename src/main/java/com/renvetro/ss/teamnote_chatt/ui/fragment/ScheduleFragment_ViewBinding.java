/*
 * Binds the schedule fragment's views by id and fails if any view is missing or has the wrong
 * type. Clicks on the three tab buttons go through a debouncing listener to onViewClicked. The
 * button views are kept so that unbind can clear their listeners and null the target's fields, and
 * unbind may run only once.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.NonSwipeableViewPager;

public class ScheduleFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; setting it to null marks the bindings as cleared.
   */
  private ScheduleFragment target;

  /**
   * Button views kept so that unbind can remove their click listeners.
   */
  private View btnMonthView;
  private View btnListView;
  private View btnAttendanceView;

  @UiThread
  public ScheduleFragment_ViewBinding(final ScheduleFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnMonth, "field 'mBtnMonth' and method 'onViewClicked'");
    target.mBtnMonth = Utils.castView(view, R.id.btnMonth, "field 'mBtnMonth'", TextView.class);
    btnMonthView = view;
    // The debouncing listener drops a click that arrives while an earlier one is still being
    // handled, then calls the fragment's shared handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnList, "field 'mBtnList' and method 'onViewClicked'");
    target.mBtnList = Utils.castView(view, R.id.btnList, "field 'mBtnList'", TextView.class);
    btnListView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAttendance, "field 'mBtnAttendance' and method 'onViewClicked'");
    target.mBtnAttendance = Utils.castView(view, R.id.btnAttendance, "field 'mBtnAttendance'", TextView.class);
    btnAttendanceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The pager and the WebView get no listeners, so only their fields are set.
    target.mViewpager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewpager'", NonSwipeableViewPager.class);
    target.mWvSchedule = Utils.findRequiredViewAsType(source, R.id.wvSchedule, "field 'mWvSchedule'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScheduleFragment target = this.target;
    // A second unbind throws instead of touching fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnMonth = null;
    target.mBtnList = null;
    target.mBtnAttendance = null;
    target.mViewpager = null;
    target.mWvSchedule = null;

    btnMonthView.setOnClickListener(null);
    btnMonthView = null;
    btnListView.setOnClickListener(null);
    btnListView = null;
    btnAttendanceView.setOnClickListener(null);
    btnAttendanceView = null;
  }
}
