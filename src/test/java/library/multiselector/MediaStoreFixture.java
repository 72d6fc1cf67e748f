package library.multiselector;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the device's media store with the pictures a test puts into it. Each picture is a
 * real PNG file of one colour; the store answers queries of the external images table with one
 * row a file (_data, _id, date_modified), newest first, and opens a picture by its id.
 */
public class MediaStoreFixture extends ContentProvider {

    private static final List<File> FILES = new ArrayList<>();

    /** Registers the store and empties it. */
    public static void install() {
        FILES.clear();
        Robolectric.setupContentProvider(MediaStoreFixture.class, MediaStore.AUTHORITY);
    }

    /** Writes a PNG of the given colour to dir/name and puts it into the store. */
    public static File addPicture(File dir, String name, int color) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FILES.add(0, file);
        return file;
    }

    /** Puts a file already on the device into the store (a photo the camera took). */
    public static void add(File file) {
        FILES.add(0, file);
    }

    private static File byId(Uri uri) {
        long id = Long.parseLong(uri.getLastPathSegment());
        return id >= 1 && id <= FILES.size() ? FILES.get((int) (FILES.size() - id)) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE});
        // one row by id (.../media/<id>), or the rows whose _data is the one asked for, or all
        boolean one = uri.getLastPathSegment().matches("\\d+");
        for (int i = 0; i < FILES.size(); i++) {
            File file = FILES.get(i);
            if (one ? file != byId(uri) : selection != null && selection.startsWith(MediaStore.Images.Media.DATA)
                    && !file.getAbsolutePath().equals(selectionArgs[0])) {
                continue;
            }
            cursor.addRow(new Object[]{file.getAbsolutePath(), FILES.size() - i, file.lastModified() / 1000,
                    file.getName(), file.length(), type(file)});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = byId(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        File file = uri.getLastPathSegment().matches("\\d+") ? byId(uri) : null;
        return file == null ? "image/png" : type(file);
    }

    private static String type(File file) {
        return file.getName().endsWith(".png") ? "image/png" : "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
