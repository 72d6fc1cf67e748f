/*
 * SimpleDialogBuilder stores the title, message and both button texts in the fragment's arguments.
 * build later reads them back and adds only the parts that are non-null, so a dialog with neither
 * button text has no button row. A button click looks up the listener when it happens, trying the
 * target fragment first and then the activity, and passes it getDialogRequestCode. The dialog is
 * dismissed even when no listener is found.
 */
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.core.BaseDialogBuilder;
import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

/**
 * Stand-in for the styled-dialogs (android-styled-dialogs 2.x API, not served) simple dialog:
 * title, message and up to two buttons. A button press goes to the target fragment when it
 * implements {@link ISimpleDialogListener}, else to the activity when it does, with the request
 * code, and then closes the dialog. Subclasses override {@link #build} and {@link #getTitle()}.
 */
public class SimpleDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "simple_dialog_title";
    private static final String ARG_MESSAGE = "simple_dialog_message";
    private static final String ARG_POSITIVE = "simple_dialog_positive";
    private static final String ARG_NEGATIVE = "simple_dialog_negative";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    public Builder build(Builder builder) {
        final CharSequence title = getTitle();
        if (title != null) {
            builder.setTitle(title);
        }
        final CharSequence message = getArguments().getCharSequence(ARG_MESSAGE);
        if (message != null) {
            builder.setMessage(message);
        }
        final CharSequence positive = getArguments().getCharSequence(ARG_POSITIVE);
        if (positive != null) {
            builder.setPositiveButton(positive, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ISimpleDialogListener listener = findListener();
                    if (listener != null) {
                        listener.onPositiveButtonClicked(getDialogRequestCode());
                    }
                    dismiss();
                }
            });
        }
        final CharSequence negative = getArguments().getCharSequence(ARG_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ISimpleDialogListener listener = findListener();
                    if (listener != null) {
                        listener.onNegativeButtonClicked(getDialogRequestCode());
                    }
                    dismiss();
                }
            });
        }
        return builder;
    }

    protected CharSequence getTitle() {
        return getArguments().getCharSequence(ARG_TITLE);
    }

    private ISimpleDialogListener findListener() {
        final Fragment target = getTargetFragment();
        if (target instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) target;
        }
        if (getActivity() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getActivity();
        }
        return null;
    }

    /** Sets up and shows a {@link SimpleDialogFragment}. */
    public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveButtonText;
        private CharSequence mNegativeButtonText;

        protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        @Override
        protected SimpleDialogBuilder self() {
            return this;
        }

        public SimpleDialogBuilder setTitle(int titleResourceId) {
            return setTitle(mContext.getText(titleResourceId));
        }

        public SimpleDialogBuilder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public SimpleDialogBuilder setMessage(int messageResourceId) {
            return setMessage(mContext.getText(messageResourceId));
        }

        public SimpleDialogBuilder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textResourceId) {
            return setPositiveButtonText(mContext.getText(textResourceId));
        }

        public SimpleDialogBuilder setPositiveButtonText(CharSequence text) {
            mPositiveButtonText = text;
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textResourceId) {
            return setNegativeButtonText(mContext.getText(textResourceId));
        }

        public SimpleDialogBuilder setNegativeButtonText(CharSequence text) {
            mNegativeButtonText = text;
            return this;
        }

        @Override
        protected BaseDialogFragment createFragment(Bundle args) {
            args.putCharSequence(ARG_TITLE, mTitle);
            args.putCharSequence(ARG_MESSAGE, mMessage);
            args.putCharSequence(ARG_POSITIVE, mPositiveButtonText);
            args.putCharSequence(ARG_NEGATIVE, mNegativeButtonText);
            final SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
