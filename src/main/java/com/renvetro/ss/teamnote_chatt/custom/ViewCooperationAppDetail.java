/*
 * A compound LinearLayout that shows one linked app: its icon, name, link date, a list of
 * usage-info strings that cannot be selected, and a disable button. initialize inflates the layout
 * and keeps the button and the two text views. setData then fills everything from an
 * AuthenticationAppInfo and attaches the caller's listener to the disable button. setLargeFont
 * enlarges the texts and switches the list row layout. The row layout is read only when setData
 * builds the list, so it takes effect only if setLargeFont is called before setData.
 */
package com.renvetro.ss.teamnote_chatt.custom;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.AuthenticationDetailAppActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.AuthenticationAppInfo;
import com.loopj.android.image.SmartImageView;

import java.util.Calendar;
import java.util.List;

public class ViewCooperationAppDetail extends LinearLayout {
    private Button myAppDisable;
    /**
     * Row layout read by setListUseInfo when it creates the adapter.
     */
    private int layoutId = R.layout.listitem_cooperation_app_use_info;
    private AuthenticationDetailAppActivity parentActivity;
    private TextView myAppName, myCooperatedTime;

    public ViewCooperationAppDetail(final Context context) {
        super(context);
        initialize(context);
    }

    public ViewCooperationAppDetail(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(final Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_cooperation_app_detail, this, true);

        this.myAppDisable = (Button) this.findViewById(R.id.myAppDisable);
        this.myAppName = (TextView)this.findViewById(R.id.myAppName);
        this.myCooperatedTime = (TextView)this.findViewById(R.id.myCooperatedTime);
        // The section header is filled once, at inflation.
        TextView sectionText = (TextView)this.findViewById(R.id.section);
        sectionText.setText(R.string.com_useInformation);
    }

    public void setData(final AuthenticationAppInfo data, final AuthenticationDetailAppActivity parentActivity, final View.OnClickListener disableClickListener) {
        this.parentActivity = parentActivity;

        final SmartImageView imageView = (SmartImageView) this.findViewById(R.id.myAppImage);
        // Loads the icon from the app's image URL, with the launcher icon as the fallback
        // resource.
        imageView.setImageUrl(data.app_image_url, R.drawable.ic_launcher);
        final TextView textView = (TextView) this.findViewById(R.id.myAppName);
        textView.setText(data.app_name);
        // The declared type of coop_date picks the long or String overload below.
        this.setCooperatedTime(data.coop_date);
        // used_info must not be null, since setListUseInfo iterates over it.
        this.setListUseInfo(data.used_info);

        // setOnClickListener makes the button clickable again, so a setButtonClickable(false) made
        // before setData does not last.
        this.myAppDisable.setOnClickListener(disableClickListener);
    }
    public void setButtonClickable(boolean clickable){
        this.myAppDisable.setClickable(clickable);
    }
    private void setCooperatedTime(final long time) {
        // Interprets the millisecond value in the device's default time zone.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Puts the label on one line and the time in parentheses on the next. A single "m" does
        // not pad minutes, so five past nine prints as "9:5".
        final String cooperationDateTime = String.format("%s\n(%s)", this.getContext().getString(R.string.com_cooperationDateTime), DateFormat.format("yyyy/M/d k:m", c));
        this.myCooperatedTime.setText(cooperationDateTime);
    }

    private void setCooperatedTime(final String time) {
        // The string is shown exactly as given, under the same label.
        final String cooperationDateTime = String.format("%s\n(%s)", this.getContext().getString(R.string.com_cooperationDateTime), time);
        this.myCooperatedTime.setText(cooperationDateTime);
    }

    private void setListUseInfo(final List<String> list) {
        final ListView myListView = (ListView)this.findViewById(R.id.myListView);
        // A new adapter is built on each call, so the list is replaced rather than appended to.
        final ArrayAdapter<String> adapter = new MyArrayAdapter(this.getContext(), this.layoutId, R.id.myUseInfo);
        for (final String info : list) {
            adapter.add(info);
        }
        myListView.setAdapter(adapter);
        myListView.setScrollingCacheEnabled(false);
    }

    public void setLargeFont() {
        this.myAppDisable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        this.myAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        this.myCooperatedTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        // Applies only to lists built by later setData calls.
        this.layoutId = R.layout.listitem_cooperation_app_use_info_simple;
    }

    /**
     * Every row reports itself disabled, so rows cannot be selected or clicked. areAllItemsEnabled
     * returning false makes ListView consult isEnabled for each row.
     */
    class MyArrayAdapter extends ArrayAdapter<String> {
        public MyArrayAdapter( final Context context, final int resource, final int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(final int position) {
            return false;
        }
    }
}
