package com.avast.android.dialogs.iface;

/**
 * Stand-in for the styled-dialogs (android-styled-dialogs 2.x API, not served) button listener: a
 * target fragment or activity implementing it hears the button a SimpleDialogFragment's user
 * pressed, with the dialog's request code.
 */
public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
