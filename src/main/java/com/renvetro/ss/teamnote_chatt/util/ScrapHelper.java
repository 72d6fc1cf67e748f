/*
 * Builds share-menu entries and sends scrap images and videos to the in-app Twitter, Facebook and
 * contact-list screens or to installed external apps. Menu entries only pair a label string with
 * an icon resource for the selection dialog. The Twitter, Facebook and Weibo list paths, and the
 * Instagram path, first stamp a logo onto still images in place through addLogoImage. The list
 * paths then turn the files into file URIs with getUriList and put them in an intent. Launchers
 * for external apps first check that the package is installed and return quietly when it is not.
 * They also return quietly when no activity handles the intent.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import library.socialshare.activity.FacebookShareActivity;
import library.socialshare.activity.ShareContactListActivity;
import library.socialshare.activity.TwitterShareActivity;
import library.socialshare.dialog.ShareSelectDialogFragment;
import library.socialshare.entity.SocialShareEntity;

public class ScrapHelper {

    /**
     * These MIME strings are compared with equals to choose file extensions, compress formats and
     * intent types. Anything other than MP4 is handled as an image.
     */
    public static final String MIME_TYPE_PNG = "image/png";
    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_GIF = "image/gif";
    public static final String MIME_TYPE_MP4 = "video/mp4";

    /**
     * Each package name is used both to test installation through the package manager and to
     * target the share intent.
     */
    private static final String INSTAGRAM_APP = "com.instagram.android";
    private static final String WECHAT_APP = "com.tencent.mm";
    private static final String WEIBO_APP = "com.sina.weibo";

    /**
     * Share select
     */
    // Instagram
    public static ShareSelectDialogFragment.ShareListItem itemInstagram(Context ctx) {
        // Each item factory returns a new entry that holds only a localized label and an icon
        // resource. Order and click handling belong to the dialog.
        ShareSelectDialogFragment.ShareListItem item1 = new ShareSelectDialogFragment.ShareListItem();
        item1.itemText = ctx.getString(R.string.draw_share_instagram);
        item1.iconResourceId = R.drawable.draw_ic_instagram;
        return item1;
    }

    // WeChat
    public static ShareSelectDialogFragment.ShareListItem itemWeChat(Context ctx) {
        ShareSelectDialogFragment.ShareListItem item2 = new ShareSelectDialogFragment.ShareListItem();
        item2.itemText = ctx.getString(R.string.draw_share_wechat);
        item2.iconResourceId = R.drawable.socialshare_ic_wechat;
        return item2;
    }

    // Weibo
    public static ShareSelectDialogFragment.ShareListItem itemWeibo(Context ctx) {
        ShareSelectDialogFragment.ShareListItem item3 = new ShareSelectDialogFragment.ShareListItem();
        item3.itemText = ctx.getString(R.string.draw_share_weibo);
        item3.iconResourceId = R.drawable.socialshare_ic_weibo;
        return item3;
    }

    // Twitter
    public static ShareSelectDialogFragment.ShareListItem itemTwitter(Context ctx) {
        ShareSelectDialogFragment.ShareListItem item4 = new ShareSelectDialogFragment.ShareListItem();
        item4.itemText = ctx.getString(R.string.draw_share_twitter);
        item4.iconResourceId = R.drawable.socialshare_ic_twitter;
        return item4;
    }

    public static ShareSelectDialogFragment.ShareListItem itemFacebook(Context ctx) {
        ShareSelectDialogFragment.ShareListItem item5 = new ShareSelectDialogFragment.ShareListItem();
        item5.itemText = ctx.getString(R.string.draw_share_facebook);
        item5.iconResourceId = R.drawable.socialshare_ic_facebook;
        return item5;
    }

    // Email
    public static ShareSelectDialogFragment.ShareListItem itemEmail(Context ctx) {
        ShareSelectDialogFragment.ShareListItem item6 = new ShareSelectDialogFragment.ShareListItem();
        item6.itemText = ctx.getString(R.string.draw_share_mail);
        item6.iconResourceId = R.drawable.socialshare_ic_mail;
        return item6;
    }

    // Save
    public static ShareSelectDialogFragment.ShareListItem itemSave(Context ctx) {
        ShareSelectDialogFragment.ShareListItem item7 = new ShareSelectDialogFragment.ShareListItem();
        item7.itemText = ctx.getString(R.string.com_save);
        item7.iconResourceId = R.drawable.socialshare_ic_save;
        return item7;
    }

    // Send
    public static ShareSelectDialogFragment.ShareListItem itemSend(Context ctx) {
        ShareSelectDialogFragment.ShareListItem item8 = new ShareSelectDialogFragment.ShareListItem();
        item8.itemText = ctx.getString(R.string.send_friend);
        item8.iconResourceId = R.drawable.socialshare_ic_send;
        return item8;
    }

    /**
     * Share
     */
    public static void showTwitterDialog(ArrayList<ScrapFileInfo> scrapList, Context ctx) {
        // scrapList must be non-null, because addLogoImages iterates it before the null handling
        // in getUriList is reached. Still images are rewritten on disk with the logo before their
        // URIs are taken, so the shared files are already modified.
        addLogoImages(scrapList, ctx);
        ArrayList<Uri> uriList = getUriList(scrapList);

        SocialShareEntity entity = getTwitterSocialEntity(ctx);
        entity.uriList = uriList;

        Intent intent = new Intent(ctx, TwitterShareActivity.class);
        intent.putExtra("BUNDLE_KEY_ENTITY", entity);
        ctx.startActivity(intent);
    }

    /**
     * Shares a single URI as it is, with no logo stamping, and sets uri instead of uriList.
     */
    public static void showTwitterDialog(Uri uri, Context ctx) {
        Intent intent = new Intent(ctx, TwitterShareActivity.class);
        SocialShareEntity entity = getTwitterSocialEntity(ctx);
        entity.uri = uri;
        intent.putExtra("BUNDLE_KEY_ENTITY", entity);
        ctx.startActivity(intent);
    }

    /**
     * Fills every text the share screen is given: the title, a placeholder formatted with the app
     * name, the button label, and the completion and error texts. A new entity is made on each
     * call, so callers can set uri or uriList without affecting other shares.
     */
    public static SocialShareEntity getTwitterSocialEntity(Context ctx) {
        SocialShareEntity entity = new SocialShareEntity();
        entity.title = ctx.getString(R.string.draw_tw_share_dialog_title);
        entity.placeHolder = ctx.getString(R.string.msg_info_share_dialog, ctx.getString(R.string.draw_com_appName));
        entity.positiveButtonText = ctx.getString(R.string.draw_tw_share_dialog_button);
        entity.completeTitle = ctx.getString(R.string.draw_tw_share_complete_dialog_title);
        entity.completeMessage = ctx.getString(R.string.draw_tw_share_complete_dialog_message);
        entity.errorTitle = ctx.getString(R.string.draw_tw_share_error_dialog_title);
        entity.errorMessage = ctx.getString(R.string.draw_tw_share_error_dialog_message);
        return entity;
    }

    /**
     * Same flow as the Twitter list variant but sent to FacebookShareActivity, with the same
     * non-null precondition on scrapList and the same in-place stamping.
     */
    public static void showFacebookDialog(ArrayList<ScrapFileInfo> scrapList, Context ctx) {
        addLogoImages(scrapList, ctx);
        ArrayList<Uri> uriList = getUriList(scrapList);

        Intent intent = new Intent(ctx, FacebookShareActivity.class);
        SocialShareEntity entity = getFacebookSocialEntity(ctx);
        entity.uriList = uriList;
        intent.putExtra("BUNDLE_KEY_ENTITY", entity);
        ctx.startActivity(intent);
    }

    public static void showFacebookDialog(Uri uri, Context ctx) {
        Intent intent = new Intent(ctx, FacebookShareActivity.class);
        SocialShareEntity entity = getFacebookSocialEntity(ctx);
        entity.uri = uri;
        intent.putExtra("BUNDLE_KEY_ENTITY", entity);
        ctx.startActivity(intent);
    }

    /**
     * Puts the URI in videoUri instead of uri and does no stamping.
     */
    public static void showVideoFacebookDialog(Uri uri, Context ctx) {
        Intent intent = new Intent(ctx, FacebookShareActivity.class);
        SocialShareEntity entity = getFacebookSocialEntity(ctx);
        entity.videoUri = uri;
        intent.putExtra("BUNDLE_KEY_ENTITY", entity);
        ctx.startActivity(intent);
    }

    public static SocialShareEntity getFacebookSocialEntity(Context ctx) {
        SocialShareEntity entity = new SocialShareEntity();
        entity.title = ctx.getString(R.string.draw_fb_share_dialog_title);
        entity.placeHolder = ctx.getString(R.string.msg_info_share_dialog, ctx.getString(R.string.draw_com_appName));
        entity.positiveButtonText = ctx.getString(R.string.draw_fb_share_dialog_button);
        entity.completeTitle = ctx.getString(R.string.draw_fb_share_complete_dialog_title);
        entity.completeMessage = ctx.getString(R.string.draw_fb_share_complete_dialog_message);
        entity.errorTitle = ctx.getString(R.string.draw_fb_share_error_dialog_title);
        entity.errorMessage = ctx.getString(R.string.draw_fb_share_error_dialog_message);
        return entity;
    }

    /**
     * Sends plain file URIs with no stamping. A null list gives an empty URI list instead of an
     * error.
     */
    public static void showEmailShare(ArrayList<ScrapFileInfo> scrapList, Context ctx) {
        ArrayList<Uri> uriList = getUriList(scrapList);
        Intent intent = new Intent(ctx, ShareContactListActivity.class);
        intent.putParcelableArrayListExtra("URI_LIST", uriList);
        ctx.startActivity(intent);
    }

    /**
     * Wraps the single URI in a one-element list, so the contact screen gets the same extra type
     * as the list variant.
     */
    public static void showEmailShare(Uri uri, Context ctx) {
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        uriList.add(uri);
        Intent intent = new Intent(ctx, ShareContactListActivity.class);
        intent.putParcelableArrayListExtra("URI_LIST", uriList);
        ctx.startActivity(intent);
    }

    /**
     * Entries whose file is null are skipped, so the result can be shorter than the input; for
     * example, three entries with one null file give two URIs. A null list gives an empty list,
     * never null.
     */
    public static ArrayList<Uri> getUriList(ArrayList<ScrapFileInfo> scrapList) {
        ArrayList<Uri> uriList = null;
        if (scrapList != null) {
            uriList = new ArrayList<>();
            for (ScrapFileInfo fileInfo : scrapList) {
                File file = fileInfo.getFile();
                if (file != null) {
                    uriList.add(Uri.fromFile(file));
                }
            }
        } else {
            uriList = new ArrayList<>();
        }
        return uriList;
    }

    /**
     * Instagram
     */

    public static boolean hasInastagram(Context ctx) {
        // The package is treated as installed exactly when its application info can be looked up.
        // A NameNotFoundException, or a null context, counts as not installed.
        if (ctx == null) {
            return false;
        }
        try {
            ctx.getPackageManager().getApplicationInfo(INSTAGRAM_APP, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns without sharing when file is null or the app is absent. For images, the file is
     * first overwritten with the logo stamped on it; that boolean result is not checked, so
     * sharing goes ahead either way. The intent is sent only if the file exists, and a missing
     * handler activity is logged, not thrown.
     */
    public static void startInstagram(File file, String mime, Context ctx) {
        if (file == null) {
            return;
        }

        if (!hasInastagram(ctx)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(INSTAGRAM_APP);

        // mime must be non-null. MP4 maps to a generic video type and every other value to a
        // generic image type.
        if (mime.equals(MIME_TYPE_MP4)) {
            intent.setType("video/*");
        } else {
            intent.setType("image/*");
            addLogoImage(file, mime, ctx);
        }

        if (file.exists()) {
            String text = ctx.getString(R.string.msg_info_share_dialog, ctx.getString
                    (R.string.draw_com_appName));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * WeChat
     */

    public static boolean hasWeChat(Context ctx) {
        // ctx must be non-null here, because this check has no null guard.
        try {
            ctx.getPackageManager().getApplicationInfo(WECHAT_APP, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Targets an explicit share activity component inside the app and sends the URI as it is, with
     * no stamping. NEW_TASK lets the launch work from a non-activity context. An
     * ActivityNotFoundException is swallowed with no log.
     */
    public static void startWeChat(Uri uri, String mime, Context ctx) {
        if (!hasWeChat(ctx)) {
            return;
        }

        try {
            String text = ctx.getString(R.string.msg_info_share_dialog, ctx.getString
                    (R.string.draw_com_appName));
            Intent shareIntent = new Intent();
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools" +
                    ".ShareImgUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND);
            if (mime.equals(MIME_TYPE_MP4)) {
                shareIntent.setType("video/*");
            } else {
                shareIntent.setType("image/*");
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            ctx.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Works like the single-URI version but uses ACTION_SEND_MULTIPLE and a URI list. One mime
     * sets the type for the whole batch, so mixing videos and images sends a single generic type.
     */
    public static void startWeChat(ArrayList<Uri> uriList, String mime, Context ctx) {
        if (!hasWeChat(ctx)) {
            return;
        }

        try {
            String text = ctx.getString(R.string.msg_info_share_dialog, ctx.getString
                    (R.string.draw_com_appName));
            Intent shareIntent = new Intent();
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools" +
                    ".ShareImgUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            if (mime.equals(MIME_TYPE_MP4)) {
                shareIntent.setType("video/*");
            } else {
                shareIntent.setType("image/*");
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            ctx.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Sina Weibo
     */

    public static boolean hasWeibo(Context ctx) {
        try {
            ctx.getPackageManager().getApplicationInfo(WEIBO_APP, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Always declares a generic image type whatever the URI holds, and targets the package instead
     * of a component. Unlike the list variant, it sets no NEW_TASK flag. No stamping is done.
     */
    public static void startWeibo(Uri uri, Context ctx) {
        if (!hasWeibo(ctx)) {
            return;
        }

        try {
            String text = ctx.getString(R.string.msg_info_share_dialog, ctx.getString
                    (R.string.draw_com_appName));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage(WEIBO_APP);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            ctx.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * scrapList must be non-null, since addLogoImages iterates it. The listed still images are
     * stamped in place before their URIs are collected. Only ActivityNotFoundException is caught
     * here, so other runtime failures propagate.
     */
    public static void startWeibo(ArrayList<ScrapFileInfo> scrapList, Context ctx) {
        if (!hasWeibo(ctx)) {
            return;
        }

        try {
            String text = ctx.getString(R.string.msg_info_share_dialog, ctx.getString
                    (R.string.draw_com_appName));
            addLogoImages(scrapList, ctx);
            ArrayList<Uri> uriList = getUriList(scrapList);
            Intent shareIntent = new Intent();
            shareIntent.setPackage(WEIBO_APP);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("image/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
        }
    }


    /**
     * Utility
     */

    static public File createFile(Context ctx, String mime) {
        // Only builds a path in the app image directory; nothing is written to disk. The name is
        // the current time in milliseconds plus an extension chosen from mime, so a call at 12345
        // ms with image/jpeg gives 12345.jpeg. Unknown types get .png. Two calls in the same
        // millisecond with the same type give the same path.
        File dir = App.getImageDirectory(ctx);
        String fileName = String.valueOf(System.currentTimeMillis());
        File file;
        if (mime.equals(MIME_TYPE_MP4)) {
            file = new File(dir, fileName + ".mp4");
        } else if (mime.equals(MIME_TYPE_PNG)) {
            file = new File(dir, fileName + ".png");
        } else if (mime.equals(MIME_TYPE_JPEG)) {
            file = new File(dir, fileName + ".jpeg");
        } else if (mime.equals(MIME_TYPE_GIF)) {
            file = new File(dir, fileName + ".gif");
        } else {
            file = new File(dir, fileName + ".png");
        }
        return file;
    }

    /**
     * Returns false if the source is null or missing, or on any IOException. outFile is created or
     * truncated by its output stream. Both channels are closed in finally, and close failures are
     * ignored.
     */
    static public boolean copy(File srcFile, File outFile) {
        if (srcFile == null || !srcFile.exists()) {
            return false;
        }

        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(srcFile).getChannel();
            out = new FileOutputStream(outFile).getChannel();
            in.transferTo(0, in.size(), out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
        return true;
    }

    /**
     * Stamps each still image, meaning anything that is neither MP4 nor GIF, in place, and skips
     * entries whose file is null. Stops at the first failure and returns false; files stamped
     * before that stay modified. With no still images it returns true.
     */
    public static boolean addLogoImages(ArrayList<ScrapFileInfo> scrapList, Context ctx) {
        boolean res = true;
        for (ScrapFileInfo fileInfo : scrapList) {
            String mime = fileInfo.getMimeType();
            if (!mime.equals(MIME_TYPE_MP4) && !mime.equals(MIME_TYPE_GIF)) {
                File file = fileInfo.getFile();
                if (file != null) {
                    res = addLogoImage(file, mime, ctx);
                    if (!res) {
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * MP4 and GIF return false without touching the file, while a null file counts as success.
     * Otherwise the file is decoded and stamped, then written back over the same file at quality
     * 100 in the format chosen from mime. Any exception returns false, including one from a decode
     * that yields null. Because the output stream is opened only after the stamped bitmap exists,
     * a failed decode leaves the file unchanged.
     */
    public static boolean addLogoImage(File file, String mime, Context ctx) {
        if (mime.equals(MIME_TYPE_MP4) || mime.equals(MIME_TYPE_GIF)) {
            return false;
        }

        if (file == null) {
            return true;
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            Bitmap noLoggedBm;
            // The input stream is closed before the same file is reopened for writing.
            try {
                noLoggedBm = BitmapFactory.decodeStream(fis);
            } finally {
                fis.close();
            }
            Bitmap loggedBm = getTitleLogoBitmap(noLoggedBm, ctx);
            FileOutputStream fos = new FileOutputStream(file);
            loggedBm.compress(getCompressFormat(mime), 100, fos);
            fos.close();
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only PNG maps to PNG. JPEG and every other type, GIF included, map to JPEG.
     */
    public static Bitmap.CompressFormat getCompressFormat(String mime) {
        Bitmap.CompressFormat format = null;
        if (mime.equals(MIME_TYPE_JPEG)) {
            format = Bitmap.CompressFormat.JPEG;
        } else if (mime.equals(MIME_TYPE_PNG)) {
            format = Bitmap.CompressFormat.PNG;
        } else {
            format = Bitmap.CompressFormat.JPEG;
        }
        return format;
    }

    /**
     * Returns a new mutable ARGB_8888 copy with the logo drawn on it and leaves the input bitmap
     * unchanged; the input must be non-null. The logo resource is decoded on every call and
     * recycled after drawing.
     */
    public static Bitmap getTitleLogoBitmap(Bitmap bitmap, Context ctx) {
        Bitmap loggedBm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(loggedBm);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inDither = true;
        Bitmap loggo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.fivetalk_title_logo, options);

        // 画像のサイズに合わせて適当に処理
        // 1/(横3)で右下の位置に配置
        float bitmap_w = loggedBm.getWidth();
        float bitmap_h = loggedBm.getHeight();
        float logo_rw = loggo.getWidth();
        float logo_rh = loggo.getHeight();
        // The logo is scaled to a third of the image width, and its height keeps the logo's aspect
        // ratio. It is placed flush with the bottom-right corner. For example, a 900x600 image and
        // a 240x80 logo give 300x100, a scale of 1.25 on both axes, and a position of (600, 500).
        // The int casts truncate, so the scale can fall slightly below the exact ratio.
        int logo_w = (int)(bitmap_w / 3);

        int logo_h = (int)(logo_w * logo_rh / logo_rw);
        int logo_x = loggedBm.getWidth() - logo_w;
        int logo_y = loggedBm.getHeight() - logo_h;

        Matrix matrix = new Matrix();
        // 0~1.0で小さく
        matrix.postScale(logo_w / logo_rw, logo_h / logo_rh);
        matrix.postTranslate(logo_x, logo_y);

        Paint paint = new Paint();
        // Filtering smooths the logo when it is resampled to the new size.
        paint.setFilterBitmap(true);
        canvas.drawBitmap(loggo, matrix, paint);

        // The logo bitmap is not used after drawing, so its pixel memory is released right away.
        loggo.recycle();

        return loggedBm;
    }


}
