/*
 * Shows a titled list in a dialog and reports a tapped row's request code, text and position to a
 * Listener. show stores title, items and an enabled flag in the arguments, onActivityCreated finds
 * the listener, and build reads the arguments back to create the list and a cancel button, so the
 * dialog can be rebuilt from its arguments after recreation.
 */
package library.draw;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;

public class ListDialogFragment extends SimpleDialogFragment {

    public static String TAG = "list";
    private static String ARG_TITLE = "title";
    private static String ARG_ITEMS = "items";
    private static String ARG_ENABLED = "enabled";

    public static void show(FragmentManager manager, Fragment target, int requestCode, String title, CharSequence[] items) {
        ListDialogFragment frag = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putCharSequenceArray(ARG_ITEMS, items);
        // A request code below 0 disables every row, making the list display-only.
        args.putBoolean(ARG_ENABLED, requestCode > -1);
        frag.setArguments(args);
        frag.setTargetFragment(target, requestCode);
        frag.show(manager, TAG);
    }

    interface Listener {
        void onItemClick(int requestCode, String title, int itemPosition);
    }

    /**
     * リスナ
     */
    Listener mListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Fragment target = getTargetFragment();
        // The target fragment is used when it implements Listener, else the activity; if neither
        // does, mListener stays null and taps do nothing.
        if (target != null && target instanceof Listener) {
            mListener = (Listener) target;
        } else if (getActivity() instanceof Listener) {
            mListener = (Listener) getActivity();
        }
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        builder.setTitle(getTitle());

        final boolean enabled = getEnabled();
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.draw_listitem, R.id.list_item_text, getItems()) {
            @Override
            public boolean isEnabled(int position) {
                return enabled;
            }
        };
        builder.setItems(adapter, 0, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses only after the listener is told, so without a listener a tap leaves
                // the dialog open.
                if (mListener != null) {
                    mListener.onItemClick(ListDialogFragment.this.getTargetRequestCode(), getItems()[position].toString(),
                            position);
                    dismiss();
                }
            }
        });

        // The positive button shows the system cancel label and only closes the dialog, with no
        // callback.
        builder.setPositiveButton(android.R.string.cancel, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return builder;
    }

    @Override
    protected CharSequence getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    private CharSequence[] getItems() {
        return getArguments().getCharSequenceArray(ARG_ITEMS);
    }

    private boolean getEnabled() {
        return getArguments().getBoolean(ARG_ENABLED);
    }
}
