/*
 * Supplies the rows of a folder list, where each DirectoryEntity becomes an icon and a name. Two
 * pseudo-folders sit at fixed positions: all photos at index 0 and the current selection at index
 * 1. Callers build the list, then call insertAllImage before insertSelectedImage, so the selection
 * entry lands at index 1, the index that refreshSelectedThumbnail and clearSelectedThumbnail
 * address directly. The adapter keeps the same list reference that ArrayAdapter uses, so edits to
 * it show after notifyDataSetChanged.
 */
package library.multiselector.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import library.multiselector.R;
import library.multiselector.entity.DirectoryEntity;
import library.multiselector.entity.MediaEntity;

public class DirAdapter extends ArrayAdapter<DirectoryEntity> {

    Context context;
    List<DirectoryEntity> directoryEntities;

    public DirAdapter(Context context, int layout, List<DirectoryEntity> directoryEntities, Activity activity) {
        super(context, layout, directoryEntities);
        this.directoryEntities = directoryEntities;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DirectoryEntity item = getItem(position);
        ViewHolder h;
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.list_item_drawer, null);
            h = new ViewHolder(convertView);
            convertView.setTag(h);
        } else {
            h = (ViewHolder)convertView.getTag();
        }
        // The two pseudo-folders store fixed strings as their names; matching them here swaps in
        // the localized labels, and any other folder name is shown as it is.
        if(item.getDirName().equalsIgnoreCase("選択した写真")){
            h.myDirName.setText(context.getResources().getString(R.string.com_photos_selected));
        }else if (item.getDirName().equalsIgnoreCase("全ての写真")){
            h.myDirName.setText(context.getResources().getString(R.string.com_photos_all));
        } else {
            h.myDirName.setText(item.getDirName());
        }

        // A generic icon is loaded first; when a thumbnail path exists, the later Glide request
        // into the same view replaces it.
        if(item.getDirName().equalsIgnoreCase("選択した写真") || item.getDirName().equalsIgnoreCase("全ての写真")){
            Glide.with(context).load(R.drawable.ic_image_grey).into(h.myDir);
        }else {
            Glide.with(context).load(R.drawable.ic_folder_black_48dp).into(h.myDir);
        }

        if (item.getDirThumbnailPath() != null && !item.getDirThumbnailPath().isEmpty()) {
            File file = new File(item.getDirThumbnailPath());
            // The thumbnail is center-cropped to a square whose side is the
            // list_item_thumbnail_size dimension in pixels.
            int w = getContext().getResources().getDimensionPixelSize(R.dimen.list_item_thumbnail_size);
            Glide.with(context).load(Uri.fromFile(file)).centerCrop()
                    .override(w, w).into(h.myDir);
        }
        return convertView;
    }

    /**
     * 全ての写真のフォルダ追加
     * @param entities  写真リスト
     */
    public void insertAllImage(List<MediaEntity> entities){
        // Name and path both hold the fixed string that getView matches to pick the label; the
        // thumbnail is the first entity's path, or none when the list is empty.
        DirectoryEntity allImages = new DirectoryEntity();
        allImages.setDirName("全ての写真");
        allImages.setDirPath("全ての写真");
        if(entities.size() > 0) allImages.setDirThumbnailPath(entities.get(0).getPath());
        directoryEntities.add(0,allImages);
        notifyDataSetChanged();
    }

    /**
     * 選択写真のフォルダ追加
     */
    public void insertSelectedImage(){
        DirectoryEntity selectedImages = new DirectoryEntity();
        selectedImages.setDirName("選択した写真");
        selectedImages.setDirPath("選択した写真");
        // Index 1 needs at least one existing entry, normally the one added by insertAllImage; on
        // an empty list add throws IndexOutOfBoundsException.
        directoryEntities.add(1,selectedImages);
        notifyDataSetChanged();
    }

    /**
     * 選択写真のサムネイルリフレッシュ
     */
    public void refreshSelectedThumbnail(String thumbnail){
        // Relies on the selection entry being at index 1.
        directoryEntities.get(1).setDirThumbnailPath(thumbnail);
        notifyDataSetChanged();
    }

    /**
     * 選択写真のサムネイルリセット
     */
    public void clearSelectedThumbnail(){
        // An empty path counts as no thumbnail in getView, which falls back to the generic icon on
        // the next redraw.
        directoryEntities.get(1).setDirThumbnailPath("");
    }


    /**
     * Holds the two child views, looked up once per inflated row and kept in the row's tag.
     */
    private class ViewHolder {
        ImageView myDir;
        TextView myDirName;
        ViewHolder(View view) {
            myDir = (ImageView)view.findViewById(R.id.myDir);
            myDirName = (TextView)view.findViewById(R.id.myDirName);
        }
    }
}
