/*
 * Produces bitmaps of the signed-in user's profile picture: the stored photo from the person
 * database when there is one, otherwise a theme default image, optionally passed through
 * ProfileImageView. A static helper also clips any bitmap to a mask drawable and paints the result
 * onto a base drawable.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class IconManager {
    private App mApp;
    private Context context;

    public IconManager(Context context, App app) {
        this.context = context;
        this.mApp = app;
    }

    /**
     * Looks the user up by account id and an account string built from the username. The theme
     * default is decoded first and replaced only when the record has photo bytes; if those bytes
     * fail to decode, the result is null.
     */
    public Bitmap getUserBitmap() {
        long aid = mApp.getAID();
        String account = mApp.getUsername() + "@messaging.example";
        DbPerson dbPerson = DbPerson.findByUser(DbHelper.getInstance(context).getReadableDatabase(),
                aid, account);
        Bitmap userBitmap = BitmapFactory.decodeResource(context.getResources(),
                ThemeUtil.getUserDefault(mApp.getThemeId(), mApp.getUsername()));
        if (dbPerson != null && dbPerson.photo1 != null) {
            userBitmap = BitmapFactory.decodeByteArray(dbPerson.photo1, 0, dbPerson.photo1.length);
        }
        return userBitmap;
    }

    public Bitmap getUserRoundBitmap() {
        Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
                ThemeUtil.getUserDefault(mApp.getThemeId(), mApp.getUsername()));
        Bitmap destBitmap = null;
        ProfileImageView profileImageView = new ProfileImageView(context);
        // A null from getUserBitmap falls back to the default decoded above.
        if (getUserBitmap() != null) {
            destBitmap = profileImageView.getProfileBitmap(getUserBitmap());
        } else {
            destBitmap = profileImageView.getProfileBitmap(defaultBitmap);
        }
        return destBitmap;
    }

    /**
     * Bitmapにマスクをかける
     *
     * @param sourceBitmap マスクするBitmap
     * @param context      Context
     * @return マスク済みのBitmap
     */
    public static Bitmap createMaskBitmap(Bitmap sourceBitmap, Context context) {
        if (sourceBitmap == null) {
            return null;
        }
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the pixels already drawn only where the mask drawn on top of them is
        // opaque, scaling their alpha by the mask's alpha.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The base bitmap must be mutable because baseCanvas draws onto it. The mask is only read, so
        // it is decoded as-is.
        opt.inMutable = true;
        Bitmap layerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fukidashi_mask);
        Bitmap baseBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fukidashi_base, opt);

        Bitmap bitmap = null;

        // The source is scaled to exactly the mask's size so the mask covers it pixel for pixel;
        // its aspect ratio is not kept.
        bitmap = sourceBitmap;

        // bitmapのサイズを画像にあわせて変更にする
        Bitmap resizedbitmap = Bitmap.createScaledBitmap(bitmap, layerBitmap.getWidth(), layerBitmap.getHeight(), true);

        //画像を合成
        Bitmap bitmapTemp = Bitmap.createBitmap(layerBitmap.getWidth(), layerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapTemp);
        canvas.drawBitmap(resizedbitmap, 0, 0, null);
        canvas.drawBitmap(layerBitmap, 0, 0, mPaint);
        mPaint.setXfermode(null);
        Canvas baseCanvas = new Canvas(baseBitmap);
        // Both offsets use the mask width. For a mask 100 px wide, 100 / 2 / 2 - 8 - 1 gives 16,
        // so the clipped image lands at (16, 16) on the base.
        baseCanvas.drawBitmap(bitmapTemp,
                (layerBitmap.getWidth() / 2) / 2 - 8 - 1,
                (layerBitmap.getWidth() / 2) / 2 - 8 - 1, null);
        // Only the mask is recycled here; the returned base bitmap belongs to the caller.
        layerBitmap.recycle();
        return baseBitmap;
    }
}
