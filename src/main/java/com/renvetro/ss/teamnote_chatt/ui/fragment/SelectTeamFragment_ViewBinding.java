/*
 * Connects a SelectTeamFragment to the views of an already inflated layout. The constructor looks
 * up each view by id, stores twenty-one of them in the fragment's fields and sends clicks from
 * thirteen views to the fragment's single onViewClicked(View) method. Each view that takes clicks
 * is also kept in this object, so unbind can detach its listener later. unbind reverses the
 * constructor by clearing the fragment's fields and listeners, and it may be called only once per
 * binding.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ExpandableHeightRecyclerView;

/**
 * Implements Unbinder, so the owner can release every binding made in the constructor with one
 * unbind call.
 */
public class SelectTeamFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment from construction until unbind and is null afterwards, which is how unbind
   * detects a repeated call.
   */
  private SelectTeamFragment target;

  /**
   * Each ...Click field keeps the view whose click listener the constructor set. llSearchAdvance
   * and ivSearch have no fragment field, and unbind clears the fragment's fields before removing
   * listeners, so these references are what unbind uses to reach every listener.
   */
  private View tvSportClick;
  private View btnNextClick;
  private View btnBackClick;
  private View page1Click;
  private View page2Click;
  private View page3Click;
  private View page4Click;
  private View tvPrefecturesClick;
  private View rlPrefecturesClick;
  private View tvCityClick;
  private View rlCityClick;
  private View llSearchAdvanceClick;
  private View ivSearchClick;

  /**
   * Runs on the UI thread, as the annotation states, because it reads and changes views; source is
   * the root under which every id below is searched.
   */
  @UiThread
  public SelectTeamFragment_ViewBinding(final SelectTeamFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType looks up the id under source and casts the view to the given class. A
    // missing id or a view of another class raises an exception whose message uses the quoted
    // description, so a layout change fails here instead of later through a null field.
    target.mIvAdvanceSearch = Utils.findRequiredViewAsType(source, R.id.ivAdvanceSearch, "field 'mIvAdvanceSearch'", ImageView.class);
    target.mLlAdvanceSearch = Utils.findRequiredViewAsType(source, R.id.llAdvanceSearch, "field 'mLlAdvanceSearch'", LinearLayout.class);
    target.mRvSelectTeam = Utils.findRequiredViewAsType(source, R.id.rvSelectTeam, "field 'mRvSelectTeam'", ExpandableHeightRecyclerView.class);
    target.footter = Utils.findRequiredViewAsType(source, R.id.footter, "field 'footter'", RelativeLayout.class);
    target.mTvSearchResult = Utils.findRequiredViewAsType(source, R.id.tvSearchResult, "field 'mTvSearchResult'", TextView.class);
    target.mTvTeamIdFilter = Utils.findRequiredViewAsType(source, R.id.tvTeamIdFilter, "field 'mTvTeamIdFilter'", TextView.class);
    target.mEtTeamIdFilter = Utils.findRequiredViewAsType(source, R.id.edtTeamId, "field 'mEtTeamIdFilter'", EditText.class);
    target.mEdtTeamName = Utils.findRequiredViewAsType(source, R.id.edtTeamName, "field 'mEdtTeamName'", EditText.class);
    // A view that both fills a field and takes clicks is found once with findRequiredView and then
    // cast separately. The same View object therefore serves as the field, the ...Click reference
    // and the listener's host.
    view = Utils.findRequiredView(source, R.id.tvSport, "field 'tvSport' and method 'onViewClicked'");
    target.tvSport = Utils.castView(view, R.id.tvSport, "field 'tvSport'", TextView.class);
    tvSportClick = view;
    // DebouncingOnClickListener passes a click to doClick and ignores further clicks that arrive
    // in quick succession, so a double tap does not run onViewClicked twice. Every registered view
    // calls the same handler, which must tell them apart by the view passed in.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'onViewClicked'");
    target.btnNext = Utils.castView(view, R.id.btnNext, "field 'btnNext'", TextView.class);
    btnNextClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBack, "field 'btnBack' and method 'onViewClicked'");
    target.btnBack = Utils.castView(view, R.id.btnBack, "field 'btnBack'", TextView.class);
    btnBackClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.page1, "field 'page1' and method 'onViewClicked'");
    target.page1 = Utils.castView(view, R.id.page1, "field 'page1'", TextView.class);
    page1Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.page2, "field 'page2' and method 'onViewClicked'");
    target.page2 = Utils.castView(view, R.id.page2, "field 'page2'", TextView.class);
    page2Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.page3, "field 'page3' and method 'onViewClicked'");
    target.page3 = Utils.castView(view, R.id.page3, "field 'page3'", TextView.class);
    page3Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.page4, "field 'page4' and method 'onViewClicked'");
    target.page4 = Utils.castView(view, R.id.page4, "field 'page4'", TextView.class);
    page4Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.noList = Utils.findRequiredViewAsType(source, R.id.noList, "field 'noList'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.tvPrefectures, "field 'mTvPrefectures' and method 'onViewClicked'");
    target.mTvPrefectures = Utils.castView(view, R.id.tvPrefectures, "field 'mTvPrefectures'", TextView.class);
    tvPrefecturesClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rlPrefectures, "field 'mRlPrefectures' and method 'onViewClicked'");
    target.mRlPrefectures = Utils.castView(view, R.id.rlPrefectures, "field 'mRlPrefectures'", RelativeLayout.class);
    rlPrefecturesClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvCity, "field 'mTvCity' and method 'onViewClicked'");
    target.mTvCity = Utils.castView(view, R.id.tvCity, "field 'mTvCity'", TextView.class);
    tvCityClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rlCity, "field 'mRlCity' and method 'onViewClicked'");
    target.mRlCity = Utils.castView(view, R.id.rlCity, "field 'mRlCity'", RelativeLayout.class);
    rlCityClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Only the click is bound here: llSearchAdvance has no matching field in the fragment, so the
    // view reaches the fragment only as the argument of onViewClicked.
    view = Utils.findRequiredView(source, R.id.llSearchAdvance, "method 'onViewClicked'");
    llSearchAdvanceClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivSearch, "method 'onViewClicked'");
    ivSearchClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  /**
   * After this runs, every bound field of the fragment is null, so fragment code that runs after
   * unbind must not touch those views.
   */
  @Override
  @CallSuper
  public void unbind() {
    SelectTeamFragment target = this.target;
    // A second call finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before any other step, so the binding counts as released even if a later
    // line throws.
    this.target = null;

    target.mIvAdvanceSearch = null;
    target.mLlAdvanceSearch = null;
    target.mRvSelectTeam = null;
    target.footter = null;
    target.mTvSearchResult = null;
    target.mTvTeamIdFilter = null;
    target.mEtTeamIdFilter = null;
    target.mEdtTeamName = null;
    target.tvSport = null;
    target.btnNext = null;
    target.btnBack = null;
    target.page1 = null;
    target.page2 = null;
    target.page3 = null;
    target.page4 = null;
    target.progressBar = null;
    target.noList = null;
    target.mTvPrefectures = null;
    target.mRlPrefectures = null;
    target.mTvCity = null;
    target.mRlCity = null;

    // Removing each listener drops the anonymous listener, and with it its reference to the
    // fragment, from a view that may outlive the fragment; the ...Click field is then nulled as
    // well.
    tvSportClick.setOnClickListener(null);
    tvSportClick = null;
    btnNextClick.setOnClickListener(null);
    btnNextClick = null;
    btnBackClick.setOnClickListener(null);
    btnBackClick = null;
    page1Click.setOnClickListener(null);
    page1Click = null;
    page2Click.setOnClickListener(null);
    page2Click = null;
    page3Click.setOnClickListener(null);
    page3Click = null;
    page4Click.setOnClickListener(null);
    page4Click = null;
    tvPrefecturesClick.setOnClickListener(null);
    tvPrefecturesClick = null;
    rlPrefecturesClick.setOnClickListener(null);
    rlPrefecturesClick = null;
    tvCityClick.setOnClickListener(null);
    tvCityClick = null;
    rlCityClick.setOnClickListener(null);
    rlCityClick = null;
    llSearchAdvanceClick.setOnClickListener(null);
    llSearchAdvanceClick = null;
    ivSearchClick.setOnClickListener(null);
    ivSearchClick = null;
  }
}
