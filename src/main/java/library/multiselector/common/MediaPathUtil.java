/*
 * Reads image file paths from the MediaStore, newest taken first, and derives from them the folder
 * list, the images of one folder, and the entities that match a set of saved paths. getMediaPath
 * produces the list the other methods work on. getDirectories groups it by parent folder in the
 * order folders first appear, and getFilteringByDirectory picks one folder's images by comparing
 * parent paths while ignoring case. Entities are matched by their path string only.
 */
package library.multiselector.common;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import library.multiselector.entity.DirectoryEntity;
import library.multiselector.entity.MediaEntity;

public class MediaPathUtil {

    /**
     * Queries only the external images table; for every type the path comes from the DATA column
     * and the date from DATE_MODIFIED, both as strings. The recorded type is VIDEO only when VIDEO
     * is asked for, otherwise IMAGE. A row is skipped only when the DATA column is absent.
     */
    public static List<MediaEntity> getMediaPath(Activity activity, MediaType type){
        String[] projection = {MediaStore.Images.Media.DATA
                ,MediaStore.Images.Media._ID
                , MediaStore.MediaColumns.DATE_MODIFIED};

        List<MediaEntity> entities = new ArrayList<>();
        // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
        Cursor cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        for (int i = 0; i < cursor.getCount(); i++) {
            int column_index = -1;
            MediaType entityType = null;
            cursor.moveToPosition(i);

            if (MediaType.IMAGE == type) {
                entityType = MediaType.IMAGE;
                column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            } else if (MediaType.VIDEO == type) {
                entityType = MediaType.VIDEO;
                column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            } else if (MediaType.ALL == type) {
                column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index == -1) {
                    entityType = MediaType.IMAGE;
                    column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                } else {
                    entityType = MediaType.IMAGE;
                }
            }

            int columnDate = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);

            if (column_index != -1) {
                MediaEntity bean = new MediaEntity(entityType, cursor.getString(columnDate), cursor.getString(column_index));
                entities.add(bean);
            }
        }

        return entities;
    }


    /**
     * 写真を含むフォルダ名とパスを取得する
     * @param entities  写真リスト
     * @return          フォルダリスト
     */
    public static List<DirectoryEntity> getDirectories(List<MediaEntity> entities) {
        // Records folders already added; the TreeSet serves only for membership, while folderList
        // keeps the order of first appearance, so with the newest-first list the folder of the
        // latest photo comes first.
        Set<String> tmpDir = new TreeSet<>();
        List<DirectoryEntity> folderList = new ArrayList<>();
        for(MediaEntity entity: entities) {
            if(TextUtils.isEmpty(entity.getPath())) continue;
            File imageFile = new File(entity.getPath());
            File parentFile = new File(imageFile.getParent());
            DirectoryEntity dirEntity = new DirectoryEntity();
            dirEntity.setDirName(parentFile.getName());
            dirEntity.setDirPath(parentFile.getAbsolutePath());
            if(!tmpDir.contains(parentFile.getAbsolutePath())) {
                // Accepts names ending in jpg, png or bmp in any letter case; a name with no dot
                // is tested whole as its extension. Example: photo.JPG passes, while clip.mp4 and
                // notes do not.
                class MyFilter implements FilenameFilter {
                    @Override
                    public boolean accept(File dir, String filename) {
                        String extension = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase(); // 拡張子を取得
                        if (extension.equals("jpg") || extension.equals("png") || extension.equals("bmp")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                // The thumbnail is the first accepted file that listFiles returns, and that order
                // is not defined, so it may not be the newest photo; listFiles returns null for an
                // unreadable folder, which leaves no thumbnail.
                File[] imageList = parentFile.listFiles(new MyFilter());
                if(imageList != null && imageList.length > 0) {
                    dirEntity.setDirThumbnailPath(imageList[0].getAbsolutePath());
                }
                tmpDir.add(parentFile.getAbsolutePath());
                folderList.add(dirEntity);
            }
        }
        return folderList;
    }

    /**
     * 指定のフォルダに含まれる写真のリスト取得
     * @param dirPath       指定のフォルダパス
     * @param entities      写真リスト
     * @return              指定のフォルダに含まれる写真リスト
     */
    public static List<MediaEntity> getFilteringByDirectory(String dirPath, List<MediaEntity> entities){
        // Compares the whole parent path while ignoring case, so images in subfolders are left
        // out. Example: /sdcard/DCIM matches /sdcard/DCIM/a.jpg but not /sdcard/DCIM/Camera/b.jpg.
        List<MediaEntity> filteredEntities = new ArrayList<>();
        for(MediaEntity entity: entities) {
            if(TextUtils.isEmpty(entity.getPath())) continue;
            File imageFile = new File(entity.getPath());
            if(dirPath.equalsIgnoreCase(imageFile.getParent())){
                filteredEntities.add(entity);
            }
        }
        return filteredEntities;
    }

    /**
     * 写真のパスから写真リスト取得
     */
    public static List<MediaEntity> getEntitiesByPaths(Activity activity, Set<String> paths){
        // Runs a fresh MediaStore query, then for each saved path, in the set's iteration order,
        // takes the first entity whose path matches while ignoring case. Paths that are no longer
        // in the store are dropped without notice. The work grows with the number of saved paths
        // times the library size.
        List<MediaEntity> entities = new ArrayList<>();
        List<MediaEntity> tmpEntities = getMediaPath(activity, MediaType.ALL);
        for(String path: paths){
            for(MediaEntity entity: tmpEntities) {
                if (path.equalsIgnoreCase(entity.getPath())) {
                    entities.add(entity);
                    break;
                }
            }
        }
        return entities;
    }


    /**
     * Selects which type getMediaPath records on each entity it builds.
     */
    public enum  MediaType {
        IMAGE, VIDEO, ALL
    }
}
