package com.avast.android.dialogs.iface;

/**
 * Stand-in for the styled-dialogs (android-styled-dialogs 2.x API, not served) cancel listener:
 * told when a dialog is cancelled, with its request code.
 */
public interface ISimpleDialogCancelListener {

    void onCancelled(int requestCode);
}
