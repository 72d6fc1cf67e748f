/*
 * Links MainMemberListFragment's annotated fields to the views with matching IDs inside a given
 * root view, and sends clicks on the refresh button to onViewClicked. unbind undoes all of it. The
 * constructor needs the inflated layout, and unbind may run only once.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ExpandableHeightRecyclerView;

public class MainMemberListFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind, which uses it to detect a second call.
     */
    private MainMemberListFragment target;

    /**
     * Kept only so unbind can remove the click listener set on it.
     */
    private View btnRefreshView;

    @UiThread
    public MainMemberListFragment_ViewBinding(MainMemberListFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws, naming the field, when the ID is missing from the layout
        // or the view has another type, so a layout mismatch fails at bind time.
        target.mRvPendingApprove = Utils.findRequiredViewAsType(source, R.id.rvPendingApprove, "field 'mRvPendingApprove'", ExpandableHeightRecyclerView.class);
        target.mRvInvitedGroup = Utils.findRequiredViewAsType(source, R.id.rvInvitedGroup, "field 'mRvInvitedGroup'", ExpandableHeightRecyclerView.class);
        target.mLlInvitedGroup = Utils.findRequiredViewAsType(source, R.id.llInvitedGroup, "field 'mLlInvitedGroup'", LinearLayout.class);
        target.mRvGroup = Utils.findRequiredViewAsType(source, R.id.rvGroup, "field 'mRvGroup'", ExpandableHeightRecyclerView.class);
        target.mLlGroup = Utils.findRequiredViewAsType(source, R.id.llGroup, "field 'mLlGroup'", LinearLayout.class);
        target.mRvFriend = Utils.findRequiredViewAsType(source, R.id.rvFriend, "field 'mRvFriend'", ExpandableHeightRecyclerView.class);
        target.mLlFriend = Utils.findRequiredViewAsType(source, R.id.llFriend, "field 'mLlFriend'", LinearLayout.class);
        target.mLlPendingApprove = Utils.findRequiredViewAsType(source, R.id.llPendingApprove, "field 'mLlPendingApprove'", LinearLayout.class);
        target.mTvTitlePendingApproved = Utils.findRequiredViewAsType(source, R.id.tvTitlePendingApproved, "field 'mTvTitlePendingApproved'", TextView.class);
        target.mTvTitleInviteGroup = Utils.findRequiredViewAsType(source, R.id.tvTitleInviteGroup, "field 'mTvTitleInviteGroup'", TextView.class);
        target.mTvTitleGroup = Utils.findRequiredViewAsType(source, R.id.tvTitleGroup, "field 'mTvTitleGroup'", TextView.class);
        target.mTvTitleFriend = Utils.findRequiredViewAsType(source, R.id.tvTitleFriend, "field 'mTvTitleFriend'", TextView.class);
        target.mSrlMemberList = Utils.findRequiredViewAsType(source, R.id.srlMemberList, "field 'mSrlMemberList'", SwipeRefreshLayout.class);
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'mScrollView'", ScrollView.class);
        View view;
        // The refresh button gets no field on the fragment; only its click is bound.
        view = Utils.findRequiredView(source, R.id.btnRefresh, "method 'onViewClicked'");
        btnRefreshView = view;
        // DebouncingOnClickListener ignores a click that comes right after one it has just
        // handled, so a double tap triggers one refresh.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MainMemberListFragment target = this.target;
        // A second unbind throws instead of nulling fields twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields so that any later call hits the check above.
        this.target = null;

        target.mRvPendingApprove = null;
        target.mRvInvitedGroup = null;
        target.mLlInvitedGroup = null;
        target.mRvGroup = null;
        target.mLlGroup = null;
        target.mRvFriend = null;
        target.mLlFriend = null;
        target.mLlPendingApprove = null;
        target.mTvTitlePendingApproved = null;
        target.mTvTitleInviteGroup = null;
        target.mTvTitleGroup = null;
        target.mTvTitleFriend = null;
        target.mSrlMemberList = null;
        target.mScrollView = null;

        // Removing the listener drops the button's reference to the fragment.
        btnRefreshView.setOnClickListener(null);
        btnRefreshView = null;
    }
}
