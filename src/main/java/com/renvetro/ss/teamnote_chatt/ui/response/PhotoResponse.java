/*
 * Gson holder for a photo as text: a type string and a Base64 string read from the binval key. No
 * decoding into bytes happens in this class, so callers receive the encoded text.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

public class PhotoResponse {
    @SerializedName("type")
    private String mType;
    @SerializedName("binval")
    private String mPhotoBase64;

    public String getPhotoBase64() {
        return mPhotoBase64;
    }

    public void setPhotoBase64(String photoBase64) {
        mPhotoBase64 = photoBase64;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }
}
