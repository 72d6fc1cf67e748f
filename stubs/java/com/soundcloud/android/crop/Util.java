package com.soundcloud.android.crop;

import android.content.ContentUris;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the image helpers of the app's android-crop fork: the EXIF rotation of an image
 * and the media URI behind a document URI.
 */
public class Util {

    /** The clockwise rotation in degrees that the file's EXIF orientation asks for (0 if none). */
    public static int getExifRotation(File imageFile) {
        try {
            return degrees(new ExifInterface(imageFile.getAbsolutePath()));
        } catch (IOException e) {
            return 0;
        }
    }

    /** The same for an image stream, read from where the stream stands. */
    public static int getExifRotation(InputStream in) {
        try {
            return degrees(new ExifInterface(in));
        } catch (IOException e) {
            return 0;
        }
    }

    private static int degrees(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * A media document URI ("image:12" from the documents UI since KitKat) as the media store URI
     * of that item; any other URI is returned as it is.
     */
    public static Uri parseKitkat(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri)
                || !"com.android.providers.media.documents".equals(uri.getAuthority())) {
            return uri;
        }
        final String[] typeAndId = DocumentsContract.getDocumentId(uri).split(":");
        final Uri base;
        if ("video".equals(typeAndId[0])) {
            base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(typeAndId[0])) {
            base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return ContentUris.withAppendedId(base, Long.parseLong(typeAndId[1]));
    }
}
