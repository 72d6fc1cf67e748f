/*
 * Runs a full-screen painting editor: the activity hosts one retained fragment that owns a
 * CanvasView, a header with back and done buttons, and a toolbar for pen width, pen colour,
 * eraser, undo, redo, discard, background choice, camera and share. Launch extras (button texts,
 * confirmation texts, an output Uri, a continue flag and an orientation) are copied into the
 * fragment's arguments and read in its onCreate. A background image, whether picked or
 * photographed, goes through the activity: it starts the picker or camera, crops the result to the
 * canvas aspect with the Crop library, corrects its EXIF orientation and sets it as the canvas
 * background. Exports are built from the background, strokes and stamps and written on AsyncTask
 * worker threads to the public Pictures directory, then media-scanned or handed to share screens.
 * The canvas work state is saved to a cache file on every stop and reloaded on a later launch that
 * sets the continue flag.
 */
package library.painter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import library.painter_core.CanvasView;
import library.painter_core.PenColorPopupWindow;
import library.painter_core.PenDrawable;
import library.painter_core.PenWidthPopupWindow;
import library.socialshare.activity.FacebookShareActivity;
import library.socialshare.activity.ShareContactListActivity;
import library.socialshare.activity.TwitterShareActivity;
import library.socialshare.dialog.ShareSelectDialogFragment;
import library.socialshare.entity.SocialShareEntity;

/**
 * Camera, picker and crop results land here rather than in the fragment, because those requests
 * are started on the activity; the fragment reaches this class through its mActivity field and
 * this class reaches the fragment through mFragment.
 */
public class PainterActivity extends AppCompatActivity {

    private static final String TAG = PainterActivity.class.getSimpleName();
    /**
     * Request code for the camera intent started in beginTakePicture and matched in
     * onActivityResult; it must stay distinct from Crop.REQUEST_PICK and Crop.REQUEST_CROP, which
     * are tested in the same dispatch.
     */
    private static final int REQUEST_TAKE = 1000;

    /**
     * File Uri handed to the camera as EXTRA_OUTPUT; it is kept between beginTakePicture and
     * handleTakePicture as the fallback source when the camera result has no data Uri, and
     * handleTakePicture resets it to null on every outcome.
     */
    private Uri mTakePictureUri;

    // start activityの引数
    public static final String EXTRA_NO_CONTENTS_TEXT = "extra_no_contents_text";
    /**
     * The text extras accept either a string resource id as an Integer or a CharSequence. When an
     * extra is absent or of another type, each use site falls back in its own way: no toast, the
     * layout's own label, or no confirmation step.
     */
    public static final String EXTRA_DONE_TEXT = "extra_done_text";
    public static final String EXTRA_DONE_CONFIRM_TEXT = "extra_done_confirm_text";
    public static final String EXTRA_BACK_TEXT = "extra_back_text";
    public static final String EXTRA_BACK_CONFIRM_TEXT = "extra_back_confirm_text";
    /**
     * When true, onViewCreated restores the canvas from the work-state file that the previous
     * onStop wrote to the cache directory.
     */
    public static final String EXTRA_FROM_CONTINUED = "extra_from_continued";
    /**
     * An ActivityInfo orientation constant applied once in initFragment; when absent,
     * SCREEN_ORIENTATION_UNSPECIFIED is used.
     */
    public static final String EXTRA_SCREEN_ORIENTATION = "extra_screen_orientation";

    /**
     * Set in initFragment, either to the new fragment or to the one the fragment manager restored;
     * onBackPressed and handleCrop reach the fragment through it.
     */
    protected PlaceholderFragment mFragment;

    /**
     * Set true in the fragment's onResume and false in its onPause; being static, it is shared by
     * all instances and can be read without a reference to the activity.
     */
    public static boolean isForeGround = false;

    /**
     * Holds all editor state and UI, and is the listener for both list dialogs (background and
     * share), for the simple-dialog callbacks and for the activity's back key. setRetainInstance
     * keeps this object and its fields alive across configuration changes, while its views are
     * rebuilt each time.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener,
            ISimpleDialogListener, IGalleryDialogListener, ShareSelectDialogFragment.Listener, OnBackPressedListener {

        /**
         * Chooses the encoding in outputBitmap: INSTAGRAM writes JPEG and every other value writes
         * PNG.
         */
        private enum FileType {
            SAVE(0),
            MAIL(1),
            TWITTER(2),
            FACEBOOK(3),
            INSTAGRAM(4);

            final int nativeInt;

            FileType(int v) {
                nativeInt = v;
            }
        }

        /**
         * Name of the work-state file in the app cache directory, written in onStop and read in
         * onViewCreated when continuing.
         */
        private static final String WORK_FILE_NAME = "painted.workstate";

        protected CanvasView myCanvas;
        protected RelativeLayout myHeaderLayout;
        protected ViewGroup myPenToolbar;
        protected Button myBack;
        protected Button myDone;
        protected ImageButton myDiscard;
        protected ImageButton myUndo;
        protected ImageButton myRedo;
        protected ImageButton myCamera;
        protected ImageButton myGallery;
        protected ImageButton myPenWidth;
        protected ImageButton myPenColor;
        protected ImageButton myEraserMode;
        protected ImageButton myShare;

        private FrameLayout myProgressBar;
        private PainterActivity mActivity;
        /**
         * Request codes for the ISimpleDialogListener callbacks routed in onPositiveButtonClicked;
         * REQUEST_GALLERY and REQUEST_SHARE are instead passed to the list dialogs and come back
         * through onItemClick.
         */
        private static final int REQUEST_DONE = 100;
        private static final int REQUEST_BACK = 110;
        private static final int REQUEST_DISCARD = 120;
        protected static final int REQUEST_GALLERY = 130;
        private static final int REQUEST_SHARE = 140;
        private static final int REQUEST_SAVE = 150;
        /**
         * Request code used when starting each share screen from the AsyncTask classes below.
         */
        protected static final int REQUEST_SNS = 1000;

        /**
         * The share list has one entry, and SHARE_ITEM_ID_SAVE is both its array index and the
         * which value that onItemClick tests for REQUEST_SHARE.
         */
        private static final int SHARE_ITEM_COUNT = 1;
        private static final int SHARE_ITEM_ID_SAVE = 0;

        /**
         * Indices into the background list built in onGalleryClicked. onItemClick switches on the
         * same values, so the array positions and the switch cases must stay in step.
         */
        private static final int GALLERY_ITEM_COUNT = 4;
        private static final int GALLERY_ITEM_ID_FILE = 0;
        private static final int GALLERY_ITEM_ID_WHITE = 1;
        private static final int GALLERY_ITEM_ID_BLACK = 2;
        private static final int GALLERY_ITEM_ID_TRANSPARENT = 3;

        /**
         * After a pick, the new width or colour takes effect at once and the popup closes this
         * long afterwards.
         */
        private static final int POPUP_DISMISS_DELAY = 40; // [ms]

        /**
         * Each text option is kept as an Object because it may be a string resource id (Integer)
         * or a CharSequence; every use site tests for both types.
         */
        private Object mNoContentsText;
        private Object mDoneText;
        private Object mDoneConfirmText;
        private Object mBackText;
        private Object mBackConfirmText;
        private boolean mFromContinued;
        /**
         * Destination taken from MediaStore.EXTRA_OUTPUT. When it is set, executeDone writes the
         * canvas image there and returns it in the result; when it is null, done just finishes.
         */
        private Uri mSaveUri;
        /**
         * Background colour last chosen in the background list; choosing a file sets it to
         * transparent at once, before any crop has finished.
         */
        int mBgColor = Color.WHITE;
        /**
         * True once the activity has set a cropped image as the background through setImageBg, and
         * false after a plain colour is chosen; it lets onDoneClicked accept a canvas that has an
         * image but no strokes.
         */
        private boolean mIsSetImageBg;
        /**
         * The no-argument Handler binds to the looper of the thread that constructs the fragment,
         * the main thread here; it delays popup dismissal and defers the eraser toggle.
         */
        final Handler mHandler = new Handler();

