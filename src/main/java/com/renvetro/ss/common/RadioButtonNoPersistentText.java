/*
 * RadioButton that keeps the text it has now when its saved state is restored, instead of taking
 * the text from the saved state.
 */
package com.renvetro.ss.common;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 状態復元時にテキストを復元しないRadioButton。<br>
 * 現在のテキストを保持したまま状態を復元する。
 *
 */
public class RadioButtonNoPersistentText extends RadioButton {

    public RadioButtonNoPersistentText(Context context) {
        super(context);
    }

    public RadioButtonNoPersistentText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonNoPersistentText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The text is read before super restores the saved state, which can overwrite it, and is
        // set again afterwards.
        CharSequence text = getText();
        super.onRestoreInstanceState(state);
        setText(text);
    }
}
