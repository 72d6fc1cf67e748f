/*
 * Lays out a DialogFragment's content in code. onCreateDialog makes a title-less Dialog, passes a
 * new Builder to the subclass's build, and uses the View from Builder.create as the content. That
 * View stacks the title, message, custom view and the list, which fills the leftover height, then
 * a right-aligned button row with the negative button to the left of the positive.
 * getDialogRequestCode takes the target fragment's request code when a target is set, and
 * otherwise the code the dialog builder stored in the arguments.
 */
package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for the styled-dialogs (android-styled-dialogs 2.x API, not served) base fragment: a
 * DialogFragment whose subclass describes title, message, list, custom view and buttons through a
 * {@link Builder} in {@link #build(Builder)}; the dialog is laid out from that.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    static final String ARG_REQUEST_CODE = "styled_dialog_request_code";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(build(new Builder(requireActivity())).create());
        return dialog;
    }

    protected abstract Builder build(Builder builder);

    /**
     * The request code the listeners hear: the target fragment's when one is set, else the one
     * the builder was given.
     */
    protected int getDialogRequestCode() {
        if (getTargetFragment() != null) {
            return getTargetRequestCode();
        }
        return getArguments() != null ? getArguments().getInt(ARG_REQUEST_CODE) : 0;
    }

    /**
     * Collects what a dialog shows; {@link #create()} lays it out as title, message, custom view,
     * list and a row of buttons (framework ids title, message, list, button1 and button2).
     */
    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private ListAdapter mListAdapter;
        private AdapterView.OnItemClickListener mOnItemClickListener;
        private CharSequence mPositiveText;
        private View.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private View.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        /** The checked item is kept by the adapter's rows; it is not marked here. */
        public Builder setItems(ListAdapter listAdapter, int checkedItem, AdapterView.OnItemClickListener listener) {
            mListAdapter = listAdapter;
            mOnItemClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, View.OnClickListener listener) {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        View create() {
            final int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
            final LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad / 2);
            if (mTitle != null) {
                final TextView title = new TextView(mContext);
                title.setId(android.R.id.title);
                title.setText(mTitle);
                title.setTextSize(20);
                title.setPadding(0, 0, 0, pad / 2);
                root.addView(title);
            }
            if (mMessage != null) {
                final TextView message = new TextView(mContext);
                message.setId(android.R.id.message);
                message.setText(mMessage);
                message.setTextSize(16);
                root.addView(message);
            }
            if (mView != null) {
                root.addView(mView);
            }
            if (mListAdapter != null) {
                final ListView list = new ListView(mContext);
                list.setId(android.R.id.list);
                list.setAdapter(mListAdapter);
                list.setOnItemClickListener(mOnItemClickListener);
                root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            }
            if (mPositiveText != null || mNegativeText != null) {
                final LinearLayout buttons = new LinearLayout(mContext);
                buttons.setGravity(android.view.Gravity.END);
                addButton(buttons, android.R.id.button2, mNegativeText, mNegativeListener);
                addButton(buttons, android.R.id.button1, mPositiveText, mPositiveListener);
                root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return root;
        }

        private void addButton(LinearLayout buttons, int id, CharSequence text, View.OnClickListener listener) {
            if (text == null) {
                return;
            }
            final Button button = new Button(mContext);
            button.setId(id);
            button.setText(text);
            button.setOnClickListener(listener);
            buttons.addView(button);
        }
    }
}
