/*
 * Shows a tutorial dialog whose header image comes from the argument bundle and whose two buttons
 * report the user's choice to the hosting activity. newInstance stores the bundle, onCreateDialog
 * builds the views and handlers, and onActivityCreated then sizes the window and takes the
 * activity as listener if it implements OnTutorialDialogListener. Both dismiss and the
 * two-argument show tolerate state loss and ignore IllegalStateException.
 */
package com.renvetro.ss.teamnote_chatt.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvetro.ss.teamnote_chatt.R;

public class TutorialDialogFragment extends DialogFragment {

    /**
     * Key for the drawable resource id of the header image; onCreateDialog reads it with getInt,
     * so a bundle without it yields 0.
     */
    public static final String BUNDLE_KEY_HEADIMAGE_RESID = "BUNDLE_KEY_HEADIMAGE_RESID";

    /**
     * Tells the listener how the dialog closed: DEFAULT for the back key or a plain dismissal, the
     * others for the matching buttons.
     */
    public enum BUTTON_ID {
        DEFAULT,   // 初期値
        RETGISTER, // 端末登録
        RESTART,   // チュートリアル再実行
    }

    public interface OnTutorialDialogListener {
        public void onDismissDialog(BUTTON_ID buttonId);
    }

    /***************************************************************************
     * Field
     ***************************************************************************/

    private OnTutorialDialogListener mOnTutorialDialogListener;

    /***************************************************************************
     * Factory
     ***************************************************************************/

    public static TutorialDialogFragment newInstance(Bundle bundle) {
        // Keeping the bundle as fragment arguments lets onCreateDialog read it again after the
        // fragment is recreated.
        TutorialDialogFragment fragment = new TutorialDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Size the dialog to 80% of the screen
        Dialog dialog = getDialog();
        // The dialog and its window already exist by now, so their layout parameters can be
        // overwritten.
        WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // The product is truncated to whole pixels, e.g. a 1080 by 1920 screen gives 864 by 1536.
        int width = (int)(dm.widthPixels * 0.8);
        int height = (int)(dm.heightPixels * 0.8);
        layout.width = width;
        layout.height = height;
        dialog.getWindow().setAttributes(layout);
        // The listener stays null until this point, so choices are reported only when the activity
        // implements the interface.
        if(getActivity() instanceof OnTutorialDialogListener)
            mOnTutorialDialogListener = (OnTutorialDialogListener)getActivity();
    }

    @Override
    public void dismiss() {
        try {
            // Dismisses without a saved-state check; an IllegalStateException is ignored.
            dismissAllowingStateLoss();
        } catch (IllegalStateException ignore) {}
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // A null or empty tag is replaced with the current time in milliseconds, giving each
            // show its own tag.
            show(manager, TextUtils.isEmpty(tag) ? String.valueOf(System.currentTimeMillis()) : tag, true);
        } catch (IllegalStateException ignore) {}
    }

    public void show(FragmentManager manager, String tag, boolean allowingStateLoss) {
        FragmentTransaction ft = manager.beginTransaction();
        // With allowingStateLoss false, commit throws IllegalStateException once the manager has
        // saved its state.
        ft.add(this, tag);
        if(allowingStateLoss)
            ft.commitAllowingStateLoss();
        else
            ft.commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        Dialog dialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView, or the window rejects it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tutorial);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside are ignored; the key listener below handles the back key instead.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(mOnTutorialDialogListener != null)
                    mOnTutorialDialogListener.onDismissDialog(BUTTON_ID.DEFAULT);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Acts only on key release, so one back press reports DEFAULT once; other keys
                // return false and keep their default handling.
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if(mOnTutorialDialogListener != null)
                        mOnTutorialDialogListener.onDismissDialog(BUTTON_ID.DEFAULT);
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        ((ImageView)dialog.findViewById(R.id.myHeadImage))
            .setImageResource(b.getInt(BUNDLE_KEY_HEADIMAGE_RESID));
        ((Button)dialog.findViewById(R.id.myRegister)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnTutorialDialogListener != null)
                    mOnTutorialDialogListener.onDismissDialog(BUTTON_ID.RETGISTER);
                dismiss();
            }
        });
        ((Button)dialog.findViewById(R.id.myRestart)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnTutorialDialogListener != null)
                    mOnTutorialDialogListener.onDismissDialog(BUTTON_ID.RESTART);
                dismiss();
            }
        });
        return dialog;
    }
}
