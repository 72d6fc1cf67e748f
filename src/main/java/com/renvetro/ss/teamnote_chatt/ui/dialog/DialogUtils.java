package com.renvetro.ss.teamnote_chatt.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * Builds the app's plain alert dialogs. The overloads taking texts show the dialog at once; those
 * taking string resources return it unshown.
 */
public class DialogUtils {
    private DialogUtils() {
    }

    /**
     * Receives the click of a dialog button, with DialogInterface.BUTTON_POSITIVE, _NEGATIVE or
     * _NEUTRAL.
     */
    public interface AppDialogCallBack {
        void onClickDialog(DialogInterface dialog, int which);
    }

    /** Shows the message with an OK button. */
    public static AlertDialog getAlertDialog(Context context, String message) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Shows a message that may run over several lines, with an OK button. */
    public static AlertDialog getAlertLongMessageDialog(Context context, String message) {
        return getAlertDialog(context, message);
    }

    /**
     * A message with a positive and a negative button; both report to the callback. Not shown.
     */
    public static AlertDialog getAlertDialog(Context context, int messageId, int positiveId, int negativeId,
            AppDialogCallBack callBack) {
        DialogInterface.OnClickListener listener = toListener(callBack);
        return new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(positiveId, listener)
                .setNegativeButton(negativeId, listener)
                .create();
    }

    /**
     * A confirmation: only the positive button reports to the callback, the negative one just
     * closes the dialog. An icon id of 0 shows no icon.
     */
    public static AlertDialog getAlertDialog(Context context, int iconId, String title, String message,
            String positive, String negative, AppDialogCallBack callBack) {
        return new AlertDialog.Builder(context)
                .setIcon(iconId)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, toListener(callBack))
                .setNegativeButton(negative, null)
                .show();
    }

    /**
     * A choice between up to three buttons, each reporting to the callback; an empty neutral text
     * leaves that button out. An icon id of 0 shows no icon.
     */
    public static AlertDialog getAlertDialog(Context context, int iconId, String title, String message,
            String positive, String negative, String neutral, AppDialogCallBack callBack) {
        DialogInterface.OnClickListener listener = toListener(callBack);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(iconId)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener);
        if (!TextUtils.isEmpty(neutral)) {
            builder.setNeutralButton(neutral, listener);
        }
        return builder.show();
    }

    /**
     * A titled message with up to three buttons given as string resources, each reporting to the
     * callback; an id of -1 leaves that button out. Not shown.
     */
    public static AlertDialog getAlertDialog(Context context, int titleId, String message, int positiveId,
            int negativeId, int neutralId, AppDialogCallBack callBack) {
        DialogInterface.OnClickListener listener = toListener(callBack);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message);
        if (positiveId != -1) {
            builder.setPositiveButton(positiveId, listener);
        }
        if (negativeId != -1) {
            builder.setNegativeButton(negativeId, listener);
        }
        if (neutralId != -1) {
            builder.setNeutralButton(neutralId, listener);
        }
        return builder.create();
    }

    private static DialogInterface.OnClickListener toListener(final AppDialogCallBack callBack) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callBack.onClickDialog(dialog, which);
            }
        };
    }
}
