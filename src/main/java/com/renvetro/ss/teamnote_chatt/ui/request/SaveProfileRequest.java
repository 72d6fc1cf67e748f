/*
 * Collects a user's profile values and an optional photo for a save request. Name, birthday, grade
 * and similar fields are plain setters and getters. The photo is held as a MIME type plus raw
 * bytes and can be set from a byte array, a Base64 string or a Bitmap. The Base64 and byte-array
 * paths share the hasPhoto check, so a missing type or empty data clears both fields together.
 * Readers can get the photo back as a decoded Bitmap, as Base64 text or as a hash of its bytes.
 */
package com.renvetro.ss.teamnote_chatt.ui.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.renvetro.ss.teamnote_chatt.util.EncDec;

import java.io.ByteArrayOutputStream;

public class SaveProfileRequest {

    private String mPassword;
    private String mUser;
    private String mFirstNameJP;
    private String mLastNameJP;
    private String mLastName;
    private String mFirstName;
    private String mBirthday;
    private String mGrade;
    private String mGender;
    private String mNickName;
    private String mVersion;

    /**
     * The type and the bytes describe one photo, and most setters change both together.
     */
    private String mPhotoType;
    private byte[] mPhotoBinval;
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }
    public String getUser() {
        return mUser;
    }

    public void setUser(String mUser) {
        this.mUser = mUser;
    }

    /**
     * Returns the value stored by setFirstNameJP; no other getter returns that field.
     */
    public String getName() {

        return mFirstNameJP;
    }



    public void setFirstNameJP(String firstNameJP) {
        mFirstNameJP = firstNameJP;
    }
    public String getLastNameJP() {

        return mLastNameJP;
    }

    public void setLastNameJP(String mLastNameJP) {
        this.mLastNameJP = mLastNameJP;
    }
    public String getLastName() {

        return mLastName;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getFirstName() {

        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }


    public String getBirthday() {
        return mBirthday;
    }
    public void setBirthday(String mBirthday) {
        this.mBirthday = mBirthday;
    }
    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String mGrade) {
        this.mGrade = mGrade;
    }
    public String getGender() {
        return mGender;
    }
    public void setGender(String mGender) {
        this.mGender = mGender;
    }
    /**
     * Both values are kept only if hasPhoto accepts them. For example, ("image/png", new byte[0])
     * fails the length check, so both fields end up null instead.
     */
    public void setPhoto(String photoType, byte[] photoBinval) {
        if (hasPhoto(photoType, photoBinval)) {
            this.mPhotoType   = photoType;
            this.mPhotoBinval = photoBinval;
        } else {
            this.mPhotoType   = null;
            this.mPhotoBinval = null;
        }
    }


    /**
     * A null or empty string decodes to null, which clears the photo through the byte-array
     * overload. Malformed Base64 makes Base64.decode throw IllegalArgumentException before
     * anything is stored.
     */
    public void setPhoto(String photoType, String photoBinvalAsBase64) {
        byte[] photoBinval = !TextUtils.isEmpty(photoBinvalAsBase64) ? Base64.decode(photoBinvalAsBase64, Base64.DEFAULT) : null;
        setPhoto(photoType, photoBinval);
    }

    public void clearPhoto() {
        this.mPhotoType   = null;
        this.mPhotoBinval = null;
    }

    /**
     * Needs a non-empty type and at least one byte; a null array and a zero-length array are both
     * rejected.
     */
    private static boolean hasPhoto(String photoType, byte[] photoBinval) {
        return !TextUtils.isEmpty(photoType) && (photoBinval != null) && (photoBinval.length > 0);
    }

    /**
     * Encodes the bitmap as JPEG at quality 60. If compress returns false, the previous photo
     * fields stay unchanged. A null bitmap sets the type to an empty string rather than null, and
     * hasPhoto still reports no photo in that case.
     */
    public void setPhoto(Bitmap bitmap) {
        if (bitmap != null) {
            Log.d("setPho", "BITMAP is not NULL======================");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos)) {
                this.mPhotoType   = "image/jpeg";
                this.mPhotoBinval = baos.toByteArray();
            }
        } else {
            this.mPhotoType   = "";
            this.mPhotoBinval = null;
        }
    }

    /**
     * Decodes the stored bytes on each call. BitmapFactory returns null when the bytes are not a
     * decodable image.
     */
    public Bitmap getPhoto() {
        return (mPhotoBinval != null) ? BitmapFactory.decodeByteArray(mPhotoBinval, 0, mPhotoBinval.length) : null;
    }
    public boolean hasPhoto() {
        return hasPhoto(mPhotoType, mPhotoBinval);
    }
    public String getPhotoType() {
        return mPhotoType;
    }
    public byte[] getPhotoBinval() {
        return mPhotoBinval;
    }

    /**
     * Base64.DEFAULT adds line breaks to the output, so the text can span several lines. Returns
     * null when there are no bytes.
     */
    public String getPhotoBinvalAsBase64() {
        return (mPhotoBinval != null) && (mPhotoBinval.length > 0) ? Base64.encodeToString(mPhotoBinval, Base64.DEFAULT) : null;
    }

    /**
     * Hashes the raw photo bytes through EncDec.encSHA1 and returns null when no bytes are stored.
     */
    public String getPhotoHash() {
        return (mPhotoBinval != null) && (mPhotoBinval.length > 0) ? EncDec.encSHA1(mPhotoBinval) : null;
    }

    public String getmNickName() {
        return mNickName;
    }

    public void setmNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public String getmVersion() {
        return mVersion;
    }

    public void setmVersion(String mVersion) {
        this.mVersion = mVersion;
    }
}
