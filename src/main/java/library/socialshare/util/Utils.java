/*
 * Android helpers: getBitmap turns an image URI into a decoded Bitmap by way of a file path, and
 * getScreenSize reads the display size with the API available on the running version.
 */
package library.socialshare.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class Utils {
    static public Bitmap getBitmap(Context context, Uri uri) {
        String path = null;
        // A file URI carries the path directly. Any other URI is looked up in the MediaStore DATA
        // column, and the first row's value is used as the path.
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
                if(cursor!=null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                if(cursor!=null) cursor.close();
            };
        }
        // No matching row or a null DATA value leaves path null, so null is returned without
        // opening a stream; a missing file also returns null.
        if(path == null) return null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            return BitmapFactory.decodeStream(stream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static public Point getScreenSize(Context context) {
        Point screenSize = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // API 17 and later report the real size, including system decorations such as the
        // navigation bar. API 13 to 16 use getSize, which leaves them out, and older versions fall
        // back to the deprecated width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(screenSize);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            wm.getDefaultDisplay().getSize(screenSize);
        } else {
            screenSize.x = wm.getDefaultDisplay().getWidth();
            screenSize.y = wm.getDefaultDisplay().getHeight();
        }
        return screenSize;
    }
    /**
     * private コンストラクタ
     */
    private Utils() {

    }
}
