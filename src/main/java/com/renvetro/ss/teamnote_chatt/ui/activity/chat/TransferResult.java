/*
 * Holds a transfer outcome. It is either created empty and filled in directly, or parsed from a
 * JSON reply whose status decides which fields are read.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferResult
{
    public String status;
    public String mode;
    public String detail;
    public String fid;
    public String fname;
    public String ftype;
    public long fsize;
    public Uri file;

    public TransferResult()
    {
    }

    /**
     * With status "ok", mode, fid, fname, ftype and fsize are read, and missing keys give "" or 0.
     * Otherwise only detail is read. Unparseable input is logged, leaving status null and the
     * other fields at their defaults.
     */
    public TransferResult(String json)
    {
        try
        {
            final JSONObject jsonObject = new JSONObject(json);

            status = jsonObject.optString("status");

            if ("ok".equals(status))
            {
                mode = jsonObject.optString("mode");
                fid = jsonObject.optString("fid");
                fname = jsonObject.optString("fname");
                ftype = jsonObject.optString("ftype");
                fsize = jsonObject.optLong("fsize");
            }
            else
            {
                detail = jsonObject.optString("detail");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
