/*
 * TextView label that marks a required field by putting a "*" in front of its text, styled with
 * RequiredTextHeader. Inflation turns the mark on, and setRequired switches it on or off.
 */
package com.renvetro.ss.common;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvetro.ss.teamnote_chatt.R;

/**
 * 必須項目を表すラベル用TextView
 *
 */
public class RequiredLabeledTextView extends TextView {
    private static final String REQUIRED_MARK = "*";
    private boolean isRequeired;

    public RequiredLabeledTextView(Context context) {
        this(context, null);
    }

    public RequiredLabeledTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RequiredLabeledTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        setRequired(true);
    }

    /**
     * The flag stops a second mark from being added, so "Name" becomes "*Name" only once. The span
     * covers only the first character, which is the mark.
     */
    public void setRequired(boolean required) {
        if (required && !isRequeired) {
            String requiredText = REQUIRED_MARK + getText().toString();
            SpannableStringBuilder builder = new SpannableStringBuilder(requiredText);
            builder.setSpan(new TextAppearanceSpan(getContext(), R.style.RequiredTextHeader), 0, 1, Spanned
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(builder);
            isRequeired = true;
        } else if (!required && isRequeired) {
            // Every "*" in the text is removed, one inside the label included, and a plain String
            // is set, so no styling remains.
            String labelText = getText().toString().replace(REQUIRED_MARK, "");
            setText(labelText);
            isRequeired = false;
        }
    }
}
