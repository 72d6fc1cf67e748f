/*
 * Shows a message dialog with up to three buttons, using the dialog_custom_alert layout and the
 * DialogCustom style. The nested Builder records the message, button texts, listeners and cancel
 * settings, and create() copies them onto a new dialog, so each create() call returns a separate
 * instance built from the builder's current state. Only buttons whose setter was called are made
 * visible and wired, and each press runs its listener and then dismisses the dialog. The dialog is
 * not cancelable unless setCancelable(true) is called.
 */
package com.renvetro.ss.teamnote_chatt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.renvetro.ss.teamnote_chatt.R;

public class CustomAlertDialog extends Dialog {
    TextView myMessage;
    Button myPositiveButton;
    Button myNegativeButton;
    Button mySubButton;

    public CustomAlertDialog(@NonNull Context context) {
        super(context, R.style.DialogCustom);
        // The content view is set and the views looked up here, before show(), so Builder.create
        // can fill them in right after construction.
        setContentView(R.layout.dialog_custom_alert);
        myMessage = findViewById(R.id.myMessage);
        myPositiveButton = findViewById(R.id.myPositiveButton);
        myNegativeButton = findViewById(R.id.myNegativeButton);
        mySubButton = findViewById(R.id.mySubButton);
    }

    public static class Builder {
        private Context mContext;
        private CharSequence mMessage;
        /**
         * Flags for requested buttons; a button left false is never touched by create() and keeps
         * the visibility the layout gives it.
         */
        private boolean mPositiveButton = false;
        private boolean mNegativeButton = false;
        private boolean mSubButton = false;
        private CharSequence mPositiveButtonText;
        private CharSequence mNegativeButtonText;
        private CharSequence mSubButtonText;
        /**
         * Defaults to false, so back presses and outside touches do not cancel the dialog unless
         * setCancelable(true) is called.
         */
        private boolean mCancelable = false;
        private OnClickListener mPositiveButtonListener;
        private OnClickListener mNegativeButtonListener;
        private OnClickListener mSubButtonListener;
        private OnCancelListener mCancelListener;

        public Builder(@NonNull Context context) {
            mContext = context;
        }

        public Builder setMessage(@StringRes int resId) {
            // The string is resolved at once through the builder's context; a later setMessage
            // call overwrites it.
            mMessage = mContext.getResources().getString(resId);
            return this;
        }

        public Builder setMessage(@NonNull CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(@StringRes int resId, @NonNull OnClickListener listener) {
            return setPositiveButton(mContext.getResources().getString(resId), listener);
        }

        /**
         * A repeat call replaces both text and listener; the resource-id form resolves its string
         * and delegates here.
         */
        public Builder setPositiveButton(@NonNull CharSequence text, @NonNull OnClickListener listener) {
            mPositiveButton = true;
            mPositiveButtonText = text;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(@StringRes int resId, @NonNull OnClickListener listener) {
            return setNegativeButton(mContext.getResources().getString(resId), listener);
        }

        public Builder setNegativeButton(@NonNull CharSequence text, @NonNull OnClickListener listener) {
            mNegativeButton = true;
            mNegativeButtonText = text;
            mNegativeButtonListener = listener;
            return this;
        }


        public Builder setSubButton(@StringRes int resId, @NonNull OnClickListener listener) {
            return setSubButton(mContext.getResources().getString(resId), listener);
        }

        public Builder setSubButton(@NonNull CharSequence text, @NonNull OnClickListener listener) {
            mSubButton = true;
            mSubButtonText = text;
            mSubButtonListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(@NonNull OnCancelListener listener) {
            mCancelListener = listener;
            return this;
        }

        public CustomAlertDialog create() {
            // A new dialog per call, so the same builder can create several dialogs.
            final CustomAlertDialog dialog = new CustomAlertDialog(mContext);
            // Message
            dialog.myMessage.setText(mMessage);
            // LinkMovementMethod lets link spans in the message respond to taps.
            dialog.myMessage.setMovementMethod(LinkMovementMethod.getInstance());
            // Positive Button
            if (mPositiveButton) {
                dialog.myPositiveButton.setVisibility(View.VISIBLE);
                dialog.myPositiveButton.setText(mPositiveButtonText);
                dialog.myPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mPositiveButtonListener != null) {
                            // The listener runs before dismiss, while the dialog is still showing;
                            // every button passes 0 as which, so a listener shared by several
                            // buttons cannot tell them apart by that argument.
                            mPositiveButtonListener.onClick(dialog, 0);
                        }
                        dialog.dismiss();
                    }
                });
            }
            // Negative Button
            if (mNegativeButton) {
                dialog.myNegativeButton.setVisibility(View.VISIBLE);
                dialog.myNegativeButton.setText(mNegativeButtonText);
                dialog.myNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mNegativeButtonListener != null) {
                            mNegativeButtonListener.onClick(dialog, 0);
                        }
                        dialog.dismiss();
                    }
                });
            }
            // Sub Button
            if (mSubButton) {
                dialog.mySubButton.setVisibility(View.VISIBLE);
                dialog.mySubButton.setText(mSubButtonText);
                dialog.mySubButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mSubButtonListener != null) {
                            mSubButtonListener.onClick(dialog, 0);
                        }
                        dialog.dismiss();
                    }
                });
            }
            dialog.setCancelable(mCancelable);
            // With no listener set this passes null, leaving the dialog without a cancel callback.
            dialog.setOnCancelListener(mCancelListener);
            return dialog;
        }
    }
}
