/*
 * Builds a notice dialog about a phone button in a draw-room or normal variant, chosen by an
 * argument. Its confirm button stores a matching flag on App when the checkbox is ticked, then
 * dismisses. getInstance puts the request code and variant in the arguments, and show adds the
 * fragment through its own transaction, allowing state loss by default.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

public class NoticePhoneButtonDialogFragment extends SimpleDialogFragment {

    private static final String BUNDLE_KEY_REQUEST_CODE = "BUNDLE_KEY_REQUEST_CODE";
    private static final String BUNDLE_KEY_IS_DRAW_ROOM = "BUNDLE_KEY_IS_DRAW_ROOM";

    /**
     * Values go into the arguments Bundle so they survive fragment recreation; the target fragment
     * is registered with the same request code.
     */
    public static NoticePhoneButtonDialogFragment getInstance(Fragment fragment, int requestCode, boolean isDrawRoom) {
        final Bundle arg = new Bundle();

        arg.putInt(BUNDLE_KEY_REQUEST_CODE, requestCode);
        arg.putBoolean(BUNDLE_KEY_IS_DRAW_ROOM, isDrawRoom);
        NoticePhoneButtonDialogFragment dialogFragment = new NoticePhoneButtonDialogFragment();
        dialogFragment.setArguments(arg);
        dialogFragment.setTargetFragment(fragment, requestCode);

        return dialogFragment;
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        final boolean isDrawRoom = getArguments().getBoolean(BUNDLE_KEY_IS_DRAW_ROOM);

        final View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_notice_phone_button, null);
        final CheckBox myCheck = (CheckBox)contentView.findViewById(R.id.myCheck);
        final TextView myMessage = (TextView)contentView.findViewById(R.id.myMessage);

        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (isDrawRoom) {
            sb.append(getString(R.string.dr_msg_draw_room_phone_button_notice));
            myMessage.setText(sb);
        }else{
            String message = getString(R.string.dr_msg_phone_button_notice);
            // The icon span replaces the first '#' in the message. For "Tap # to call", base is 4
            // and the span covers index 4 up to 5.
            int base = message.indexOf("#");
            App app = (App)getActivity().getApplicationContext();

            ImageSpan span1 = new ImageSpan(getActivity(), R.drawable.phone_ready_navy_blue);
            sb.append(message);
            sb.setSpan(span1, base, base + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            myMessage.setText(sb);
        }

        builder.setView(contentView);

        builder.setPositiveButton(R.string.com_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A flag is stored only when the checkbox is ticked, and which flag depends on the
                // variant; the dialog closes either way.
                if (myCheck.isChecked()) {
                    final App app = (App)getActivity().getApplicationContext();
                    if (isDrawRoom) {
                        app.setDrawRoomNoticePhone(true);
                    }else {
                        app.setDrawNoticePhone(true);
                    }
                }
                dismiss();
            }
        });

        return builder;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The plain show call defaults to allowing state loss.
        show(manager, tag, true);
    }

    public void show(FragmentManager manager, String tag, boolean allowStateLoss) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        if (allowStateLoss) {
            // commitAllowingStateLoss lets the dialog be added after the activity has saved its
            // state, at the risk that the add is lost if that state is later restored.
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

}
