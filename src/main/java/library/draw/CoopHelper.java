/*
 * Runs a pick-or-shoot-then-crop flow for an Activity. beginTakePicture or beginPickImage launch
 * an external app, the host passes their results to onActivityResult, and either path sends the
 * image Uri to beginCrop. The crop output is read back from a cache file, turned upright from its
 * EXIF orientation and given to onEndCrop, while crop errors go to onErrorCrop.
 */
package library.draw;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;

public abstract class CoopHelper {

    /**
     * Runs after the output Uri is set and before start, so changes made to the request here reach
     * the crop screen.
     */
    protected abstract void onBeginCrop(Crop crop);

    protected abstract void onEndCrop(Bitmap bitmap, String path);

    protected abstract void onErrorCrop(Throwable throwable);

    /**
     * Camera request code; onActivityResult tells it apart from the Crop library's pick and crop
     * codes.
     */
    private static final int REQUEST_TAKE = 1000;

    private Activity mActivity;

    /**
     * Target file of the last camera launch, used when the camera result has no data Uri; cleared
     * once that result arrives.
     */
    private Uri mTakePictureUri;

    public CoopHelper(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        mActivity = activity;
    }

    public void beginTakePicture() {
        File parent = mActivity.getExternalCacheDir();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        mTakePictureUri = null;
        // If the directory still does not exist, no camera is launched and mTakePictureUri stays
        // null.
        if (parent.exists()) {
            // Always the same file name, so each new photo replaces the previous one.
            File file = new File(parent, "picture");
            mTakePictureUri = Uri.fromFile(file);
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakePictureUri);
            try {
                mActivity.startActivityForResult(intent, REQUEST_TAKE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mActivity.getApplicationContext(), R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void beginCrop(Uri source) {
        // handleCrop reads this fixed internal cache file back by path, and each crop overwrites
        // the last one.
        Uri outputUri = Uri.fromFile(new File(mActivity.getCacheDir(), "cropped"));
        Crop crop = new Crop(source).output(outputUri);
        onBeginCrop(crop);
        crop.start(mActivity);
    }

    public void beginPickImage() {
        Crop.pickImage(mActivity);
    }

    /**
     * Returns true for the camera, pick and crop codes and false for any other, so the host can
     * route other codes elsewhere.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == REQUEST_TAKE) {
            handleTakePicture(resultCode, result);
        } else if (requestCode == Crop.REQUEST_PICK) {
            handlePickImage(resultCode, result);
        } else if (requestCode == Crop.REQUEST_CROP) {
            resultCrop(resultCode, result);
        } else {
            return false;
        }
        return true;
    }

    private void resultCrop(int resultCode, Intent result) {
        // A cancelled crop is dropped without calling any hook.
        if (resultCode == Activity.RESULT_CANCELED) {
        } else {
            handleCrop(resultCode, result);
        }
    }

    void handleTakePicture(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                // A data Uri in the result takes precedence; without one the photo is read from
                // the file passed as EXTRA_OUTPUT.
                Uri uri = result != null ? result.getData() : null;
                if (uri == null) {
                    uri = mTakePictureUri;
                }
                if (uri != null) {
                    beginCrop(uri);
                }
            } finally {
                // Cleared in finally so the Uri is not reused even if beginCrop throws.
                mTakePictureUri = null;
            }
        } else {
            mTakePictureUri = null;
        }
    }

    void handlePickImage(int resultCode, Intent result) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri uri = result != null ? result.getData() : null;
        if (uri != null) {
            beginCrop(uri);
        }
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // Because beginCrop set a file Uri as the output, getPath here gives the cropped
            // file's path.
            String path = Crop.getOutput(result).getPath();
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                // Unreadable EXIF leaves the matrix at identity, and the image is used as decoded.
                e.printStackTrace();
            }
            Matrix matrix = new Matrix();
            if (exif != null) {
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Maps the orientation tag to the transform that shows the image upright:
                // ROTATE_90 turns 90 degrees clockwise, and TRANSPOSE turns 90 degrees then
                // mirrors horizontally, since each post call applies after the previous one.
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.postRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.postRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // NORMAL, undefined and unreadable orientations keep the identity matrix, so the
            // decoded bitmap is passed on without a filtered copy.
            if (!matrix.isIdentity()) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            onEndCrop(bitmap, path);
        } else if (resultCode == Crop.RESULT_ERROR) {
            onErrorCrop(Crop.getError(result));
        }
    }

    protected Activity getActivity() {
        return mActivity;
    }
}
