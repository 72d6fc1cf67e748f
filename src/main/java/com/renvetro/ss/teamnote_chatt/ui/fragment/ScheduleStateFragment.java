package com.renvetro.ss.teamnote_chatt.ui.fragment;

import androidx.fragment.app.Fragment;

/**
 * A list or attendance page of the schedule's view pager; the schedule itself shows in ScheduleFragment's WebView.
 */
public class ScheduleStateFragment extends Fragment {
}
