/*
 * A Preference row whose custom layout shows the title on the left and an optional string on the
 * right. Callers store the right-hand string with setText. It reaches the screen only when
 * onBindView next runs, which also fills in the title.
 */
package com.renvetro.ss.teamnote_chatt.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

/**
 * 設定画面に表示する項目で、右側にテキストを表示させるためのクラス.<br>
 */
public class PreferenceItemRightText extends Preference {
	private App mApp;
	private String leftText;
	private String rightText;

	public PreferenceItemRightText(Context context) {
		super(context);
		initialize(context);
	}

	public PreferenceItemRightText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		setLayoutResource(R.layout.listitem_settings_right_text);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default value as a string.
        return a.getString(index);
	}

	/**
	 * Left empty, so no persisted or default value is ever applied to the row.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
	}

	@Override
	protected void onBindView(View view) {
		TextView textView = (TextView) view.findViewById(R.id.leftText);
		if(textView != null) {
			textView.setText(getTitle());
		}
		TextView textViewRight = (TextView) view.findViewById(R.id.rightText);
		// A null or empty right text leaves the right view as the layout defines it, neither set
		// nor made visible.
		if(textViewRight != null && !TextUtils.isEmpty(this.rightText)) {
			textViewRight.setText(this.rightText);
			textViewRight.setVisibility(View.VISIBLE);
		}
		super.onBindView(view);
	}

	/**
	 * Only stores the value; the displayed text changes at the next bind.
	 */
	public void setText(String text) {
		this.rightText = text;
	}

	/**
	 * Resolves the string resource right away, using the preference's context.
	 */
	public void setText(int textId) {
		this.rightText = getContext().getString(textId);
	}
}
