/*
 * Shows a message dialog with up to three buttons, using the dialog_delete_alert layout and the
 * DialogCustom style. The nested Builder stores the message, button texts, listeners and cancel
 * settings, and create() applies them to a newly constructed dialog, so each call yields a
 * separate instance reflecting the builder's state at that moment. Only buttons whose setter was
 * called become visible and get a click handler, which runs the listener and then dismisses the
 * dialog. Unless setCancelable(true) is called the dialog cannot be cancelled.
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

public class DeleteAlertDialog extends Dialog {
    TextView myMessage;
    Button myPositiveButton;
    Button myNegativeButton;
    Button mySubButton;

    public DeleteAlertDialog(@NonNull Context context) {
        super(context, R.style.DialogCustom);
        // Setting the content view and finding the views in the constructor lets Builder.create
        // populate them immediately, before show().
        setContentView(R.layout.dialog_delete_alert);
        myMessage = findViewById(R.id.myMessage);
        myPositiveButton = findViewById(R.id.myPositiveButton);
        myNegativeButton = findViewById(R.id.myNegativeButton);
        mySubButton = findViewById(R.id.mySubButton);
    }

    public static class Builder {
        private Context mContext;
        private CharSequence mMessage;
        /**
         * Each flag is set only by its button setter; create() skips a button whose flag is false,
         * leaving its layout visibility as is.
         */
        private boolean mPositiveButton = false;
        private boolean mNegativeButton = false;
        private boolean mSubButton = false;
        private CharSequence mPositiveButtonText;
        private CharSequence mNegativeButtonText;
        private CharSequence mSubButtonText;
        /**
         * False by default, so neither back presses nor outside touches cancel the dialog until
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
            // Resolved immediately from the builder's context; calling setMessage again replaces
            // the stored text.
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
         * Calling again overwrites text and listener; the resource-id overload looks up the string
         * and forwards here.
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

        public DeleteAlertDialog create() {
            // Each create() call makes a fresh dialog, so one builder can produce several.
            final DeleteAlertDialog dialog = new DeleteAlertDialog(mContext);
            // Message
            dialog.myMessage.setText(mMessage);
            // With LinkMovementMethod set, link spans inside the message become clickable.
            dialog.myMessage.setMovementMethod(LinkMovementMethod.getInstance());
            // Positive Button
            if (mPositiveButton) {
                dialog.myPositiveButton.setVisibility(View.VISIBLE);
                dialog.myPositiveButton.setText(mPositiveButtonText);
                dialog.myPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mPositiveButtonListener != null) {
                            // The listener is called before dismiss, so the dialog is still
                            // showing during it; all buttons pass 0 as which, so one listener used
                            // for several buttons cannot distinguish them by that value.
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
            // If no cancel listener was set, null is passed and the dialog has no cancel callback.
            dialog.setOnCancelListener(mCancelListener);
            return dialog;
        }
    }
}
