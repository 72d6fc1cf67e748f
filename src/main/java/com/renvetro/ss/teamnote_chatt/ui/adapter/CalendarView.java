/*
 * Shows one month as a 6-by-7 grid of days starting on Monday, with buttons that step the
 * displayed month back and forward. The month is held in currentDate. clickNext and clickPrev
 * shift it, rebuild the grid through updateCalendar, then call the registered EventHandler's
 * setEvents. A long press on a cell hands that cell's Date to onDayLongPress. updateCalendar
 * builds 42 consecutive Dates and binds them through the inner CalendarAdapter, which blanks days
 * outside the displayed month, highlights the current day and colors weekends.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renvetro.ss.teamnote_chatt.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class CalendarView extends LinearLayout {
    /**
     * Six weeks of seven days. A month whose first day is a Sunday needs 6 leading days, plus 31
     * days, for 37 cells, so every month fits.
     */
    private static final int DAYS_COUNT = 42;

    /**
     * Only its year and month matter for display. Stepping from day 31 by one month gives day 28
     * or 29 of the next month, but this has no effect because updateCalendar works on a clone set
     * to day 1.
     */
    private Calendar currentDate = Calendar.getInstance();         // 現在の日付

    private ImageView btnPrev;                      // 先月ボタン
    private ImageView btnNext;                      // 来月ボタン
    private TextView txtDate;                     // タイトル（日付）
    private GridView grid;

    private EventHandler eventHandler = null;

    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context, attrs);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControl(context, attrs);
    }

    /**
     * The order matters. The layout must be inflated into this view before the lookups can find
     * the children, handlers can only be attached once the children are found, and the first month
     * is drawn last.
     */
    private void initControl(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_calendar, this);

        assignUiElements();
        assignClickHandlers();

        updateCalendar();
    }

    private void assignUiElements() {
        btnPrev = (ImageView) findViewById(R.id.ivPrevious);
        btnNext = (ImageView) findViewById(R.id.ivNext);
        txtDate = (TextView) findViewById(R.id.tvDateTime);
        grid = (GridView) findViewById(R.id.calendarGrid);
    }

    private void assignClickHandlers() {
        //次ボタン処理
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clickNext();
            }
        });

        //前ボタン処理
        btnPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPrev();
            }
        });

        //グリット長押し処理
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed when no handler is set.
                // Otherwise the cell's Date is passed on, and that date may lie in the previous or
                // next month.
                if (eventHandler == null) {
                    return false;
                }

                eventHandler.onDayLongPress((Date) parent.getItemAtPosition(position));
                return true;
            }
        });
    }

    /**
     * The next button's steps, also for callers outside the view.
     */
    public void clickNext(){
        currentDate.add(Calendar.MONTH, 1); // 来月に変更
        updateCalendar();

        // updateCalendar() has already drawn the new month with no event set, so this call is the
        // handler's chance to react to the month change.
        if (eventHandler != null) {
            eventHandler.setEvents();
        }
    }

    public void clickPrev(){
        currentDate.add(Calendar.MONTH, -1); // 先月に変更
        updateCalendar();

        if (eventHandler != null) {
            eventHandler.setEvents();
        }
    }

    /**
     * Redraws the current month with a null event set.
     */
    public void updateCalendar() {
        updateCalendar(null);
    }

    /**
     * Replaces any earlier handler. Passing null turns off both the long-press and the
     * month-change callbacks.
     */
    public void setEventHandler(EventHandler value) {
        try {
            eventHandler = value;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception is printed and swallowed, so the previous grid and title stay on screen.
     */
    public void updateCalendar(HashSet<Date> events) {
        try {
            ArrayList<Date> cells = new ArrayList<>();
            // Works on a copy, so stepping back to the grid's first Monday does not move
            // currentDate.
            Calendar calendar = (Calendar) currentDate.clone();

            // 1日に合わせる
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            // 月曜始まりでカレンダー生成
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting MONDAY (2) gives 0 for
            // Monday up to 5 for Saturday, and -1 for Sunday, which is turned into six days back.
            // Example: a month starting on a Thursday (5) gives 3, so the grid starts three days
            // earlier, on a Monday.
            if (dayOfWeek < 0) {
                dayOfWeek = 6;
            }
            calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek);

            // 42日分のセルを生成
            while (cells.size() < DAYS_COUNT) {
                int maxDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                int date = calendar.getTime().getDate();
                int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                cells.add(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // データバインド
            CalendarAdapter adapter = new CalendarAdapter(getContext(), cells, events);
            grid.setAdapter(adapter);

            // 現在の年月を表示
            txtDate.setText("" + currentDate.get(Calendar.YEAR) + "年" + (currentDate.get(Calendar.MONTH) + 1) + "月");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders one Date per cell, comparing it against the enclosing view's currentDate at the
     * moment the cell is bound.
     */
    private class CalendarAdapter extends ArrayAdapter<Date> {
        private LayoutInflater inflater;
        private HashSet<Date> eventDays;

        // 月表示処理
        public CalendarAdapter(Context context, ArrayList<Date> days, HashSet<Date> eventDays) {
            super(context, R.layout.control_calendar_day, days);

            try {
                // イベントデータを保存
                this.eventDays = eventDays;

                // 機能初期化
                inflater = LayoutInflater.from(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 日表示処理
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                // セルの日付情報
                Date date = getItem(position);
                // today is set to the cell's own date. The device's current date comes from the
                // fresh Calendar.getInstance() calls below.
                Calendar today = Calendar.getInstance();
                today.setTime(date);

                // 部品取得
                if (view == null) {
                    view = inflater.inflate(R.layout.control_calendar_day, parent, false);
                }
                final TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
                final TextView tvNote = (TextView) view.findViewById(R.id.tvNote);
                final ImageView ivNote = (ImageView) view.findViewById(R.id.ivNote);

                // 初期化
                tvDate.setTypeface(null, Typeface.NORMAL);
                tvDate.setTextColor(Color.BLACK);

                // 表示月以外は日付を表示しない
                if (currentDate.get(Calendar.MONTH) != today.get(Calendar.MONTH) ||
                        currentDate.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
                    // Days of neighboring months get blank text and hidden note views, but they
                    // still hold their Date for long presses.
                    tvDate.setText("");
                    tvNote.setVisibility(View.GONE);
                    ivNote.setVisibility(View.GONE);
                } else {
                    // 本日は太文字
                    if (Calendar.getInstance().get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                            Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                            Calendar.getInstance().get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                        tvDate.setTypeface(null, Typeface.BOLD);
                        tvDate.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
                        tvDate.setText(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
                        tvNote.setVisibility(View.VISIBLE);
                        ivNote.setVisibility(View.VISIBLE);
                    } else {
                        // その他日付
                        tvDate.setText(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
                        tvNote.setVisibility(View.GONE);
                        ivNote.setVisibility(View.GONE);
                    }
                }

                // 土曜・日曜は赤系の色で表示
                if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    tvDate.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
                } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    tvDate.setTextColor(Color.parseColor("#dc4c4c"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Callbacks for the host: setEvents after each month step, and onDayLongPress with the pressed
     * cell's Date.
     */
    public interface EventHandler {
        void setEvents();

        void onDayLongPress(Date date);
    }
}
