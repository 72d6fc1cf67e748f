/*
 * Shows one scrap from the fragment arguments, either as a decoded bitmap in a zoomable image view
 * or as a video fetched by a background task, and offers share, crop-and-draw, paint and delete
 * actions from a footer. initPreview runs in onCreateView once the views are bound, so mUri,
 * scrapinfo and drawPainterParams are set before any button can be pressed; mCoopHelper and
 * mMediaManager are created later, in onActivityCreated. Dialog answers come back through
 * onItemClick and onPositiveButtonClicked, keyed by the REQUEST_ constants: choosing the save item
 * opens a confirmation whose OK copies the file and scans it into the media store, and confirming
 * delete blanks the row's extra column and finishes the host with a result. A successful paint
 * result is passed straight back to the caller of the host activity.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.renvetro.ss.draw.DrawActivity;
import com.renvetro.ss.painter.PainterActivity;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.task.VideoTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.ScrapPreviewActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapInfo;
import com.renvetro.ss.teamnote_chatt.util.MediaManager;
import com.renvetro.ss.teamnote_chatt.util.ScrapHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import library.draw.CoopHelper;
import library.multiselector.ui.view.ZoomableImageView;
import library.socialshare.dialog.ShareSelectDialogFragment;

/**
 * <p>スクラップの詳細画面</p>
 * 画像の表示・ペイント処理・動画の再生・共有処理・削除
 */
public class ScrapPreviewFragment extends Fragment implements View.OnClickListener, ShareSelectDialogFragment.Listener, ISimpleDialogListener {

    /**
     * Only one of the image view and the video view is shown at a time, chosen in initPreview from
     * the scrap's media type.
     */
    ZoomableImageView zoomableImageView;
    VideoView videoView;
    /**
     * Footer buttons; myPainter and myDraw are made invisible when the scrap is a video.
     */
    ImageButton myShare, myPainter, myDraw, myTrashBox;
    private ViewGroup myScrapbookFooter;
    /**
     * Holds the file whose bitmap setBitmapFile last opened.
     */
    private File mFile = null;

    /**
     * Starts as the "path" argument and, for video, is replaced by the local file URI once
     * VideoTask finishes; the draw, paint and save actions all use whatever it holds at click
     * time.
     */
    Uri mUri;
    /**
     * Null when the arguments carry no ScrapInfo, in which case initPreview loads nothing and the
     * share and trash buttons return early.
     */
    ScrapInfo scrapinfo;
    App mApp;
    /**
     * Set only when the host is a ScrapPreviewActivity; the dialogs, toasts and finish calls below
     * rely on that host.
     */
    Activity mActivity;
    /**
     * Extra bundle from the "Draw_Painter" argument, copied into the intents that open the draw
     * and painter screens.
     */
    Bundle drawPainterParams;

    /**
     * Created in onActivityCreated; it runs the crop flow and receives every activity result
     * before this fragment inspects it.
     */
    private CoopHelper mCoopHelper;
    private MediaManager mMediaManager;

