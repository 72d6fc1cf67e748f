/*
 * Fills a grid of photo tiles, each decoded off the UI thread to the configured tile size, rotated
 * by its EXIF orientation, and kept in the shared LruImageCache keyed by file path. The selection
 * is a set of paths in pick order, capped by Const.MAX_SELECT_SIZE. getView draws a check mark for
 * selected paths and forwards touch, click and long-click to an OnGridEventListener, whose handler
 * decides when to call multiSelect. setContentWidth and setContentHeight must be called before the
 * grid first draws, because both the row layout and the decode size read them. refreshList refills
 * the shared list in place, dropping entries whose files are empty or missing.
 */
package library.multiselector.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import library.multiselector.R;
import library.multiselector.common.AsyncTaskExecutionHelper;
import library.multiselector.common.Const;
import library.multiselector.common.LruImageCache;
import library.multiselector.entity.MediaEntity;

public class MediaAdapter extends ArrayAdapter<MediaEntity> {

    private static final String TAG = MediaAdapter.class.getSimpleName();
    /**
     * Tile size in pixels; it stays zero until the setters are called.
     */
    int contentWidth;
    int contentHeight;
    Context mContext;
    List<MediaEntity> items;
    OnGridEventListener listener;
    OnLimitListener limitListener;
    /**
     * Paths of the selected items; LinkedHashSet keeps the order in which they were picked, and
     * getMultiplePath returns them in that order.
     */
    Set<String> selectSet = new LinkedHashSet<>();
    private LayoutInflater inflater;

