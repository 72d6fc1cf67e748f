/*
 * A Preference row with the title on the left and a ToggleButton on the right. The checked state
 * lives in isEnable, and it is pushed to the button each time the row is bound. Every change of
 * the button updates isEnable and then calls the preference's click listener, so callers react
 * through OnPreferenceClickListener rather than a value-change callback.
 */
package com.renvetro.ss.teamnote_chatt.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvetro.ss.teamnote_chatt.R;

/**
 * 設定画面に表示する項目で、右側にトグルボタンを表示させるためのクラス.<br>
 */
public class PreferenceItemRightToggle extends Preference implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Holds the button from the most recent bind; null until the row is first bound.
	 */
	ToggleButton toggle;
	private boolean isEnable;

	public PreferenceItemRightToggle(Context context) {
		super(context);
		initialize(context);
	}

	public PreferenceItemRightToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		setLayoutResource(R.layout.listitem_settings_right_toggle);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
	}

	@Override
	protected void onBindView(View view) {
		TextView textView = (TextView) view.findViewById(R.id.leftText);
		textView.setText(getTitle());
		toggle = (ToggleButton) view.findViewById(R.id.toggle);
		// The listener is attached before setChecked. If a reused button's state differs from
		// isEnable, binding fires onCheckedChanged and so the click listener.
		toggle.setOnCheckedChangeListener(this);
		toggle.setChecked(isEnable);
		super.onBindView(view);
	}

	/**
	 * Stores the state only; the button shows it at the next bind, or at once through
	 * toggleUpdate.
	 */
	public void setChecked(boolean autoLoginSettings) {
		this.isEnable = autoLoginSettings;
	}

	public boolean getChecked() {
		return this.isEnable;
	}

	/**
	 * Changes the bound button directly. If the state changes, onCheckedChanged then updates
	 * isEnable and notifies the click listener.
	 */
	public void toggleUpdate(boolean isChecked){
		if(toggle != null)
			toggle.setChecked(isChecked);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.isEnable = isChecked;
		// Requires a click listener to be set before the toggle can change, because it is called
		// without a null check.
		getOnPreferenceClickListener().onPreferenceClick(this);
	}
}
