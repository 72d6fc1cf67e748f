/*
 * Shows a push-notice popup in a dialog with no title bar and a see-through window background,
 * which taps outside the dialog do not close. Its button always closes the dialog, and if the
 * checkbox is ticked it first tells App to stop showing this default alert. onActivityCreated then
 * sizes the dialog's window to 80% of the screen width and the full screen height.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

public class AlertPushDefaultDialogFragment extends DialogFragment {

    public static AlertPushDefaultDialogFragment getInstance() {
        return new AlertPushDefaultDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // The no-title feature has to be requested before setContentView, or Android throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_push_popup);
        // A fully transparent window, so only the layout's own background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        // The application context must be the App class, or this cast fails when the dialog is
        // created.
        final App app = (App) getActivity().getApplicationContext();
        final CheckBox myCheck = (CheckBox) dialog.findViewById(R.id.myCheck);
        Button myButton = (Button) dialog.findViewById(R.id.myButton);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the box unticked does not change the stored setting; it is never set
                // back to true here.
                if (myCheck.isChecked()) {
                    app.setNoticeDefaultAlertShow(false);
                }
                dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        Dialog dialog = getDialog();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // ダイアログのサイズ＝画面幅×80%、画面高さ×100%
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The cast drops the fraction, so a 1081-pixel-wide screen gives 864.8, which becomes 864.
        int dialogWidth = (int) (metrics.widthPixels * 0.8);
        int dialogHeight = metrics.heightPixels * 1;
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;
        // The changed attributes take effect only after being written back to the window, which
        // exists at this point because onCreateDialog has already run.
        dialog.getWindow().setAttributes(layoutParams);
    }

}
