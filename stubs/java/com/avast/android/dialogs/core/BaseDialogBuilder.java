package com.avast.android.dialogs.core;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for the styled-dialogs (android-styled-dialogs 2.x API, not served) builder base: the
 * settings every dialog shares (request code, tag, target fragment, cancelable) and
 * {@link #show()}, which adds the dialog to the fragment manager.
 */
public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {

    protected final Context mContext;
    private final FragmentManager mFragmentManager;
    private Fragment mTargetFragment;
    private int mRequestCode;
    private String mTag = "simple_dialog";
    private boolean mCancelable = true;

    protected BaseDialogBuilder(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    protected abstract T self();

    /** A new dialog fragment of the builder's kind, with the builder's texts in its arguments. */
    protected abstract BaseDialogFragment createFragment(Bundle args);

    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public T setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return self();
    }

    public T setTag(String tag) {
        mTag = tag;
        return self();
    }

    public T setTargetFragment(Fragment fragment, int requestCode) {
        mTargetFragment = fragment;
        mRequestCode = requestCode;
        return self();
    }

    public DialogFragment show() {
        final Bundle args = new Bundle();
        args.putInt(BaseDialogFragment.ARG_REQUEST_CODE, mRequestCode);
        final BaseDialogFragment fragment = createFragment(args);
        if (mTargetFragment != null) {
            fragment.setTargetFragment(mTargetFragment, mRequestCode);
        }
        fragment.setCancelable(mCancelable);
        fragment.show(mFragmentManager, mTag);
        return fragment;
    }
}
