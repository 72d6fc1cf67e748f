/*
 * Shows a date picker dialog for choosing a birth date, starting from the date given to setDate,
 * or from 1 January 2000 when none was given. Selection is bounded between the current moment and
 * today's month and day in 1900. The picked date goes to the listener registered with
 * setOnDatePickerDialogListener. setTitle and setDate only take effect if called before the dialog
 * is created.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class BirthDatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface BirthDatePickerDialogListener {
        void onDateSet(DatePicker timePicker, int year, int month, int day);
    }
    private BirthDatePickerDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mYear is 0 only when setDate was never called or was given year 0, so 0 serves as the
        // "no date" marker; month 0 is January, because Calendar months count from zero.
        if (mYear == 0 ){
            Calendar calendarDefault = Calendar.getInstance();
            calendarDefault.add(Calendar.YEAR, -20);
            mYear = 2000;
            mMonth = 0;
            mDay = 1;
        }
        mDatePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, mYear, mMonth, mDay);
        if (!TextUtils.isEmpty(mTitle)) {
            mDatePickerDialog.setTitle(mTitle);
        }
        //CalendarのMaxDateを現在時間に設定：今日
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int maxYears = 100; // 100 years out of range
        int yearBefore = 2000;
        Calendar maxCalendar = Calendar.getInstance();
        Calendar minCalendar = Calendar.getInstance();
        // Subtracts (currentYear - 2000) + 100 years from now. In any year Y that is Y - 1900
        // years, so the earliest selectable date is today's month and day in 1900.
        minCalendar.add(Calendar.YEAR, -((currentYear - yearBefore) + maxYears));

        DatePicker datePicker = mDatePickerDialog.getDatePicker();
        // The maximum is the current moment, so future dates cannot be picked.
        datePicker.setMaxDate(maxCalendar.getTimeInMillis());
        datePicker.setMinDate(minCalendar.getTimeInMillis());
        return mDatePickerDialog;
    }
    public void setOnDatePickerDialogListener(BirthDatePickerDialogListener l) {
        mListener = l;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
    public void setDate(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        if (!TextUtils.isEmpty(mTitle)) {
            setTitle(mTitle);
        }
        // With no listener set, the picked date is dropped.
        if (mListener != null) {
            mListener.onDateSet(datePicker, year, month, day);
        }
    }

    private DatePickerDialog mDatePickerDialog;
    private int mYear;
    private int mMonth;
    private int mDay;
    private String mTitle;
    private int yearCalculator;
}
