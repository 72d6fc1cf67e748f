/*
 * Mutable holder for a MIME type, a JSONObject and a Bitmap; each setter stores the reference as
 * given and each getter returns it, so unset fields read as null.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class HelpInfo
{
    private Bitmap     bitmap;

    private JSONObject jsonObject;
    private String     mimeType;

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public void setJsonObject(JSONObject jsonObject)
    {
        this.jsonObject = jsonObject;
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public JSONObject getJsonObject()
    {
        return jsonObject;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }
}
