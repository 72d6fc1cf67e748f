/*
 * Holds the input for one MovieTask run: credentials, put or get mode, the Uri to upload and the
 * file id to fetch.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.net.Uri;

public class MovieParam
{
    public String username;
    public String password;
    public String mode;
    public Uri file;
    public String fid;
}
