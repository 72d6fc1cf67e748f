/*
 * Static helpers for an Android app: reading package metadata, building API query parameters,
 * resolving content and file URIs to streams, names, MIME types and file paths, downscaling and
 * re-encoding images, looking up system services, and showing a single shared progress dialog.
 * Most URI helpers split on the URI scheme first, treating content URIs through the
 * ContentResolver and file URIs through the plain path. Anything not handled by those branches
 * falls through to an empty string or null. The content helpers and openInputStraem feed
 * openImageStream, and getImageRealPath feeds getExifRotation. showProgressDialog and
 * hideProgressDialog share the static mProgressDialog and must be called in pairs.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.renvetro.ss.common.AnimatedGifDrawable;
import com.renvetro.ss.teamnote_chatt.R;
import com.soundcloud.android.crop.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CtxUtil {

    /**
     * Shared by showProgressDialog and hideProgressDialog. A non-null value means a dialog is
     * currently shown, so a second show is ignored until hideProgressDialog clears it.
     */
    public static ProgressDialog mProgressDialog;

    /**
     * Holds one MediaStore row read by getContentInfo: display name, size in bytes and MIME type.
     */
    public static class ContentInfo {
        public String name;
        public long   size;
        public String mimeType;
    }


    /**
     * The placeholder with versionCode 0 and versionName "0.0.0" is returned only if the lookup
     * throws. In that case packageName stays unset, so getCommonApiParam would put a null
     * "package" value.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pkgInfo = new PackageInfo();

        pkgInfo.versionCode = 0;
        pkgInfo.versionName = "0.0.0";

        PackageManager pm = context.getPackageManager();
        try {
            pkgInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pkgInfo;
    }

    /**
     * Returns the first signing certificate as a character string, or "" when there are no
     * signatures or the package lookup fails.
     */
    public static String getSignature(Context context) {
        String signature = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length > 0) {
                signature = signatures[0].toCharsString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * Builds the common API parameters: a fixed "agent", the package name, the version code and
     * name, and the current locale's language and country. The Bundle can be passed to
     * appendQueryParameter.
     */
    public static Bundle getCommonApiParam(Context context) {
        Bundle params = new Bundle();
        PackageInfo meta = getPackageInfo(context);
        params.putString("agent", "android");
        params.putString("package", meta.packageName);
        params.putInt("vcode", meta.versionCode);
        params.putString("vname", meta.versionName);
        params.putString("llang", context.getResources().getConfiguration().locale.getLanguage());
        params.putString("lcoun", context.getResources().getConfiguration().locale.getCountry());
        return params;
    }

    /**
     * Appends each non-null Bundle value as a query parameter using String.valueOf. Null values
     * are skipped, and a null Bundle adds nothing.
     */
    public static void appendQueryParameter(Uri.Builder builder, Bundle params) {
        if(params == null) {
            return;
        }
        for(String key: params.keySet()) {
            Object obj = params.get(key);
            if(obj != null) {
                // An array value becomes repeated parameters with the same key, e.g. key "id" with
                // {1, 2} appends id=1&id=2.
                if(obj.getClass().isArray()) {
                    Object[] array = (Object[])obj;
                    for(Object v: array) {
                        builder.appendQueryParameter(key, String.valueOf(v));
                    }
                }else {
                    builder.appendQueryParameter(key, String.valueOf(obj));
                }
            }
        }
    }


    /**
     * Returns null when the resolver cannot open the URI; the caller owns the returned stream and
     * must close it.
     */
    public static InputStream getContentInputSteam(Context context, Uri uri) {
        InputStream is = null;

        try {
            is = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return is;
    }

    public static String getContentMimeType(Context context, Uri uri) {
        return context.getContentResolver().getType(uri);
    }

    /**
     * Returns null when the query gives no cursor or no rows. Only the first row is read, and the
     * cursor is closed before returning.
     */
    public static ContentInfo getContentInfo(Context context, Uri uri) {
        String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        ContentInfo info = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info = new ContentInfo();
                info.name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                info.size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                info.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return info;
    }

    public static AnimatedGifDrawable createAnimatedGifDrawable(Context context, int drawbleId, View view) {
        return createAnimatedGifDrawable(context, drawbleId, view, false);
    }

    /**
     * An OutOfMemoryError while decoding the GIF is caught, so the caller gets null instead of a
     * crash. The two-argument overload passes autoDraw false.
     */
    public static AnimatedGifDrawable createAnimatedGifDrawable(Context context, int drawbleId, View view,
                                                                boolean autoDraw) {
        Resources res = context.getResources();

        AnimatedGifDrawable drawable = null;
        try {
            drawable = new AnimatedGifDrawable(res, drawbleId, view, autoDraw);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Unchecked cast to whatever type the caller expects; asking for the wrong type fails with
     * ClassCastException at the call site, not here.
     */
    public static <T> T getSystemService(Context context, String serviceName) {
        return (T)context.getSystemService(serviceName);
    }

    public static InputMethodManager getInputMethodManager(Context context) {
        return getSystemService(context, Context.INPUT_METHOD_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return getSystemService(context, Context.CONNECTIVITY_SERVICE);
    }

    public static PowerManager getPowerManager(Context context) {
        return getSystemService(context, Context.POWER_SERVICE);
    }

    public static KeyguardManager getKeyguardManager(Context context) {
        return getSystemService(context, Context.KEYGUARD_SERVICE);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return getSystemService(context, Context.NOTIFICATION_SERVICE);
    }

    public static Vibrator getVibrator(Context context) {
        return getSystemService(context, Context.VIBRATOR_SERVICE);
    }

    public static WindowManager getWindowManager(Context context) {
        return getSystemService(context, Context.WINDOW_SERVICE);
    }

    public static ActivityManager getActivityManager(Context context) {
        return getSystemService(context, Context.ACTIVITY_SERVICE);
    }

    public static AlarmManager getAlarmManager(Context context) {
        return getSystemService(context, Context.ALARM_SERVICE);
    }

    public static WifiManager getWifiManager(Context context) {
        return getSystemService(context, Context.WIFI_SERVICE);
    }

    public static boolean isActiveNetworkConnected(Context context) {
        ConnectivityManager connectivityMnaager = getConnectivityManager(context);
        NetworkInfo activeNetworkInfo = connectivityMnaager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            // Counts a network that is still connecting as connected; no active network gives
            // false.
            return activeNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * Content URIs ask the resolver, which may return null. File URIs are matched by extension,
     * accepting only all-lowercase or all-uppercase suffixes, so "photo.Png" gives "". Any other
     * scheme also gives "".
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = "";
        if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mimeType = getContentMimeType(context, uri);
        }else if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();

            if(path.endsWith(".png") || path.endsWith(".PNG")) {
                mimeType = "image/png";
            }else
            if(path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".JPG") || path.endsWith(".JPEG")) {
                mimeType = "image/jpeg";
            }else
            if(path.endsWith(".gif") || path.endsWith(".GIF")) {
                mimeType = "image/gif";
            }
            else
            if(path.endsWith(".image") || path.endsWith(".IMAGE")) {
                mimeType = "image/*";
            }else
            if(path.endsWith(".mp4") || path.endsWith(".MP4")) {
                mimeType = "video/mp4";
            }else
            if(path.endsWith(".3gp") || path.endsWith(".3GP")) {
                mimeType = "video/3gpp";
            }
        }
        return mimeType;
    }

    /**
     * Three cases: MediaStore content URIs use the DISPLAY_NAME column, other content URIs use the
     * last path segment, and file URIs use the file name of the path. Other schemes return "".
     */
    public static String getFileName(Context context, Uri uri) {
        String name = "";

        if( ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) &&
                MediaStore.AUTHORITY.equals(uri.getHost())) {
            ContentInfo info = getContentInfo(context, uri);
            if(info != null) {
                name = info.name;
            }
        }else if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            List<String> paths = uri.getPathSegments();
            name = paths.get(paths.size() - 1);
        }else if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            File file = new File(path);
            name = file.getName();
        }

        return name;
    }

    /**
     * Resolves the URI to a filesystem path first, so a path that cannot be resolved reaches the
     * EXIF reader as the "Not found" string from getImageRealPath.
     */
    public static int getExifRotation(Context context, Uri uri) {
        String imgRealPath = getImageRealPath(context,uri);
        return Util.getExifRotation(new File(imgRealPath));
    }

    /**
     * Opens content URIs through the resolver and file URIs as a FileInputStream; other schemes or
     * an open failure give null.
     */
    public static InputStream openInputStraem(Context context, Uri uri) {
        InputStream is = null;
        if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            is = getContentInputSteam(context, uri);
        }else
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            try {
                is = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return is;
    }

    /**
     * Returns an in-memory PNG or JPEG copy of the image, downsampled toward width by height. Any
     * other format, or any open, decode or compress failure, gives null. On success the detected
     * MIME type is appended to mimeType when it is non-null.
     */
    public static InputStream openImageStream(Context context, Uri uri, int width, int height, StringBuilder mimeType) {
        InputStream rtnIs = null;

        // This first stream is read only to decode the image bounds and MIME type. Decoding it
        // consumes it, so the pixels are later read from a second stream.
        InputStream test = openInputStraem(context, uri);
        if(test != null) {
            String mime = "";
            Bitmap.CompressFormat outFormat = null;
            Bitmap outBitmap = null;
            ByteArrayOutputStream bos = null;
            InputStream is = null;

            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(test, null, opt);
                if(!TextUtils.isEmpty(opt.outMimeType)) {
                    mime = opt.outMimeType;
                    if("image/png".equals(mime)) {
                        outFormat = Bitmap.CompressFormat.PNG;
                    }else
                        if("image/jpeg".equals(mime)) {
                            outFormat = Bitmap.CompressFormat.JPEG;
                        }

                    // Only PNG and JPEG have an output format; for anything else outFormat stays
                    // null and the method returns null.
                    if(outFormat != null) {
                        int scale = 1;
                        int outHeight = opt.outHeight;
                        int outWidth  = opt.outWidth;
                        // Worked example: a 4000x3000 source with a 1000x1000 target is landscape,
                        // so scale = round(3000/1000) = 3. An image already within both limits
                        // keeps scale 1.
                        if(outHeight > height || outWidth > width) {
                            if(outWidth > outHeight) {
                                scale = Math.round((float) outHeight / (float) height);
                            }else {
                                scale = Math.round((float) outWidth / (float) width);
                            }
                        }


                        is = openInputStraem(context, uri);
                        if(is != null) {
                            // A scale that rounds to 0 is treated as 1 by BitmapFactory, and the
                            // decoder may round other values down to a power of two.
                            opt.inSampleSize = scale;
                            opt.inJustDecodeBounds = false;
                            try {
                                outBitmap = BitmapFactory.decodeStream(is, null, opt);
                                if(outBitmap != null) {
                                    bos = new ByteArrayOutputStream();
                                    // The JPEG quality is 80; PNG is lossless and ignores the
                                    // quality value.
                                    int quality = 80;
                                    if(outBitmap.compress(outFormat, quality, bos)) {
                                        rtnIs = new ByteArrayInputStream(bos.toByteArray());
                                        // Appended only after compress succeeds, so a null result
                                        // leaves the builder unchanged.
                                        if(mimeType != null) {
                                            mimeType.append(mime);
                                        }
                                    }
                                    closeQuietly(bos);
                                    outBitmap.recycle();
                                }
                            }finally {
                                closeQuietly(is);
                            }
                        }
                    }
                }
            }finally {
                closeQuietly(test);
            }
        }
        return rtnIs;
    }

    /**
     * A null argument is skipped. An IOException is logged, not rethrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares fully qualified class names against every running service the ActivityManager
     * reports.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = getActivityManager(context);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);

        for(ActivityManager.RunningServiceInfo info: list) {
            if( serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * A failed application lookup is swallowed and reported as not debuggable.
     */
    public static boolean isDebuggable(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {}
        return (info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
    }



    /**
     * File URIs return their path directly. Before KitKat the content URI is queried as is. From
     * KitKat on, a last segment such as "image:42" gives the id "42", which is looked up in the
     * external images table; a segment without ':' queries the original URI.
     */
    public static final String getImageRealPath(Context context,  Uri contentUri) {
        String fileName = "";

        if(ContentResolver.SCHEME_FILE.equals(contentUri.getScheme())) {
            fileName = contentUri.getPath();
        }else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                fileName = CtxUtil.getImageRealPath(
                        context,
                        contentUri,
                        null, null);
            } else {
                String _id;
                String[] args;
                String where;
                Uri uri;

                String wholeID = contentUri.getLastPathSegment();
                if (wholeID.split(":").length > 1) {
                    _id = wholeID.split(":")[1];
                    uri   = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    where = MediaStore.Images.Media._ID + "=?";
                    args = new String[]{_id};
                }else{
                    uri = contentUri;
                    where = null;
                    args = null;
                }
                fileName = CtxUtil.getImageRealPath(context,uri, where, args);
            }
        }
        return fileName;
    }

    /**
     * Queries only the DATA column and returns the first row's value. A missing cursor, no rows or
     * a null value give the "Not found" string rather than null.
     */
    public static final String getImageRealPath(Context context, Uri contentUri, String where, String[] whereValues) {
        final String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        if(where == null) {
            cursor = context.getContentResolver().query(contentUri,
                    proj, null, null, null);
        }else {
            cursor = context.getContentResolver().query(contentUri,
                    proj, where, whereValues, null);
        }

        String fileName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fileName = cursor.getString(cursor
                        .getColumnIndexOrThrow(proj[0]));
            }
            cursor.close();
        }

        if (fileName == null) {
            fileName = "Not found";
        }
        return fileName;
    }

	// Returns an empty string for null or empty input
	public static String checkStringNull(String input){
		if(!TextUtils.isEmpty(input)){
			return input;
		}
			return "";
	}

	public static boolean checkStringEmptyBoolean(String input){
		if(TextUtils.isEmpty(input)){
			return true;
		}
		return false;
	}

	public static void showToastDefault(Context context, int resIdMessage) {
		Toast toast = Toast.makeText(context, context.getResources().getString(resIdMessage), Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Nothing happens when no view has focus, since the window token comes from the focused view.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Requires the whole string to match Android's built-in email pattern, not just a substring.
	 */
	public static boolean validateEmail(String email){
		if(Patterns.EMAIL_ADDRESS.matcher(email).matches()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Maps a value to a school-grade label. 7–12 give "小1"–"小6" (e.g. 12 → (11%6)+1 = 6), 13–15
	 * give "中1"–"中3", 16–18 give "高1"–"高3", and 19–22 give "大1"–"大4" (e.g. 22 → (7%4)+1 = 4). -1
	 * and any other value give "その他".
	 */
	public static String setGrade(int value){
		String result = "その他";
		if(value != -1){
			if(value>=7 && value<13){
				result = "小" + ((value-1)%6+1);
			}else if(value>=13 && value<16){
				result = "中" + ((value-10)%3+1);
			}else if(value>=16 && value<19){
				result = "高" + ((value-13)%3+1);
			}else if(value>=19 && value<23){
				result = "大" + ((value-15)%4+1);
			}else {
				result = "その他";
			}
		}
		return result;
	}

	/**
	 * Creates and shows the dialog only when none is held. The title is the processing text when
	 * isGroupMember is true and the loading text otherwise.
	 */
	public static void showProgressDialog(Context context,boolean isGroupMember) {
	    if (mProgressDialog == null) {
	    	String loadingOrPrecessing = "";
	    	if(isGroupMember){
	    		loadingOrPrecessing = context.getResources().getString(R.string.processing);
	    	}else{
	    		loadingOrPrecessing = context.getResources().getString(R.string.loading);
	    	}
	        mProgressDialog = new ProgressDialog(context);
	        // set title
	        mProgressDialog.setTitle(loadingOrPrecessing);
	        mProgressDialog.setMessage(context.getResources().getString(R.string.please_waiting));
	        // The user cannot dismiss it with back, so hideProgressDialog must be called to remove
	        // it.
	        mProgressDialog.setCancelable(false);

	        // show it
	        mProgressDialog.show();
	    }
	}

	/**
	 * Clearing the field lets the next showProgressDialog create a fresh dialog with the new
	 * context.
	 */
	public static void hideProgressDialog() {
		if(mProgressDialog !=null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
    /**
     * Maps 0 → "1", 1 → "2", 2 → "-1"; negatives and any other value give "0".
     */
    public static String handlerGender(int gender) {
        String genderApi = "0";
        if (gender >= 0) {
            if (gender == 0) {
                genderApi = "1";
            } else if (gender == 1) {
                genderApi = "2";
            } else if (gender == 2) {
                genderApi = "-1";
            }
        }
        return genderApi;
    }

    /**
     * Same as handlerGender except that 2 maps to "3" instead of "-1".
     */
    public static String handlerGenderOther(int gender) {
        String genderApi = "0";
        if (gender >= 0) {
            if (gender == 0) {
                genderApi = "1";
            } else if (gender == 1) {
                genderApi = "2";
            } else if (gender == 2) {
                genderApi = "3";
            }
        }
        return genderApi;
    }
}
