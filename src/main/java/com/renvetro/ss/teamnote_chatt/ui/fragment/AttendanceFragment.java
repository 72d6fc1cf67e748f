/*
 * Shows an attendance status screen: a header with a back button above a RecyclerView listing
 * groups of users, filled here with fixed in-memory data. The view is inflated in doCreateView,
 * then onViewCreated binds the RecyclerView, builds the header and sets the adapter. On each
 * resume, doStartup turns the header's left button into a back button whose click calls the
 * activity's back handling. Because mHeaderManager is created in initView, doChangeMode needs the
 * view to be created before the fragment resumes.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.adapter.AttendanceAdapter;
import com.renvetro.ss.teamnote_chatt.ui.model.User;
import com.renvetro.ss.teamnote_chatt.ui.response.AttendanceResponse;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Display Team note attendance status
 */
public class AttendanceFragment extends BaseBoundFragment {

    @BindView(R.id.rvAttendance)
    RecyclerView rvAttendance;
    /**
     * Set from getActivity() in doCreateView, which runs before onViewCreated, so initView can
     * read resources through it.
     */
    private Context mContext;
    private HeaderOnClickListener mHeaderOnClickListener;
    private HeaderManager mHeaderManager;
    private ArrayList<AttendanceResponse> responses;
    private AttendanceAdapter mAttendanceAdapter;

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_attendance, container, false);
        mContext = getActivity();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before initView, which gives rvAttendance its layout manager and
        // adapter; without it the field would still be null there.
        ButterKnife.bind(this, view);
        initView(view);
        initAction();
    }

    private void initAction() {

    }

    private void initView(View view) {
        mHeaderOnClickListener = new HeaderOnClickListener();
        mHeaderManager = new HeaderManager(getActivity(), view, mContext.getResources().getString(R.string.attendance_status), mHeaderOnClickListener);
        responses = new ArrayList<AttendanceResponse>();
        // User Data
        User user = new User("田中二郎", 1, "最大10文字表示する");
        // Only these two User objects exist, so each list holds repeated references to them, and a
        // change to one shows at every position it fills.
        User userObj = new User("田中二郎", 2, "最大10文字表示する");
        List<User> listA = new ArrayList<User>();
        // Seven entries: positions 2 and 5 take userObj, and the other five take user.
        for (int i = 0; i < 7; i++) {
            if (i == 2 || i == 5) {
                listA.add(userObj);
            } else {
                listA.add(user);
            }
        }
        List<User> listB = new ArrayList<User>();
        // Five entries: positions 2 and 4 take userObj, and the other three take user.
        for (int i = 0; i < 5; i++) {
            if (i == 2 || i == 4) {
                listB.add(userObj);
            } else {
                listB.add(user);
            }
        }
        // Response Data
        AttendanceResponse attendanceResponse = new AttendanceResponse("選手", true, 5, 2, listA);
        // The two numbers in each response match its list: listA holds 5 user and 2 userObj
        // entries, and listB holds 3 and 2.
        AttendanceResponse attendanceResponse2 = new AttendanceResponse("不参加", true, 3, 2, listB);
        responses.add(attendanceResponse);
        responses.add(attendanceResponse2);
        mAttendanceAdapter = new AttendanceAdapter(responses);
        // LinearLayoutManager stacks the responses vertically in list order, with the first group
        // above the second.
        rvAttendance.setLayoutManager(new LinearLayoutManager(mContext));
        rvAttendance.setAdapter(mAttendanceAdapter);
    }

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doStartup() {
        doChangeMode();
    }

    /**
     * Runs on every resume, so the left button is made visible and relabelled each time the
     * fragment returns to the front; it needs mHeaderManager from initView.
     */
    private void doChangeMode() {
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
    }

    @Override
    protected void doFinalize() {

    }

    /**
     * Only the left button is handled here; other header callbacks keep
     * BaseHeaderOnClickListener's behaviour.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        @Override
        public void onClickBtnLeft(View v) {
            // Hands back navigation to the hosting activity, as the hardware back key would.
            getActivity().onBackPressed();
        }
    }
}
