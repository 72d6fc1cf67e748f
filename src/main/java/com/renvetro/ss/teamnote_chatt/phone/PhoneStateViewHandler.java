/*
 * Abstract Handler for the phone screen. Each public trigger method posts a message whose what is
 * one of the codes below. The message goes to this handler's own queue, so the subclass's
 * handleMessage runs the matching view change on the handler's Looper thread, whatever thread
 * called the trigger. Only onCallEnd and onInCommingPopup carry data, in arg1 and obj. Static
 * helpers build the confirm and busy dialogs used around a call.
 */
package com.renvetro.ss.teamnote_chatt.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;

public abstract class PhoneStateViewHandler extends Handler {

    /**
     * Message codes 0 to 9. handleMessage tells the events apart only by these values, so each
     * must stay distinct.
     */
    protected final int CALL_END                    = 0;
    protected final int CLEAR_HEAD_MESSAGE          = 1;
    protected final int DISABLE_INCOMMING_MYSELF    = 2;
    protected final int DISABLE_INCOMMING_YOURSELF  = 3;
    protected final int ON_INCOMMING                = 4;
    protected final int ON_PRE_DIALING              = 5;
    protected final int ON_INCOMMING_POPUP          = 6;
    protected final int ON_DIALING                  = 7;
    protected final int UNAVAILABLE_PHONE           = 8;
    protected final int UNPURCHASED                 = 9;

    /**
     * parameter travels in arg1, so the handler reads it from message.arg1 together with the
     * CALL_END code.
     */
    public void onCallEnd(int parameter) {
        final Message message = new Message();
        message.what = CALL_END;
        message.arg1 = parameter;
        this.sendMessage(message);
    }

    public void clearHeadMessage() {
        this.sendEmptyMessage(CLEAR_HEAD_MESSAGE);
    }

    public void disableInCommingMyself() {
        this.sendEmptyMessage(DISABLE_INCOMMING_MYSELF);
    }

    public void disableInCommingYourself() {
        this.sendEmptyMessage(DISABLE_INCOMMING_YOURSELF);
    }

    public void unavailablePhone() {
        this.sendEmptyMessage(UNAVAILABLE_PHONE);
    }

    public void unPurchased() {
        this.sendEmptyMessage(UNPURCHASED);
    }

    public void onInComming() {
        this.sendEmptyMessage(ON_INCOMMING);
    }

    public void onPreDialing() {
        this.sendEmptyMessage(ON_PRE_DIALING);
    }

    public void onDialing() {
        this.sendEmptyMessage(ON_DIALING);
    }

    /**
     * groupName rides in message.obj as a String; the receiving side must cast it back.
     */
    public void onInCommingPopup(String groupName) {
        final Message message = new Message();
        message.what = ON_INCOMMING_POPUP;
        message.obj = groupName;
        this.sendMessage(message);
    }

    /**
     * The message is the before-dialing text and the speakerphone notice joined by one newline.
     * Cancelling only dismisses the dialog, so neither listener runs on cancel.
     */
    public static CustomAlertDialog createCallConfirmDialog (Activity activity, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.msg_info_message_before_dialing)
                        + "\n" + activity.getString(R.string.msg_info_attention_for_speakerphone))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, negative)
                .setPositiveButton(android.R.string.ok, positive).create();

        return dialog;
    }

    /**
     * limitInfo is appended only when it is non-empty, as a blank line, the bracketed limit label
     * and then the text, for example "...\n\n[label]\nlimitInfo". A null or empty value leaves the
     * message the same as the shorter overload's. A third sub button, labelled with the
     * add-purchase string, calls subButton.
     */
    public static CustomAlertDialog createCallConfirmDialog (Activity activity, String limitInfo, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, DialogInterface.OnClickListener subButton) {
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.msg_info_message_before_dialing)
                        + "\n" + activity.getString(R.string.msg_info_attention_for_speakerphone)
                        + (!TextUtils.isEmpty(limitInfo) ? ("\n\n[" + activity.getString(R.string.com_available_limit) + "]\n" + limitInfo) : ""))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, negative)
                .setPositiveButton(android.R.string.ok, positive)
                .setSubButton(R.string.com_add_purchase, subButton)
                .create();

        return dialog;
    }

    /**
     * username is inserted into the busy message format string. The dialog can be cancelled, and
     * only the OK button has a listener.
     */
    public static CustomAlertDialog createUserBusyDialog (Activity activity, String username, DialogInterface.OnClickListener positive) {
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.msg_info_freecall_busy, username))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, positive)
                .create();

        return dialog;
    }

}