        /**
         * Each popup is created on its first click and kept here, so later clicks reopen the same
         * window and its listeners.
         */
        PenWidthPopupWindow mPenWidthPopupWindow = null;
        PenColorPopupWindow mPenColorPopupWindow = null;

        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof PainterActivity) {
                mActivity = (PainterActivity) activity;
            } else {
                throw new IllegalStateException();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // initFragment always sets the arguments, to the launch extras or to an empty Bundle,
            // so extra is non-null on that path; a missing key gives null, or false for the
            // continue flag.
            final Bundle extra = getArguments();
            mNoContentsText = extra.get(EXTRA_NO_CONTENTS_TEXT);
            mDoneText = extra.get(EXTRA_DONE_TEXT);
            mDoneConfirmText = extra.get(EXTRA_DONE_CONFIRM_TEXT);
            mBackText = extra.get(EXTRA_BACK_TEXT);
            mBackConfirmText = extra.get(EXTRA_BACK_CONFIRM_TEXT);
            mFromContinued = extra.getBoolean(EXTRA_FROM_CONTINUED);
            mSaveUri = extra.getParcelable(MediaStore.EXTRA_OUTPUT);

            // Keeps this instance across configuration changes, so the values read above are not
            // read again; the view is still destroyed and recreated, which runs onViewCreated
            // again.
            setRetainInstance(true);
        }

        @Override
        public void onResume() {
            super.onResume();
            PainterActivity.isForeGround = true;
            // Sharing writes to the shared Pictures directory and the camera writes to the
            // external cache directory, so both buttons are hidden while external storage is not
            // mounted; the check is repeated on every resume.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                myShare.setVisibility(View.GONE);
                myCamera.setVisibility(View.GONE);
            } else {
                myShare.setVisibility(View.VISIBLE);
                myCamera.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            PainterActivity.isForeGround = false;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.painter_fragment_painter, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Every view looked up here must exist in painter_fragment_painter: a missing id gives
            // null, and the setOnClickListener calls below would then throw.
            myHeaderLayout = findView(view, R.id.myHeaderLayout);
            myCanvas = findView(view, R.id.myCanvas);

            myBack = findView(view, R.id.myBack);
            myDone = findView(view, R.id.myDone);
            myDiscard = findView(view, R.id.myDiscard);
            myCamera = findView(view, R.id.myCamera);
            myGallery = findView(view, R.id.myGallery);
            myPenWidth = findView(view, R.id.myPenWidth);
            myPenColor = findView(view, R.id.myPenColor);
            myEraserMode = findView(view, R.id.myEraser);
            myUndo = findView(view, R.id.myUndo);
            myRedo = findView(view, R.id.myRedo);
            myShare = findView(view, R.id.myShare);

            myProgressBar = findView(view, R.id.myProgressBar);
            myPenToolbar = findView(view, R.id.myPenToolBar);

            // This fragment is the single click listener for all toolbar and header buttons, and
            // onClick routes by view id.
            myBack.setOnClickListener(this);
            myDone.setOnClickListener(this);
            myDiscard.setOnClickListener(this);
            myCamera.setOnClickListener(this);
            myGallery.setOnClickListener(this);
            myPenWidth.setOnClickListener(this);
            myPenColor.setOnClickListener(this);
            myEraserMode.setOnClickListener(this);
            myUndo.setOnClickListener(this);
            myRedo.setOnClickListener(this);
            myShare.setOnClickListener(this);

            final Resources rsc = getResources();
            // Starts from the popups' default width and colour with drawing mode 0, the non-eraser
            // mode in applyEraserSelected, before any work state is loaded.
            myCanvas.setLineWidth(PenWidthPopupWindow.getDefaultPenWidth(rsc));
            myCanvas.setDrawingColor(PenColorPopupWindow.getDefaultPenColor());
            myCanvas.setDrawingMode(0);

            // A label is replaced only when its extra is an Integer resource id or a CharSequence;
            // otherwise the layout's text stays.
            if (mDoneText != null) {
                if (mDoneText instanceof Integer) {
                    myDone.setText((Integer) mDoneText);
                } else if (mDoneText instanceof CharSequence) {
                    myDone.setText((CharSequence) mDoneText);
                }
            }
            if (mBackText != null) {
                if (mBackText instanceof Integer) {
                    myBack.setText((Integer) mBackText);
                } else if (mBackText instanceof CharSequence) {
                    myBack.setText((CharSequence) mBackText);
                }
            }
            // Restoring runs after the defaults are set, so whatever the work-state file holds is
            // applied last. A Throwable is caught so that an unreadable file cannot crash the
            // screen.
            if (mFromContinued) {
                try {
                    loadCanvasWorkState(new File(mActivity.getCacheDir(), WORK_FILE_NAME));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // The stamp toggle in the layout is hidden on this screen and is given no click
            // listener.
            final android.view.View view1 = view.findViewById(R.id.myEnableStamp);
            view1.setVisibility(View.GONE);

            // A "path" argument, when present, is cropped to the canvas aspect. The call is posted
            // to the canvas so it runs after the view is attached rather than inside
            // onViewCreated, because the aspect is derived from the canvas's width and height.
            myCanvas.post(new Runnable() {
                @Override
                public void run() {
                    String receivePath = getArguments().getString("path");
                    if (receivePath != null) {
                        receiveImageCrop(receivePath);
                    }
                }
            });
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Runs after onViewCreated, so the toolbar icons and the eraser state are rebuilt from
            // whatever the canvas holds now, restored work state included; drawing mode 1 counts
            // as the eraser being selected.
            applyPenWidth(myCanvas.getLineWidth());
            applyPenColor(myCanvas.getDrawingColor());
            applyEraserSelected(myCanvas.getDrawingMode() == 1);
        }

        @Override
        public void onStop() {
            super.onStop();
            try {
                // Saves on every stop, not only on exit, so a later launch with
                // EXTRA_FROM_CONTINUED can resume. The file is overwritten each time and errors
                // are only logged.
                saveCanvasWorkState(new File(mActivity.getCacheDir(), WORK_FILE_NAME));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Removes the fixed-name temporary share PNG. createFile also creates the Pictures
            // subfolder if it is missing, even on this path.
            final File tempFile = createFile(true);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so this retained fragment holds no reference to a finished activity; code
            // that runs after detach must check getActivity first, as several of the share tasks
            // do.
            mActivity = null;
        }

        @Override
        public void onClick(View view) {
            // An if/else chain on view ids, rather than a switch, stays valid when resource ids
            // are not compile-time constants, as in Android library modules. Undo and redo go
            // straight to the canvas, and each other button has its own handler.
            final int viewId = view.getId();
            if (viewId == R.id.myDone) {
                onDoneClicked();
            } else if (viewId == R.id.myBack) {
                //Activity終了
                onBackClicked();
            } else if (viewId == R.id.myDiscard) {
                onDiscardClicked();
            } else if (viewId == R.id.myCamera) {
                onCameraClicked();
            } else if (viewId == R.id.myGallery) {
                onGalleryClicked();
            } else if (viewId == R.id.myPenWidth) {
                onPenWidthClicked();
            } else if (viewId == R.id.myPenColor) {
                onPenColorClicked();
            } else if (viewId == R.id.myEraser) {
                onEraserClicked();
            } else if (viewId == R.id.myUndo) {
                myCanvas.undo();
            } else if (viewId == R.id.myRedo) {
                myCanvas.redo();
            } else if (viewId == R.id.myShare) {
                onShareClicked();
            }
        }

        @Override
        public boolean onBackPressedSuccess() {
            onBackClicked();
            return true;
        }

        @Override
        public void onPositiveButtonClicked(int requestCode) {
            switch (requestCode) {
                case REQUEST_DONE:
                    executeDone();
                    break;
                case REQUEST_BACK:
                    executeBack();
                    break;
                case REQUEST_DISCARD:
                    executeDiscard();
                    break;
                case REQUEST_SAVE:
                    saveCanvas();
                    break;
            }
        }

        @Override
        public void onNegativeButtonClicked(int requestCode) {

        }

        @Override
        public void onNeutralButtonClicked(int requestCode) {

        }

        /**
         * An empty canvas still counts as content when an image background was set. With no
         * content, only a toast is shown, and none at all if the text extra is missing. With
         * content, a confirmation is shown only when a confirm text was supplied; otherwise
         * executeDone runs at once.
         */
        private void onDoneClicked() {
            if (myCanvas.isEmpty() && !mIsSetImageBg) {
                if (mNoContentsText instanceof Integer) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            (Integer) mNoContentsText, Toast.LENGTH_SHORT).show();
                } else if (mNoContentsText instanceof CharSequence) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            (CharSequence) mNoContentsText, Toast.LENGTH_SHORT).show();
                }
            } else {
                if ((mDoneConfirmText instanceof Integer) || (mDoneConfirmText instanceof CharSequence)) {
                    // The dialog is not cancelable, so it closes only through OK, which runs
                    // executeDone, or through Cancel.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog
                            .setTitle( getActivity().getResources().getString(R.string.confirm))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //OKの場合　保存して終了
                                    executeDone();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                    if (mDoneConfirmText instanceof Integer) {
                        alertDialog.setMessage((Integer) mDoneConfirmText);
                    } else if (mDoneConfirmText instanceof CharSequence) {
                        alertDialog.setMessage((CharSequence) mDoneConfirmText);
                    }
                    alertDialog.create().show();
                } else {
                    executeDone();
                }
            }
        }

        /**
         * Follows the same pattern as done: it asks for confirmation only when a back confirm text
         * was supplied, and otherwise leaves at once with RESULT_CANCELED.
         */
        public void onBackClicked() {
            if ((mBackConfirmText instanceof Integer) || (mBackConfirmText instanceof CharSequence)) {
                showAlertDialogBack();
            } else {
                executeBack();
            }
        }

        /**
         * Builds the back confirmation. setMessage with an int resolves the value as a string
         * resource id, so an Integer extra must name a real string resource.
         */
        public void showAlertDialogBack() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog
                    .setTitle(getActivity().getResources().getString(R.string.confirm))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executeBack();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

            if (mBackConfirmText instanceof Integer) {
                alertDialog.setMessage((int) mBackConfirmText);
            } else if (mBackConfirmText instanceof CharSequence) {
                alertDialog.setMessage((CharSequence) mBackConfirmText);
            }
            alertDialog.create().show();
        }

        /**
         * Discarding always asks for confirmation, whatever the text extras are; OK clears both
         * strokes and stamps through executeDiscard.
         */
        private void onDiscardClicked() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog
                    .setTitle(getActivity().getResources().getString(R.string.confirm))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           executeDiscard();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
            alertDialog.setMessage(R.string.painter_discard_confrim);
            alertDialog.create().show();
        }

        /**
         * Delegates to the activity, which owns the camera request and the handling of the crop
         * result.
         */
        private void onCameraClicked() {
            mActivity.beginTakePicture();
        }

        /**
         * The list order fixes the which values that onItemClick switches on. The dialog targets
         * this fragment with REQUEST_GALLERY, so the choice comes back here.
         */
        private void onGalleryClicked() {
            final String title = getString(R.string.painter_gallery_background);
            String[] items = new String[GALLERY_ITEM_COUNT];
            items[GALLERY_ITEM_ID_FILE] = getString(R.string.painter_gallery_fromFile);
            items[GALLERY_ITEM_ID_WHITE] = getString(R.string.painter_gallery_white);
            items[GALLERY_ITEM_ID_BLACK] = getString(R.string.painter_gallery_black);
            items[GALLERY_ITEM_ID_TRANSPARENT] = getString(R.string.painter_gallery_transparent);
            GalleryDialogFragment.show(getFragmentManager(), this, REQUEST_GALLERY, title, items);
        }

        @Override
        public void onItemClick(int requestCode, String item, int which) {
            String code = Locale.getDefault().getCountry();
            switch (requestCode) {
                case REQUEST_GALLERY: {
                    switch (which) {
                        case GALLERY_ITEM_ID_FILE:
                            mActivity.beginPickImage();
                            mBgColor = Color.TRANSPARENT;
                            break;
                        case GALLERY_ITEM_ID_WHITE:
                            myCanvas.setBgColor(Color.WHITE);
                            mBgColor=Color.WHITE;
                            mIsSetImageBg=false;
                            break;
                        case GALLERY_ITEM_ID_BLACK:
                            myCanvas.setBgColor(Color.BLACK);
                            mBgColor=Color.BLACK;
                            mIsSetImageBg=false;
                            break;
                        case GALLERY_ITEM_ID_TRANSPARENT:
                            myCanvas.setBgColor(Color.TRANSPARENT);
                            mBgColor = Color.TRANSPARENT;
                            mIsSetImageBg=false;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case REQUEST_SHARE: {
                    // Saving to the shared Pictures directory is confirmed first; OK calls
                    // saveCanvas, which writes a new timestamped PNG on a worker thread.
                    if (which == SHARE_ITEM_ID_SAVE) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle(getActivity().getResources().getString(R.string.confirm));
                        alertDialog.setMessage(R.string.painter_msg_confirm_save);
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        saveCanvas();
                                    }
                                });
                        alertDialog.setNegativeButton(
                                android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.create().show();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        private void onPenWidthClicked() {
            // The button stays selected while the popup is open; the dismiss listener clears it
            // however the popup closes.
            myPenWidth.setSelected(true);

            if (mPenWidthPopupWindow == null) {
                final PenWidthPopupWindow popupWindow = new PenWidthPopupWindow(mActivity, new PenWidthPopupWindow.Callback() {
                    @Override
                    public void onItemClick(PopupWindow popupWindow) {
                        final PenWidthPopupWindow penPopupWindow = (PenWidthPopupWindow) popupWindow;
                        // The window is dismissed POPUP_DISMISS_DELAY later, while the chosen
                        // width is read and applied straight away below.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                popupWindow.dismiss();
                            }
                        }, POPUP_DISMISS_DELAY);
                        final Resources rsc = getResources();
                        final float newPenWidth = penPopupWindow.getPenWidth(rsc);
                        applyPenWidth(newPenWidth);
                    }
                });
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        myPenWidth.setSelected(false);
                    }
                });
                mPenWidthPopupWindow = popupWindow;
            }

            // The current width is pushed to the popup in a runnable posted to its content view,
            // so it runs after the popup is shown. The canvas works in pixels and the popup in dp:
            // for example, 12 px at density 3.0 gives 4 dp.
            mPenWidthPopupWindow.showAsDropDown(myPenWidth, 0, 0);
            final PenWidthPopupWindow popupWindow = mPenWidthPopupWindow;
            mPenWidthPopupWindow.getContentView().post(new Runnable() {
                @Override
                public void run() {
                    float penWidthInDp =
                            myCanvas.getLineWidth() / getResources().getDisplayMetrics().density;
                    popupWindow.setPenWidthInDp(penWidthInDp);
                }
            });
        }

        private void onPenColorClicked() {
            myPenColor.setSelected(true);

            if (mPenColorPopupWindow == null) {
                final PenColorPopupWindow popupWindow =
                        new PenColorPopupWindow(mActivity, new PenColorPopupWindow.Callback() {
                            @Override
                            public void onItemClick(PopupWindow popupWindow) {
                                final PenColorPopupWindow penPopupWindow =
                                        (PenColorPopupWindow) popupWindow;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        popupWindow.dismiss();
                                    }
                                }, POPUP_DISMISS_DELAY);
                                final int newPenColor = penPopupWindow.getPenColor();
                                applyPenColor(newPenColor);
                                // Choosing a colour also leaves eraser mode, because the drawing
                                // mode is set back to 0.
                                applyEraserSelected(false);
                            }
                        });
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        myPenColor.setSelected(false);
                    }
                });
                mPenColorPopupWindow = popupWindow;
            }

            mPenColorPopupWindow.showAsDropDown(myPenColor, 0, 0);
            final PenColorPopupWindow popupWindow = mPenColorPopupWindow;
            // As with the width, the canvas colour is pushed to the popup after it is shown, so
            // the popup's selection matches the current pen.
            mPenColorPopupWindow.getContentView().post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.setPenColor(myCanvas.getDrawingColor());
                }
            });
        }

        private void onEraserClicked() {
            // The new state is computed now from the button's selected flag and applied on a later
            // pass of the main loop through mHandler.
            final boolean willEraser = !myEraserMode.isSelected();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyEraserSelected(willEraser);
                }
            });
        }

        private void receiveImageCrop(String path) {
            if (path != null) {
                Uri fromFile = Uri.fromFile(new File(path));
                // The crop aspect is 100 by the canvas height scaled to a width of 100, rounded: a
                // 1080 x 1920 canvas gives 1920 * 100 / 1080 = 177.8, plus 0.5, truncated to 178.
                // The output goes to the fixed cache file "cropped", capped at the canvas size,
                // and the result returns to the activity's onActivityResult.
                int height = (int) (myCanvas.getHeight() * 100.0 / myCanvas.getWidth() + 0.5);
                Uri outputFile = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                new Crop(fromFile).output(outputFile).withAspect(100, height).withMaxSize(
                        myCanvas.getWidth(), myCanvas.getHeight()).start(getActivity());
            }
        }

        private void onShareClicked() {
            final String title = getString(R.string.painter_share_title);
            String country = Locale.getDefault().getCountry();
            ShareSelectDialogFragment.ShareListItem[] items;

            if (hasInastagram() && !Locale.CHINA.getCountry().equals(country)) {
                items = new ShareSelectDialogFragment.ShareListItem[SHARE_ITEM_COUNT];
            } else {
                items = new ShareSelectDialogFragment.ShareListItem[SHARE_ITEM_COUNT];
            }
            items[SHARE_ITEM_ID_SAVE] = new ShareSelectDialogFragment.ShareListItem();
            items[SHARE_ITEM_ID_SAVE].itemText = getString(R.string.painter_share_save);
            items[SHARE_ITEM_ID_SAVE].iconResourceId = R.drawable.painter_ic_save;
            if (Locale.CHINA.getCountry().equals(country)) {
                hasWeibo(getActivity());
                hasWeChat(getActivity());
            }
            // This fragment is passed as the dialog's listener, so the choice comes back through
            // onItemClick with REQUEST_SHARE.
            ShareSelectDialogFragment.show(getFragmentManager(), this, REQUEST_SHARE, title, items);
        }

        /**
         * Detects an installed package by asking the PackageManager for its application info: if
         * it is found the result is true; NameNotFoundException gives false and is logged. The
         * return type is a boxed Boolean, which callers unbox in their conditions.
         */
        private Boolean hasInastagram() {
            final String appId = INSTAGRAM_APP;
            final int flag = PackageManager.GET_META_DATA;
            try {
                getActivity().getPackageManager().getApplicationInfo(appId, flag);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Uses the same installed-package check as hasInastagram, for a fixed package name. A null
         * context returns false, which covers calls made with getActivity after the fragment has
         * been detached.
         */
        public static boolean hasWeibo(Context ctx) {
            if (ctx == null) {
                return false;
            }
            final String appId = "com.sina.weibo";
            final int flag = PackageManager.GET_META_DATA;
            try {
                ctx.getPackageManager().getApplicationInfo(appId, flag);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Uses the same installed-package check and the same null handling as hasWeibo, for
         * another fixed package name.
         */
        public static boolean hasWeChat(Context ctx) {
            if (ctx == null) {
                return false;
            }
            final String appId = "com.tencent.mm";
            final int flag = PackageManager.GET_META_DATA;
            try {
                ctx.getPackageManager().getApplicationInfo(appId, flag);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Composes the export image for the canvas's current size: a base chosen by the rule
         * below, then the stroke bitmap from CanvasView.getCapturedBitmap at the origin, then the
         * stamps. Each call allocates a new bitmap that belongs to the caller.
         */
        private Bitmap getCapturedBitmap() {
            final int width = myCanvas.getWidth();
            final int height = myCanvas.getHeight();
            Bitmap baseBitmap;
            Canvas baseCanvas;
            // Rule for the export base. With a background bitmap and a non-transparent background
            // colour, strokes and stamps are painted into a mutable copy of the canvas's background
            // bitmap, as Canvas(Bitmap) requires. In every other case the base is
            // a fresh bitmap of the canvas size, and any background bitmap is not drawn into it.
            if ((myCanvas.getBgBitmap() != null) && (myCanvas.getBgColor() != Color.TRANSPARENT)) {
                baseBitmap = myCanvas.getBgBitmap().copy(Bitmap.Config.ARGB_8888, true);
                baseCanvas = new Canvas(baseBitmap);
            } else {
                baseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                baseCanvas = new Canvas(baseBitmap);
                baseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // With Color.TRANSPARENT this leaves the base fully clear, so a PNG export keeps a
                // transparent background.
                baseCanvas.drawColor(myCanvas.getBgColor());
            }
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            // Strokes are drawn before stamps, so stamps always lie on top of the strokes in the
            // export.
            baseCanvas.drawBitmap(myCanvas.getCapturedBitmap(), 0, 0, paint);
            myCanvas.getStampHelper().drawStampByCanvas(baseCanvas);
            return baseBitmap;
        }

        /**
         * Files go to a fixed subfolder of the shared Pictures directory. A temporary file always
         * has the same name, so each share overwrites it and onDestroy can find it; a saved file
         * is named after the current time in milliseconds, so successive saves get separate files.
         * mkdir creates only that last folder and needs the Pictures directory to exist.
         */
        protected File createFile(boolean isTmpFile) {
            final File parentDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "teamnote");
            if (!parentDir.exists()) {
                parentDir.mkdir();
            }
            final String name =
                    isTmpFile ? "share_image" : String.valueOf(System.currentTimeMillis());
            return new File(parentDir, name + ".png");
        }

        /**
         * Same location and naming as createFile but with a .jpeg extension, matching the JPEG
         * encoding that outputBitmap uses for FileType.INSTAGRAM.
         */
        private File createInstagramFile(boolean isTmpFile) {
            final File parentDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "teamnote");
            if (!parentDir.exists()) {
                parentDir.mkdir();
            }
            final String name =
                    isTmpFile ? "share_image" : String.valueOf(System.currentTimeMillis());
            return new File(parentDir, name + ".jpeg");
        }

        /**
         * Creates the file and its parent folders if needed, and returns false if the file still
         * does not exist; otherwise it encodes the bitmap and returns false only on an
         * IOException. The stream is closed in finally on every path, and on the early return it
         * is still null.
         */
        protected boolean outputBitmap(Bitmap bitmap, File file, FileType fileType) {
            FileOutputStream output = null;
            boolean result = true;
            try {
                final File parentDir = file.getParentFile();
                if (!file.exists()) {
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    file.createNewFile();
                }
                if (!file.exists()) {
                    return false;
                }
                output = new FileOutputStream(file);
                //SNSにInstagramが入っているかで分岐
                if (fileType == FileType.INSTAGRAM) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                    output.flush();
                } else {
                    // PNG is lossless, so the quality value of 100 has no effect for this format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * Fits the export into the INSTAGRAM_WIDTH by INSTAGRAM_HEIGHT square, centres it on
         * white, adds the logo and writes a JPEG off the UI thread, then sends the file with an
         * ACTION_SEND intent limited to that app's package.
         */
        private class InstagramTask extends AsyncTask<File, Void, Boolean> {

            private File file;

            @Override
            protected void onPreExecute() {
                showProgressBar();
            }

            @Override
            protected Boolean doInBackground(File... params) {
                file = params[0];
                Bitmap baseBitmap = getCapturedBitmap();
                // With the 640 x 640 box and a 1080 x 1920 capture, getFitScale gives 640 / 1920 =
                // 0.333, so the scaled image is 360 x 640 and is placed at left (640 - 360) / 2 =
                // 140, top 0.
                float scale = getFitScale(INSTAGRAM_WIDTH, INSTAGRAM_HEIGHT, baseBitmap.getWidth(),
                        baseBitmap.getHeight());
                int scaledWidth = (int) (baseBitmap.getWidth() * scale);
                int scaledHeight = (int) (baseBitmap.getHeight() * scale);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(baseBitmap, scaledWidth, scaledHeight,
                        true);
                float left = (float) ((INSTAGRAM_WIDTH - scaledWidth) / 2.0);
                float top = (float) ((INSTAGRAM_HEIGHT - scaledHeight) / 2.0);

                Bitmap captured = getInstagramBitmap(scaledBitmap, left, top);
                return outputBitmap(captured, file, FileType.INSTAGRAM);
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                // If the fragment was detached while the task ran, nothing is touched, not even
                // the progress bar.
                if (getActivity() == null) {
                    return;
                }
                hideProgressBar();
                if (isSuccess) {
                    // EXTRA_TEXT carries the share placeholder text filled in with the app name
                    // and the two store links; if no activity can take the intent, the error is
                    // only logged.
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setPackage("com.instagram.android");
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(file));
                    String str = getString(R.string.painter_in_share_dialog_placeholder,
                            getString(R.string.painter_com_appName),
                            getString(R.string.painter_url_googlePlayDetails_by_mail),
                            getString(R.string.painter_url_itunesConnectDetails_by_mail));
                    intent.putExtra(Intent.EXTRA_TEXT, str);
                    try {
                        startActivityForResult(intent, REQUEST_SNS);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mActivity.getApplicationContext(),
                            R.string.painter_msg_err_failedToSave, Toast.LENGTH_LONG).show();
                }
            }

        }

        /**
         * Writes the capture with the logo as a PNG (FileType.TWITTER selects PNG), then sends it
         * with ACTION_SEND to a fixed package, but only if that package is still installed when
         * the task finishes.
         */
        private class WeiboTask extends AsyncTask<File, Void, Boolean> {

            private File file;

            @Override
            protected void onPreExecute() {
                showProgressBar();
            }

            @Override
            protected Boolean doInBackground(File... params) {
                file = params[0];
                Bitmap baseBitmap = getCapturedBitmap();
                Bitmap bitmap = getTitleLogoBitmap(baseBitmap);
                // Falls back to the plain capture when the logo version is null.
                return bitmap != null ? outputBitmap(bitmap, file, FileType.TWITTER) :
                        outputBitmap(baseBitmap, file, FileType.TWITTER);
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                hideProgressBar();
                if (isSuccess) {
                    if (!hasWeibo(getActivity())) {
                        return;
                    }
                    try {
                        String str = getActivity().getString(R.string.painter_fb_share_dialog_placeholder,
                                getString(R.string.painter_com_appName),
                                getString(R.string.painter_url_googlePlayDetails_by_mail),
                                getString(R.string.painter_url_itunesConnectDetails_by_mail));

                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setPackage("com.sina.weibo");
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(file));
                        intent.putExtra(Intent.EXTRA_TEXT, str);
                        startActivityForResult(intent, REQUEST_SNS);
                    } catch (ActivityNotFoundException e) {

                    }
                }
            }

        }

        /**
         * Produces the same output as WeiboTask, but the send intent names an explicit activity in
         * the target package instead of only setting the package; an ActivityNotFoundException
         * ends the share without any message.
         */
        private class WeChatTask extends AsyncTask<File, Void, Boolean> {

            private File file;

            @Override
            protected void onPreExecute() {
                showProgressBar();
            }

            @Override
            protected Boolean doInBackground(File... params) {
                file = params[0];
                Bitmap baseBitmap = getCapturedBitmap();
                Bitmap bitmap = getTitleLogoBitmap(baseBitmap);
                return bitmap != null ? outputBitmap(bitmap, file, FileType.TWITTER) :
                        outputBitmap(baseBitmap, file, FileType.TWITTER);
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                hideProgressBar();
                if (isSuccess) {
                    if (!hasWeChat(getActivity())) {
                        return;
                    }
                    try {
                        String str = getActivity().getString(R.string.painter_fb_share_dialog_placeholder,
                                getString(R.string.painter_com_appName),
                                getString(R.string.painter_url_googlePlayDetails_by_mail),
                                getString(R.string.painter_url_itunesConnectDetails_by_mail));

                        final Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_TEXT, str);
                        intent.setAction(Intent.ACTION_SEND);
                        final ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                        intent.setComponent(cn);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(file));
                        startActivityForResult(intent, REQUEST_SNS);
                    } catch (ActivityNotFoundException e) {

                    }
                }
            }

        }

        /**
         * Writes the logo-stamped PNG, then opens the library's FacebookShareActivity, passing
         * every dialog text and the file Uri in one SocialShareEntity under the
         * "BUNDLE_KEY_ENTITY" extra.
         */
        private class FacebookTask extends AsyncTask<File, Void, Boolean> {

            private File file;

            @Override
            protected void onPreExecute() {
                showProgressBar();
            }

            @Override
            protected Boolean doInBackground(File... params) {
                file = params[0];
                Bitmap baseBitmap = getCapturedBitmap();
                Bitmap bitmap = getTitleLogoBitmap(baseBitmap);
                return bitmap != null ? outputBitmap(bitmap, file, FileType.FACEBOOK) :
                        outputBitmap(baseBitmap, file, FileType.FACEBOOK);
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                if (getActivity() == null) {
                    return;
                }
                hideProgressBar();
                if (isSuccess) {
                    final Intent intent =
                            new Intent(getActivity().getApplicationContext(), FacebookShareActivity.class);
                    final SocialShareEntity entity = new SocialShareEntity();
                    entity.title = getString(R.string.painter_fb_share_dialog_title);
                    entity.placeHolder = getString(R.string.painter_fb_share_dialog_placeholder,
                            getString(R.string.painter_com_appName),
                            getString(R.string.painter_url_googlePlayDetails_by_mail),
                            getString(R.string.painter_url_itunesConnectDetails_by_mail));
                    entity.positiveButtonText = getString(R.string.painter_fb_share_dialog_button);
                    entity.uri = Uri.fromFile(file);
                    entity.completeMessage = getString(R.string.painter_fb_share_complete_dialog_message);
                    entity.completeTitle = getString(R.string.painter_fb_share_complete_dialog_title);
                    entity.errorMessage = getString(R.string.painter_fb_share_error_dialog_message);
                    entity.errorTitle = getString(R.string.painter_fb_share_error_dialog_title);
                    intent.putExtra("BUNDLE_KEY_ENTITY", entity);
                    startActivityForResult(intent, REQUEST_SNS);
                } else {
                    Toast.makeText(mActivity.getApplicationContext(),
                            R.string.painter_msg_err_failedToSave, Toast.LENGTH_LONG).show();
                }
            }

        }

        /**
         * Follows the same flow as FacebookTask, using the tw string set and TwitterShareActivity.
         */
        private class TwitterTask extends AsyncTask<File, Void, Boolean> {

            private File file;

            @Override
            protected void onPreExecute() {
                showProgressBar();
            }

            @Override
            protected Boolean doInBackground(File... params) {
                file = params[0];
                Bitmap baseBitmap = getCapturedBitmap();
                Bitmap bitmap = getTitleLogoBitmap(baseBitmap);
                return bitmap != null ? outputBitmap(bitmap, file, FileType.TWITTER) :
                        outputBitmap(baseBitmap, file, FileType.TWITTER);
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                if (getActivity() == null) {
                    return;
                }
                hideProgressBar();
                if (isSuccess) {
                    Intent intent = new Intent(getActivity().getApplicationContext(),
                            TwitterShareActivity.class);
                    final SocialShareEntity entity = new SocialShareEntity();
                    entity.title = getString(R.string.painter_tw_share_dialog_title);
                    entity.placeHolder = getString(R.string.painter_tw_share_dialog_placeholder,
                            getString(R.string.painter_com_appName),
                            getString(R.string.painter_url_googlePlayDetails_by_mail),
                            getString(R.string.painter_url_itunesConnectDetails_by_mail));
                    entity.positiveButtonText = getString(R.string.painter_tw_share_dialog_button);
                    entity.uri = Uri.fromFile(file);
                    entity.completeMessage = getString(R.string.painter_tw_share_complete_dialog_message);
                    entity.completeTitle = getString(R.string.painter_tw_share_complete_dialog_title);
                    entity.errorMessage = getString(R.string.painter_tw_share_error_dialog_message);
                    entity.errorTitle = getString(R.string.painter_tw_share_error_dialog_title);
                    intent.putExtra("BUNDLE_KEY_ENTITY", entity);
                    startActivityForResult(intent, REQUEST_SNS);
                } else {
                    Toast.makeText(mActivity.getApplicationContext(),
                            R.string.painter_msg_err_failedToSave, Toast.LENGTH_LONG).show();
                }
            }

        }

        /**
         * Writes the plain capture as a PNG without the logo and opens ShareContactListActivity
         * with the file Uri as the intent data.
         */
        private class MailTask extends AsyncTask<File, Void, Boolean> {

            private File file;

            @Override
            protected void onPreExecute() {
                showProgressBar();
            }

            @Override
            protected Boolean doInBackground(File... params) {
                file = params[0];
                Bitmap baseBitmap = getCapturedBitmap();
                return outputBitmap(baseBitmap, file, FileType.MAIL);
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                if (getActivity() == null) {
                    return;
                }
                hideProgressBar();
                if (isSuccess) {
                    final Intent intent =
                            new Intent(mActivity.getApplicationContext(), ShareContactListActivity.class);
                    intent.setData(Uri.fromFile(file));
                    startActivityForResult(intent, REQUEST_SNS);
                } else {
                    Toast.makeText(mActivity.getApplicationContext(),
                            R.string.painter_msg_err_failedToSave, Toast.LENGTH_LONG).show();
                }
            }

        }

        /**
         * Writes the plain capture as a PNG to the timestamped file from saveCanvas. On success it
         * asks MediaScannerConnection to index the file so media apps can list it, and it shows a
         * toast for either outcome; the scan callback only logs.
         */
        private class SaveTask extends AsyncTask<File, Void, Boolean> {

            private File file;

            @Override
            protected void onPreExecute() {
                showProgressBar();
            }

            @Override
            protected Boolean doInBackground(File... params) {
                file = params[0];
                Bitmap baseBitmap = getCapturedBitmap();
                return outputBitmap(baseBitmap, file, FileType.SAVE);
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                if (getActivity() == null) {
                    return;
                }
                hideProgressBar();
                if (isSuccess) {
                    Log.d(TAG, "Scan　Start　|　 path:" + file.toString());
                    MediaScannerConnection.scanFile(mActivity.getApplicationContext()  , new String[]{
                            file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d(TAG, "Scan　Completed　|　 path:" + path + ", uri:" + uri.toString());
                        }
                    });
                    Toast.makeText(mActivity.getApplicationContext(),
                            R.string.painter_msg_info_saved, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mActivity.getApplicationContext(),
                            R.string.painter_msg_err_failedToSave, Toast.LENGTH_LONG).show();
                }
            }

        }

        /**
         * Called from the tasks' onPreExecute and onPostExecute, both of which run on the UI
         * thread, so the overlay stays visible for the whole write.
         */
        protected void showProgressBar() {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        protected void hideProgressBar() {
            myProgressBar.setVisibility(View.GONE);
        }

        /**
         * Each save gets a new file name, while every share method below reuses the single
         * temporary name.
         */
        private void saveCanvas() {
            final File file = createFile(false);
            new SaveTask().execute(file);
        }

        private void shareMail() {
            final File file = createFile(true);
            new MailTask().execute(file);
        }

        private void shareTwitter() {
            final File file = createFile(true);
            new TwitterTask().execute(file);
        }

        private void shareFacebook() {
            final File file = createFile(true);
            new FacebookTask().execute(file);
        }

        private void shareWeibo() {
            final File file = createFile(true);
            new WeiboTask().execute(file);
        }

        private void shareWeChat() {
            final File file = createFile(true);
            new WeChatTask().execute(file);
        }

        /**
         * Starts the task only when that app is installed; otherwise the call does nothing.
         */
        private void shareInstagram() {
            if (hasInastagram()) {
                final File file = createInstagramFile(true);
                new InstagramTask().execute(file);
            }
        }

        /**
         * Draws the already scaled image onto a white INSTAGRAM_WIDTH x INSTAGRAM_HEIGHT bitmap at
         * the given offset, so the margins left by fitting are white, then stamps the logo in the
         * square's corner.
         */
        private Bitmap getInstagramBitmap(Bitmap bitmap, float left, float top) {
            Paint paint = new Paint();
            Bitmap baseBitmap = Bitmap.createBitmap(INSTAGRAM_WIDTH, INSTAGRAM_HEIGHT,
                    Bitmap.Config.ARGB_8888);
            Canvas baseCanvas = new Canvas(baseBitmap);
            baseCanvas.drawColor(Color.WHITE);
            baseCanvas.drawBitmap(bitmap, left, top, paint);
            return getTitleLogoBitmap(baseBitmap);
        }

        /**
         * Returns a mutable ARGB_8888 copy with the logo in the bottom-right corner, leaving the
         * input bitmap undrawn. The logo is scaled to a third of the image width with its aspect
         * kept: on a 640 x 640 image, a 300 x 100 logo becomes 213 x 71 and is placed at 427, 569.
         */
        public Bitmap getTitleLogoBitmap(Bitmap bitmap) {
            Bitmap captured = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas baseCanvas = new Canvas(captured);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inDither = true;

            Bitmap teamnoteLogo = BitmapFactory.decodeResource(getResources(),
                    R.drawable.fivetalk_title_logo, options);
            float w = captured.getWidth();
            float h = captured.getHeight();
            float logoW = teamnoteLogo.getWidth();
            float logoH = teamnoteLogo.getHeight();
            int resizedLogoW = (int) (w / 3.0f);
            int resizedLogoH = (int) ((float) resizedLogoW * logoH / logoW);
            int left = captured.getWidth() - resizedLogoW;
            int top = captured.getHeight() - resizedLogoH;
            Matrix m = new Matrix();
            float sx = (float) resizedLogoW / logoW;
            float sy = (float) resizedLogoH / logoH;
            // The matrix scales first and then translates, so the offset is in final image pixels
            // and is not itself scaled.
            m.postScale(sx, sy);
            m.postTranslate(left, top);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            baseCanvas.drawBitmap(teamnoteLogo, m, paint);
            // The decoded logo belongs to this call alone and has already been drawn, so it is
            // recycled at once.
            teamnoteLogo.recycle();
            return captured;
        }

        /**
         * Keeps the toolbar icon and the canvas in step: the icon is a dark grey pen preview at
         * the width truncated to whole pixels, while the canvas gets the exact float.
         */
        void applyPenWidth(float penWidth) {
            final Resources rsc = getResources();
            final PenDrawable drawable =
                    PenDrawable.newInstance(rsc, Color.rgb(34, 34, 34), (int) penWidth, false);
            myPenWidth.setImageDrawable(drawable);
            myCanvas.setLineWidth(penWidth);
        }

        private void applyPenColor(int penColor) {
            // Converts 32 dp to pixels, rounded: density 2.0 gives 64 + 0.5, truncated to 64, and
            // density 1.5 gives 48.
            final int colorChipSize =
                    (int) (32 * getResources().getDisplayMetrics().density + 0.5);
            Resources rsc = getResources();
            final PenDrawable drawable =
                    PenDrawable.newInstance(rsc, penColor, colorChipSize);
            myPenColor.setImageDrawable(drawable);
            myCanvas.setDrawingColor(penColor);
        }

        /**
         * Drawing mode 1 is used exactly when the eraser button is selected, and 0 otherwise; the
         * button and the canvas are always set together.
         */
        private void applyEraserSelected(boolean isSelected) {
            myEraserMode.setSelected(isSelected);
            myCanvas.setDrawingMode(isSelected ? 1 : 0);
        }

        /**
         * True when either the mobile or the Wi-Fi NetworkInfo exists and reports isAvailable; no
         * other network type is checked, and a null NetworkInfo means the device lacks that type.
         */
        private boolean isNetworkAvailable() {
            final ConnectivityManager cm = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            final NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean result = false;
            if (mobileNetwork != null && mobileNetwork.isAvailable()) {
                result = true;
            } else if (wifiNetwork != null && wifiNetwork.isAvailable()) {
                result = true;
            }
            return result;
        }

        /**
         * Stops unless the network check passes: otherwise it shows a toast and the screen stays
         * open. With mSaveUri set, the canvas image is written through the content resolver, and
         * an IOException also keeps the screen open; on success the Uri is returned both as
         * EXTRA_OUTPUT and as the intent data, with RESULT_OK. With no Uri the activity finishes
         * without setting a result, which the platform reports as RESULT_CANCELED.
         */
        private void executeDone() {
            if (!isNetworkAvailable()) {
                Toast.makeText(mActivity.getApplicationContext(),
                        R.string.painter_msg_networkDisconnected, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (mSaveUri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = mActivity.getContentResolver().openOutputStream(mSaveUri);
                    myCanvas.saveImage(outputStream);
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity.getApplicationContext(),
                            R.string.painter_msg_err_failedToSave, Toast.LENGTH_LONG).show();
                    return;
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                final Uri savedUri = mSaveUri;
                Intent intent = new Intent();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, savedUri);
                intent.setData(savedUri);
                mActivity.setResult(RESULT_OK, intent);
            }
            mActivity.finish();
        }

        /**
         * Leaving by back always reports RESULT_CANCELED, with no data.
         */
        private void executeBack() {
            mActivity.setResult(RESULT_CANCELED);
            mActivity.finish();
        }

        /**
         * Stamps are held by the stamp helper and are removed through it, apart from the strokes
         * that clear() removes.
         */
        private void executeDiscard() {
            myCanvas.getStampHelper().removeAllStamp();
            myCanvas.clear();
        }

        /**
         * Does nothing if the view was never created. The stream is closed in finally, and
         * failures to open or write are only logged.
         */
        private void saveCanvasWorkState(File file) {
            if (myCanvas == null) {
                return;
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                myCanvas.saveWorkStateToStream(outputStream);
                outputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * A missing file, as on a first run, leads to nothing being loaded. Read failures are
         * logged, and the stream is closed in finally.
         */
        private void loadCanvasWorkState(File file) {
            if (myCanvas == null) {
                return;
            }
            if (file.exists()) {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    myCanvas.loadWorkStateToStream(inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Called by the activity after a cropped image becomes the canvas background;
         * onDoneClicked then treats the canvas as having content.
         */
        protected void setImageBg(boolean isSetImageBg) {
            this.mIsSetImageBg = isSetImageBg;
        }

        /**
         * An unchecked cast: T is inferred from the assignment target, so a mismatched view type
         * throws ClassCastException at the caller.
         */
        protected <T extends View> T findView(View inflatedLayout, int resourceId) {
            return (T) inflatedLayout.findViewById(resourceId);
        }

        protected Uri getUriForFile(File file) {
            return Uri.fromFile(file);
        }

        /**
         * Scales first so that the image's longer side fills the matching side of the box, then
         * checks the box's shorter side (its height when the box is square) and shrinks to fit it
         * if the first scale overflows. With a 640 x 640 box and a 1920 x 1080 image: 640 / 1920 =
         * 0.333, and 1080 * 0.333 = 360 fits within 640, so the scale stays and the image becomes
         * 640 x 360.
         */
        private float getFitScale(int boxWidth, int boxHeight, int imageWidth, int imageHeight) {
            float fitScale;
            if (boxWidth < boxHeight) {
                fitScale =  ((imageWidth < imageHeight) ? (float) boxHeight / imageHeight :
                        (float) boxWidth / imageWidth);
                if ((fitScale * imageWidth) > boxWidth) {
                    fitScale = (float) boxWidth / imageWidth;
                }
            } else {
                fitScale = ((imageWidth < imageHeight) ? (float) boxHeight / imageHeight :
                        (float) boxWidth / imageWidth);
                if ((fitScale * imageHeight) > boxHeight) {
                    fitScale = (float) boxHeight / imageHeight;
                }
            }
            return fitScale;
        }

    }

    /**
     * Return true when the back key was consumed; false lets onBackPressed fall through to the
     * default behaviour.
     */
    interface OnBackPressedListener {
        boolean onBackPressedSuccess();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.painter_activity_painter);
        // Colouring the status bar needs API 21 and the system-bar-backgrounds flag; older
        // versions keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        initFragment(savedInstanceState);
    }

    protected void initFragment(Bundle savedInstanceState) {
        // This runs only on first creation. After recreation, the fragment manager restores the
        // retained fragment, the orientation extra is not applied again, and mFragment is looked
        // up from the container.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            setRequestedOrientation(intent.getIntExtra(EXTRA_SCREEN_ORIENTATION,
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
            PlaceholderFragment fragment = new PlaceholderFragment();
            fragment.setArguments(intent.getExtras() != null ? intent.getExtras() : new Bundle());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
            mFragment = fragment;
        } else {
            mFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The super call lets the support fragment manager route results of requests that a
        // fragment started to that fragment. Here, camera and picker results each lead to a crop,
        // and the crop result becomes the canvas background.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_TAKE) {
            handleTakePicture(resultCode, intent);
        } else if (requestCode == Crop.REQUEST_PICK) {
            handlePickImage(resultCode, intent);
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // The instanceof test also covers a null mFragment, in which case the default behaviour
        // runs.
        if (mFragment instanceof OnBackPressedListener) {
            OnBackPressedListener listener = (OnBackPressedListener) mFragment;
            if (!listener.onBackPressedSuccess()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Uses the same rule as the fragment's receiveImageCrop: an aspect of 100 by height * 100 /
     * width rounded, capped at the canvas size and written to the cache file "cropped". The canvas
     * is found by id in this activity's layout, so its size is the current on-screen size.
     */
    protected void beginCrop(Uri source) {
        final Uri dest = Uri.fromFile(new File(getCacheDir(), "cropped"));
        CanvasView canvas = (CanvasView) findViewById(R.id.myCanvas);
        int width  = canvas.getWidth();
        int height = canvas.getHeight();

        int aspectRatioY = (int) ((double) height * 100 / (double) width + 0.5);

        Crop crop = new Crop(source).output(dest).withAspect(100,aspectRatioY).withMaxSize(width, height);
        crop.start(this);
    }

    /**
     * Pixel size of the square export built by InstagramTask and getInstagramBitmap.
     */
    private static int INSTAGRAM_WIDTH = 640;
    private static int INSTAGRAM_HEIGHT = 640;
    private static final String INSTAGRAM_APP = "com.instagram.android";
    /**
     * On success, builds a Matrix from the cropped file's EXIF orientation, decodes the file as a
     * mutable bitmap, applies the matrix only when it is not the identity, sets the result as the
     * canvas background and flags the fragment. An unreadable EXIF block, or a missing tag read as
     * 0, matches no case and leaves the image unrotated. A Crop error shows its message, and a
     * cancel does nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            final String path = Crop.getOutput(result).getPath();
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            final Matrix matrix = new Matrix();
            if (exif != null) {
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1, -1);
                        break;
                    // Transpose is a 90 degree rotation followed by a horizontal flip. Transverse is
                    // the same with -90 degrees.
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
                }
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inMutable = true;
            Bitmap decodedBitmap = BitmapFactory.decodeFile(path, options);
            Bitmap rotatedBitmap = decodedBitmap;
            // A new bitmap is made only when a transform is needed, so an upright image keeps the
            // decoded bitmap itself.
            if (!matrix.isIdentity()) {
                rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0,
                        rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
            }
            Log.d(TAG, "take picture");

            CanvasView canvas = (CanvasView) findViewById(R.id.myCanvas);
            canvas.setBgBitmap(rotatedBitmap);

            if (mFragment != null && mFragment instanceof PlaceholderFragment) {
                mFragment.setImageBg(true);
            }

        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The photo is written to the fixed file "picture" in the app's external cache directory, so
     * each capture overwrites the last. If the camera cannot be started, the error is logged and
     * the crop library's pick-error message is shown.
     */
    void beginTakePicture() {
        final File dir = getExternalCacheDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        mTakePictureUri = null;
        if (dir.exists()) {
            mTakePictureUri = getUriForFile(new File(dir, "picture"));

            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakePictureUri);

            try {
                startActivityForResult(intent, REQUEST_TAKE);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A data Uri in the result is preferred, and otherwise the EXTRA_OUTPUT Uri is used; either
     * way the next step is a crop. The stored Uri is cleared in finally, even if beginCrop throws.
     */
    void handleTakePicture(int resultCode, Intent result) {
        if (resultCode != RESULT_OK) {
            mTakePictureUri = null;
            return;
        }

        try {
            Uri sourceUri = result != null ? result.getData() : null;
            if (sourceUri == null) {
                sourceUri = mTakePictureUri;
            }
            if (sourceUri != null) {
                beginCrop(sourceUri);
            }
        } finally {
            mTakePictureUri = null;
        }
    }

    /**
     * The Crop library starts the image picker with its own request code, and the result returns
     * as Crop.REQUEST_PICK in onActivityResult.
     */
    void beginPickImage() {
        Crop.pickImage(this);
    }

    /**
     * A cancelled pick, or a result without a data Uri, ends the flow without any message.
     */
    void handlePickImage(int resultCode, Intent result) {
        if (resultCode != RESULT_OK) {
            return;
        }
        final Uri sourceUri = result != null ? result.getData() : null;
        if (sourceUri != null) {
            beginCrop(sourceUri);
        }
    }

    protected Uri getUriForFile(File file) {
        return Uri.fromFile(file);
    }

    /**
     * A list dialog whose title and items live in its arguments, so they are available again after
     * the fragment is recreated, and which reports the choice together with the target request
     * code.
     */
    public static class GalleryDialogFragment
            extends SimpleDialogFragment {
        public static String TAG = "list";

        private static String ARG_TITLE = "title";
        private static String ARG_ITEMS = "items";

        IGalleryDialogListener mListener;

        public static void show(FragmentManager fm, Fragment f, int requestCode,
                                String title, String[] items) {
            final GalleryDialogFragment fragment = new GalleryDialogFragment();
            final Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putStringArray(ARG_ITEMS, items);
            fragment.setArguments(args);
            fragment.setTargetFragment(f, requestCode);
            fragment.show(fm, TAG);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The target fragment is used when it implements the listener, and otherwise the host
            // activity if that does. With neither, mListener stays null and item clicks do
            // nothing.
            final Fragment target = getTargetFragment();
            if ((target != null) && (target instanceof IGalleryDialogListener)) {
                mListener = (IGalleryDialogListener) target;
            } else if (getActivity() instanceof IGalleryDialogListener) {
                mListener = (IGalleryDialogListener) getActivity();
            }
        }

        @Override
        public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
            builder.setTitle(getTitle());
            BaseAdapter adapter =
                    new ArrayAdapter<>(getActivity(), R.layout.painter_dialog_gallery_listitem,
                            R.id.list_item_text, getItems());
            // Reports the request code, the item text and its position, then dismisses; with no
            // listener, a click leaves the dialog open.
            builder.setItems(adapter, 0, new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                                  long rowId) {
                    if (mListener != null) {
                        final int requestCode = getTargetRequestCode();
                        final String[] items = getItems();
                        final String item = items[position];
                        final int which = position;
                        mListener.onItemClick(requestCode, item, which);
                        GalleryDialogFragment.this.dismiss();
                    }
                }
            });
            // Cancel sits in the positive-button slot and only dismisses the dialog, without
            // calling the listener.
            builder.setPositiveButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    dismiss();
                }
            });
            return builder;
        }

        @Override
        protected CharSequence getTitle() {
            return getArguments().getString(ARG_TITLE);
        }

        private String[] getItems() {
            return getArguments().getStringArray(ARG_ITEMS);
        }
    }

    /**
     * which is the clicked position in the items array, and item is the text at that position.
     */
    interface IGalleryDialogListener {
        void onItemClick(int requestCode, String item, int which);
    }
}