    /**
     * Request codes route answers: REQUEST_SHARE for the share chooser, REQUEST_DELETE and
     * REQUEST_SAVE for the confirmation dialogs, and REQUEST_PAINTER for the painter activity
     * result.
     */
    private static final int REQUEST_SHARE = 140;
    private static final int REQUEST_DELETE = 155;
    private static final int REQUEST_SAVE = 156;
    private static final int REQUEST_PAINTER = 157;
    private static final int REQUEST_SEND = 158;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mApp = (App) getActivity().getApplication();
        if (activity instanceof ScrapPreviewActivity) {
            mActivity = activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views must be bound before initPreview, which toggles their visibility and may start
        // loading media.
        View view = inflater.inflate(R.layout.fragment_scrapbook_preview, container, false);
        bindView(view);
        initPreview();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** 結果はまずCoopHelperに渡す */
        mCoopHelper.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled paint, leaves the preview open.
        if (requestCode == REQUEST_PAINTER && resultCode == Activity.RESULT_OK) {
            /** ペイント完了時は結果を呼び出し元に返して終了する */
            mActivity.setResult(Activity.RESULT_OK, data);
            mActivity.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Anonymous subclass that supplies the crop settings and what to do with the cropped
        // image; because it is created here, onActivityResult and the draw button depend on
        // onActivityCreated having already run.
        mCoopHelper = new CoopHelper(getActivity()) {

            @Override
            public void onBeginCrop(Crop crop) {
                /** 480x600の比率でクロップする */
                final float WIDTH = 480;
                final float HEIGHT = 600;
                // With 480 and 600 this gives (int)(125.0 + 0.5) = 125, so the aspect is 100:125
                // and the output is capped at 480x600 pixels; the + 0.5 rounds to the nearest
                // whole number.
                int height = (int) (100.0 * HEIGHT / WIDTH + 0.5);
                crop.withAspect(100, height).withMaxSize((int) WIDTH, (int) HEIGHT);
            }

            @Override
            public void onEndCrop(Bitmap bitmap, String path) {
                /** クロップ後、DrawActivityへ遷移する */
                Intent intent = new Intent(mActivity, DrawActivity.class);
                // The draw screen is started without a request code, so its outcome never reaches
                // onActivityResult here, unlike the painter.
                intent.putExtra("path", path);
                intent.putExtras(drawPainterParams);
                startActivity(intent);
            }

            @Override
            public void onErrorCrop(Throwable e) {
                // A null error shows no toast.
                if (e != null) {
                    Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        mMediaManager = new MediaManager(getActivity());
    }

    private void bindView(View view) {
        // Both preview views are looked up here and shown or hidden later by initPreview.
        zoomableImageView = (ZoomableImageView) view.findViewById(R.id.myImagePreview);
        videoView = (VideoView) view.findViewById(R.id.myVideoPreview);

        myScrapbookFooter = (ViewGroup) view.findViewById(R.id.myScrapbookFooter);
        myShare = (ImageButton) myScrapbookFooter.findViewById(R.id.myShare);
        myPainter = (ImageButton) myScrapbookFooter.findViewById(R.id.myPainter);
        myDraw = (ImageButton) myScrapbookFooter.findViewById(R.id.myDraw);
        myTrashBox = (ImageButton) myScrapbookFooter.findViewById(R.id.myTrashBox);

        // The paint and draw buttons start visible; initPreview hides them again for video.
        myPainter.setVisibility(View.VISIBLE);
        myDraw.setVisibility(View.VISIBLE);

        myShare.setOnClickListener(this);
        myDraw.setOnClickListener(this);
        myPainter.setOnClickListener(this);
        myTrashBox.setOnClickListener(this);

        // The controller gives the video view play, pause and seek controls.
        MediaController mc = new MediaController(getActivity());
        videoView.setMediaController(mc);
    }

    private void initPreview() {
        /** スクラップブックからのBundleをもとに画像を表示制御 */
        Bundle bundle = getArguments();
        // Arguments are required here; initPreview reads them without a null check.
        drawPainterParams = bundle.getBundle("Draw_Painter");

        mUri = bundle.getParcelable("path");
        scrapinfo = (ScrapInfo) bundle.getSerializable("ScrapInfo");

        // Without ScrapInfo both views keep their layout visibility and no media is loaded.
        if (scrapinfo == null)
            return;

        String media_type = scrapinfo.getType();

        // Only these three image types and mp4 are handled; any other type loads nothing and
        // leaves the views as laid out.
        if (media_type.equals("image/jpeg") || media_type.equals("image/png") || media_type.equals("image/gif")) {
            zoomableImageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);

            myPainter.setVisibility(View.VISIBLE);
            myDraw.setVisibility(View.VISIBLE);

            // Images are decoded directly from the file path of mUri.
            setBitmapFile(mUri);

        } else if (media_type.equals("video/mp4")) {

            zoomableImageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);

            /** 動画の場合はペイントできないので、ボタンを隠す */
            myPainter.setVisibility(View.INVISIBLE);
            myDraw.setVisibility(View.INVISIBLE);

            // Video is not played from mUri directly; VideoTask fetches a file for the ScrapInfo,
            // and onPostExecute then sets the video URI.
            startVideo(scrapinfo);
        }
    }

    /**
     * Decodes the whole file at the uri's path into a bitmap and shows it; a null uri, a missing
     * file or undecodable data leaves the image view unchanged.
     */
    public void setBitmapFile(Uri uri){

        if(uri == null)
            return;

        FileInputStream fis = null;
        try {
            // Only the path part of the URI is used, so the uri must point at a local file.
            mFile = new File(uri.getPath());
            fis = new FileInputStream(mFile);

            // バイナリをビットマップに変換する
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // decodeStream returns null when the bytes are not a supported image, so the view is
            // updated only on success.
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);

            // 表示
            if (bitmap != null) {
                zoomableImageView.setImageBitmap(bitmap);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Once opened, the stream is closed on every path, including after a failed decode.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs VideoTask for info, showing a non-cancelable progress dialog while it works and an
     * error dialog if it cannot start or returns no file.
     */
    private void startVideo(final ScrapInfo info) {

        final VideoTask videoTask = new VideoTask(mActivity, mApp) {
            @Override
            protected void onPreExecute() {
                // prepareForLoading decides whether the task can proceed; when it returns false,
                // the error dialog is shown instead of the progress dialog.
                if (prepareForLoading()) {
                    mProgressDialog = new ProgressDialog(ScrapPreviewFragment.this.mActivity);
                    mProgressDialog.setMessage(ScrapPreviewFragment.this.getString(R.string.video_nowLoading));
                    // Back presses and outside touches cannot dismiss the dialog, so the cancel
                    // listener below fires only when cancel is called from code.
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Finishing is posted to the UI thread, so it runs there whichever
                            // thread triggered the cancel.
                            ScrapPreviewFragment.this.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ScrapPreviewFragment.this.mActivity.finish();
                                }
                            });
                        }
                    });
                    mProgressDialog.show();
                } else {
                    videoErrorDialog();
                }
            }
            @Override
            protected void onPostExecute(File file) {

                /** 動画読み込みのプログレスダイアログを終了 */
                mProgressDialog.dismiss();

                // A null file means the fetch failed; the user then sees the error dialog, whose
                // OK button closes the activity.
                if (file != null) {
                    ScrapPreviewFragment.this.videoView.setVideoURI(Uri.fromFile(file));
                    // mUri now points at the local file, so draw, paint and save use the fetched
                    // copy.
                    ScrapPreviewFragment.this.mUri = Uri.fromFile(file);
                } else {
                    videoErrorDialog();
                }
            }
        };

        /** 非同期で動画データを取得 */
        videoTask.execute(info);
    }

    /**
     * Uses the platform's video error title and text; pressing OK finishes the host activity and
     * so closes the preview.
     */
    private void videoErrorDialog(){
        final AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
                .setTitle(getString(android.R.string.VideoView_error_title))
                .setMessage(getString(android.R.string.VideoView_error_text_unknown))
                .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                });

        dialog.create().show();
    }

    @Override
    public void onClick(View v) {
        // Share, draw and paint first pass through controlButton, which disables the pressed
        // button for two seconds so a double tap cannot start the action twice.
        switch (v.getId()) {
            case R.id.myShare: {
                /** 共有ボタン押下時は共有先の選択画面を表示する */
                controlButton(v);
                onShareClicked();
                break;
            }
            case R.id.myDraw: {
                /** クロップ後にDrawActivityへ遷移する */
                controlButton(v);
                // Cropping starts from mUri; the crop result reaches mCoopHelper because
                // onActivityResult forwards every result to it.
                mCoopHelper.beginCrop(mUri);
                break;
            }
            case R.id.myPainter: {
                /** PainterActivityでペイントする */
                controlButton(v);
                Intent intent = new Intent(mActivity, PainterActivity.class);
                // The same URI is also passed as EXTRA_OUTPUT, the standard extra that names where
                // output should be written.
                intent.putExtra("path", mUri.getPath());
                intent.putExtras(drawPainterParams);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                // Started for a result so that onActivityResult can hand a finished paint back to
                // the caller.
                startActivityForResult(intent, REQUEST_PAINTER);
                break;
            }
            case R.id.myTrashBox: {

                /** ごみ箱ボタン押下時に、削除確認画面を表示する */
                /** 削除対象インスタンスが存在しない場合は処理を飛ばす */
                if (scrapinfo == null) {
                    return;
                }
                // The OK answer comes back through onPositiveButtonClicked with REQUEST_DELETE;
                // cancel leads to the empty negative handler.
                SimpleDialogFragment.createBuilder(mActivity, getFragmentManager())
                    .setTargetFragment(this, REQUEST_DELETE)
                    .setMessage(getString(R.string.msg_confrim_image_delete))
                    .setPositiveButtonText(android.R.string.ok)
                    .setNegativeButtonText(android.R.string.cancel)
                    .show();

                break;
            }
        }
    }

    /**
     * Blocks further clicks on an ImageButton for 2000 ms, then re-enables it through a Handler on
     * the current thread's looper, which is the UI thread when called from onClick; other view
     * types are ignored.
     */
    private void controlButton(View view) {

        final View v = view;

        if (v == null) {
            return;
        }

        if (v instanceof ImageButton) {
            final ImageButton button = (ImageButton) v;
            final Handler handler = new Handler();

            button.setClickable(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setClickable(true);
                }
            }, 2000L);
        }
    }

    private void onShareClicked() {

        if (scrapinfo == null) {
            return;
        }

        ArrayList<ShareSelectDialogFragment.ShareListItem> listItems = new ArrayList<>();
        // Only the country code of the default locale is compared, so the language setting plays
        // no part.
        String contryText = Locale.getDefault().getCountry();

        /** 保存項目を追加する */
        listItems.add(ScrapHelper.itemSave(getActivity()));

        if (Locale.CHINA.getCountry().equals(contryText)) {

            /** 中国の場合はWeChat・Weiboを共有先に追加する */
            if (ScrapHelper.hasWeChat(getActivity())) {
                listItems.add(ScrapHelper.itemWeChat(getActivity()));
            }

            /** WeChatと同じ基準でWeiboの場合も判断, 対象SNSアプリが本体にインストールされている場合のみ共有するようにする */
            /** 動画の場合はWeiboは共有項目を表示しない */
            if (ScrapHelper.hasWeibo(getActivity()) && !scrapinfo.getType().equals("video/mp4")) {
                listItems.add(ScrapHelper.itemWeibo(getActivity()));
            }
        } else {
            scrapinfo.getType();
        }

        // The list is converted to an array because the dialog takes its items as an array.
        ShareSelectDialogFragment.ShareListItem[] itemArray = listItems.toArray(new ShareSelectDialogFragment.ShareListItem[listItems.size()]);
        // The choice comes back to onItemClick with REQUEST_SHARE.
        ShareSelectDialogFragment.show(getFragmentManager(), this, REQUEST_SHARE, null, itemArray);
    }


    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Handles OK from the confirmation dialogs: REQUEST_DELETE removes the scrap and closes
        // the screen, and REQUEST_SAVE copies the file through the storage-access callback.
        switch (requestCode) {
            case REQUEST_DELETE:
                /** 削除ボタンが押下されたので、リストから該当アイテムを削除する
                 * 該当テーブルのカラム'extra'のJSONの中身の'thumb'タグを削除することで、リスト画面からも削除される */
                final String rawBody = scrapinfo.getToRawBody();
                boolean res = deleteBodyDataBase(rawBody);

                // On success the deleted ScrapInfo is returned to the caller; on failure the
                // activity still closes, but with RESULT_CANCELED.
                if (res) {
                    Intent data = new Intent();
                    data.putExtra("ScrapInfo", scrapinfo);
                    getActivity().setResult(getActivity().RESULT_OK, data);
                    getActivity().finish();
                } else {
                    getActivity().setResult(getActivity().RESULT_CANCELED);
                    getActivity().finish();
                }

                break;

            case REQUEST_SAVE:
                /** プレビュー中のファイルを端末に保存する */
                mMediaManager.requestStorageAccess(new Runnable() {
                    @Override
                    public void run() {
                        saveTask(mUri);
                    }
                });
                break;
        }
    }

    @Override
    public void onItemClick(int requestCode, String label, int which) {

        // Returns only when both are null; having either one set is enough to continue.
        if (mUri == null && scrapinfo == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_SHARE: {
                /** 保存が選択された場合は確認ダイアログを表示する */
                if (getString(R.string.com_save).equals(label)) {
                    SimpleDialogFragment.createBuilder(mActivity, getFragmentManager())
                            .setTargetFragment(this, REQUEST_SAVE)
                            .setMessage(getString(R.string.draw_msg_confirm_save))
                            .setPositiveButtonText(android.R.string.ok)
                            .setNegativeButtonText(android.R.string.cancel)
                            .show();
                }
                break;
            }
        }
    }

    /**
     * テーブルexchangeでカラム"body"が一致する行のカラム'extra'のJSONの'thumb'タグの中身を空とすることでリストから該当アイテムを消す
     * @param extraTag 対象の"body"の値
     * @return 更新に成功した場合true
     */
    private boolean deleteBodyDataBase(String extraTag) {

        // Every row whose body equals extraTag is updated, so duplicates are all blanked; execSQL
        // reports no row count, so a body that matches no row still returns true.
        if (extraTag == null) {
            return false;
        }

        SQLiteOpenHelper helper = DbHelper.getInstance(getActivity().getApplicationContext());
        SQLiteDatabase db = helper.getWritableDatabase();

        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE exchange SET ");
        builder.append("extra = '{\"thumb\":\"\"}' ");
        builder.append("WHERE body = ?");
        String sql = builder.toString();

        try {
            // The body value is bound as a parameter instead of being spliced into the SQL text.
            db.execSQL(sql, new Object[]{extraTag});

        } catch (SQLiteException e) {
            e.printStackTrace();

            return false;

        } finally {
            // The database and the helper are closed on every path after use, including after an
            // SQLiteException.
            if (helper != null && db != null) {
                db.close();
                helper.close();
            }
        }
        return true;
    }

    /**
     * 保存確認後に呼び出される
     * プレビュー中のファイルをコピーしてメディアスキャンを行う*/
    private void saveTask(Uri uri) {

        // Both values are needed: the source path from the uri, and the scrap type, which is
        // passed to ScrapHelper.createFile to make the destination file.
        if(uri == null || scrapinfo == null) {
            showFailedToast();
            return;
        }

        File dstFile;
        File srcFile = null;

        srcFile = new File(uri.getPath());
        dstFile = ScrapHelper.createFile(mApp, scrapinfo.getType());
        // A failed copy shows the failure toast and skips the media scan.
        final boolean copyResult = ScrapHelper.copy(srcFile, dstFile);

        if(copyResult){
            /** スキャンを実施する */
            MediaScannerConnection.scanFile(mActivity.getApplicationContext(), new String[]{dstFile.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        // The scan callback may arrive off the main thread, so the toast is posted
                        // to the main looper.
                        public void onScanCompleted(String path, Uri uri) {
                            /** スキャン完了時に保存成功のtoastを表示 */
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity.getApplicationContext(), R.string.painter_msg_info_saved, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
        }else{
            showFailedToast();
        }
    }

    /**
     * Shared failure message, used both for a missing URI or ScrapInfo and for a failed copy.
     */
    private void showFailedToast() {
        /** 保存失敗のtoastを表示する */
        Toast.makeText(mActivity.getApplicationContext(), R.string.painter_msg_err_failedToSave, Toast.LENGTH_LONG).show();
    }

    /**
     * Cancel and neutral answers need no action here for either confirmation dialog.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes playback on return to the screen, but only while the video view is the visible
        // one and is not already playing.
        if(videoView != null){
            if(videoView.getVisibility() == View.VISIBLE){
                if(!videoView.isPlaying()){
                    videoView.start();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(videoView != null){
            // Only the visible video view is paused; the image preview needs nothing here.
            if(videoView.getVisibility() == View.VISIBLE){
                videoView.pause();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The views are dropped here; onResume and onPause check videoView for null, so they do
        // nothing after this.
        zoomableImageView = null;
        videoView = null;
    }
}
