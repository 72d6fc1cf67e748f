/*
 * EditText that lets a caller decide whether the view reports itself as a text editor, which
 * controls how it is offered to input methods, and that hands the text to a listener after a
 * paste.
 */
package com.renvetro.ss.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextMessage extends EditText {

    public EditTextMessage(Context context) {
        super(context, null);
    }

    public EditTextMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextMessage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // When a listener is set, its answer fully replaces the default editor check.
        if (mImeListener != null) {
            return mImeListener.callback();
        }
        return super.onCheckIsTextEditor();
    }

    public interface ImeListener {
        boolean callback();
    }

    public void setImeListener(ImeListener callback) {
        mImeListener = callback;
    }

    public interface OnPasteListener {
        boolean callback(String text);
    }

    public void setOnPasteListener(OnPasteListener callback) {
        mOnPasteListener = callback;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.paste:
                if (mOnPasteListener != null) {
                    // Super has already done the paste, so the listener gets the whole field text
                    // after pasting rather than only the clipboard text, and its return value
                    // becomes the result.
                    return mOnPasteListener.callback(getText().toString());
                }
                return super.onCheckIsTextEditor();
        }
        return consumed;
    }

    private ImeListener mImeListener;
    private OnPasteListener mOnPasteListener;


}
