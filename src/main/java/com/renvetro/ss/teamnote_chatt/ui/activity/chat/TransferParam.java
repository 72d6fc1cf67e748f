/*
 * Holds transfer input: credentials, mode, the local file Uri and the server file id.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.net.Uri;

public class TransferParam
{
    public String username;
    public String password;
    public String mode;
    public Uri file;
    public String fid;
}