    public MediaAdapter(Context context, int layoutId, List<MediaEntity> items) {
        super(context, layoutId, items);
        inflater = LayoutInflater.from(context);
        mContext = context;
        this.items = items;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MediaEntity item = getItem(position);
        ViewHolder h;
        if(convertView == null) {
            convertView = View.inflate(mContext.getApplicationContext(), R.layout.grid_images, null);
            // Layout params are set only when a row is inflated, so a later change of the tile
            // size reaches only newly inflated rows.
            convertView.setLayoutParams(new AbsListView.LayoutParams(contentWidth, contentHeight));
            h = new ViewHolder(convertView);
            convertView.setTag(h);
        } else {
            h = (ViewHolder)convertView.getTag();
        }
        final ViewHolder holder = h;
        final ImageView myMedia = holder.myMedia;

        // Clearing the bitmap and tagging the view with this item's path keeps a recycled row from
        // showing the previous item's image while the new one loads.
        myMedia.setImageBitmap(null);
        myMedia.setTag(item.getPath());
        myMedia.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //キャッシュ取得
        Bitmap cacheBitmap = LruImageCache.getBitmap(item.getPath());

        //キャッシュがない場合
        if (cacheBitmap == null) {

            // Each load runs on the thread pool, so tiles decode in parallel; the item's path is
            // passed as the task parameter.
            AsyncTaskExecutionHelper.executeParallel(new AsyncTask<String, Integer, Bitmap>() {

                @Override
                protected void onPreExecute() {
                    holder.myProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected Bitmap doInBackground(String... params) {
                    File file = new File(params[0]);
                    Bitmap bitmap = createScaledBitmap(file, contentWidth, contentHeight, false);
                    if (bitmap != null) {
                        // Stored under the item's path, so scrolling back shows the tile from the
                        // cache without decoding it again.
                        LruImageCache.putBitmap(item.getPath(), bitmap);
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // If the row was reused for another item while decoding, the tag no longer
                    // matches and this result is not shown; it is still in the cache for later.
                    if (!item.getPath().equals(myMedia.getTag())) {
                        return;
                    }
                    holder.myProgressBar.setVisibility(View.GONE);
                    myMedia.setImageBitmap(result);
                }

            }, item.getPath());
        } else {
            holder.myProgressBar.setVisibility(View.GONE);
            myMedia.setImageBitmap(cacheBitmap);
        }

        // 選択されている場合初期表示されているものは、setOnClickListenerは動いていないので、
        // 初期表示されているものは、下記の処理でチェックを表示する
        if(selectSet.contains(getItem(position).getPath())){
            holder.myCheck.setVisibility(View.VISIBLE);
            holder.myCheck.setBackgroundResource(R.drawable.check_bg_checked);
        } else {
            holder.myCheck.setVisibility(View.INVISIBLE);
        }


        if(listener != null) {
            // Listeners are bound again on every call so that a reused row reports the position it
            // now shows.
            holder.myTouch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return listener.onTouch(v, event);
                }
            });

            holder.myTouch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onClick(v, position, holder.myCheck);
                }
            });

            holder.myTouch.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    listener.onLongClick(v, position);
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });
        }
        return convertView;
    }


    /**
     * Decodes the file at its full native size, then builds one bitmap through a matrix that
     * scales it to targetW by targetH and rotates it. Example: a 4000x3000 photo for a 200x200
     * tile scales by 0.05 and about 0.0667, so it is stretched to 200x200 whatever its aspect; a
     * 90 degree EXIF angle then turns it. The last argument is passed as createBitmap's filter
     * flag. Returns null when the file cannot be decoded.
     */
    private Bitmap createScaledBitmap(File file, int targetW, int targetH, boolean isConstrained) {
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        Bitmap	original = BitmapFactory.decodeFile(file.getAbsolutePath(), bfOptions);
        if (original == null) {
            return null;
        }

        int width = original.getWidth();
        int height = original.getHeight();

        // 画像の回転角を取得（撮影時に回転している場合があるため画像を元に戻すために必要）
        int angle = getExifRotation(file);

        Matrix sizeModifier = new Matrix();
        float widthRatio = (float)targetW / (float)width;
        float heightRatio = (float)targetH / (float)height;

        sizeModifier.setScale(widthRatio, heightRatio);
        sizeModifier.postRotate(angle);

        return Bitmap.createBitmap(original, 0, 0, width, height, sizeModifier, isConstrained);
    }


    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees for the three plain rotations. Any
     * other value, a missing tag, a null file or a read error gives 0; errors are logged.
     */
    private int getExifRotation(File file) {

        if (file == null) {
            return 0;
        }

        int rotate = 0;

        try {

            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error getting Exif data", e);
        }

        return rotate;
    }


    public Uri getSinglePath(int position){
        // Gives the item's path as a file URI.
        return Uri.fromFile(new File(getItem(position).getPath()));
    }
    /**
     * Copies the selection into a new list in pick order, so callers can change the list without
     * touching the adapter's set.
     */
    public ArrayList<String> getMultiplePath(){
        ArrayList<String> arrayList = new ArrayList<>();
        for(String path : selectSet){
            arrayList.add(path);
        }
        return arrayList;
    }

    public void clearSelect(){
        // Redraws so that every check mark is hidden.
        selectSet.clear();
        this.notifyDataSetChanged();
    }

    public void multiSelect(int position, boolean isChecked){
        multiSelect(getItem(position).getPath() , isChecked);
    }

    public void multiSelect(String path, boolean isChecked){
        if(isChecked){
            // The cap applies only to adding: once MAX_SELECT_SIZE paths are held, a further pick
            // is refused and the limit listener, if set, is told. Checking a path that is already
            // in the set also reaches the listener when the set is full; below the cap the set
            // ignores duplicates.
            if(selectSet.size() < Const.MAX_SELECT_SIZE) {
                selectSet.add(path);
            } else  {
                if(limitListener != null) limitListener.onLimitSelect();
            }
        } else {
            selectSet.remove(path);
        }
        // Redraws in every case, a refused pick included, so the check marks match the set.
        this.notifyDataSetChanged();
    }

    public boolean isSelected(int position){
        return (selectSet.contains(getItem(position).getPath())) ? true : false;
    }


    public void refreshList(List<MediaEntity> entities) {
        // Clears the shared list in place, then keeps only entries with a path whose file length
        // is above zero; File.length returns 0 for a missing file, so images that were deleted
        // drop out as well.
        this.items.clear();
        for(MediaEntity media : entities){
            if(media.getPath() == null) continue;
            File mediaFile = new File(media.getPath());
            int filesize = (int)mediaFile.length();
            if(filesize <= 0) continue;
            this.items.add(media);
        }
        this.notifyDataSetChanged();
    }

    public int getSelectedSize(){
        if(selectSet == null) return 0;
        return selectSet.size();
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public void setListener(OnGridEventListener listener) {
        this.listener = listener;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public void setLimitListener(OnLimitListener limitListener) {
        this.limitListener = limitListener;
    }

    /**
     * Returns the live set, not a copy, so changes made through it alter the selection without a
     * redraw.
     */
    public Set<String> getSelected(){
        return selectSet;
    }

    /**
     * Receives the events of each tile's touch layer; onClick also gets the tile's check-mark view
     * so the handler can show or animate it.
     */
    public interface OnGridEventListener
    {
        boolean onTouch(View view, MotionEvent event);
        void onClick(View view, int position, View checkMark);
        void onLongClick(View view, int position);
    }

    public interface OnLimitListener {
        void onLimitSelect();
    }

    /**
     * Per-row view references, found once when the row is inflated and stored in its tag.
     */
    private class ViewHolder {
        ImageView myMedia = null;
        ImageView myCheck = null;
        ProgressBar myProgressBar = null;
        View myTouch;

        ViewHolder(View self) {

            myMedia = (ImageView) self.findViewById(R.id.myImage);
            myCheck = (ImageView) self.findViewById(R.id.myCheck);
            myProgressBar = (ProgressBar) self.findViewById(R.id.myProgressBar);
            myTouch = self.findViewById(R.id.myTouch);
        }
    }

}
