/*
 * Groups shared items by MIME type and reports which preview layout fits them. The constructor
 * sorts image and video bodies into two lists, but only when there is more than one item. getType
 * handles a single item directly, and otherwise chooses mixed, multi-video or multi-image from the
 * list sizes.
 */
package com.renvetro.ss.teamnote_chatt.util;

import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapInfo;

import java.util.ArrayList;

public class ShareHelper {

    ArrayList<ScrapInfo> scrapInfos;
    /**
     * Raw bodies of jpeg, png and gif items; 265 holds those of mp4 items.
     */
    ArrayList<String> selectMedia;
    ArrayList<String> selectVideo;

    public enum ShareMediaType {

        NO_SELECT(0),   //通常（未選択）
        SINGLE_IMAGE(1), //単体の画像プレビュー
        SINGLE_VIDEO(2), //単体の動画プレビュー
        MULTI_IMAGE(3), //複数画像プレビュー
        MULTI_VIDEO(4), //複数動画プレビュー
        COMPLEX_MEDIA(5); //画像、動画混合プレビュー

        private int mediaType;

        private ShareMediaType(int mediaType){
            this.mediaType = mediaType;
        }

        public int getMediaType(){
            return mediaType;
        }

        /**
         * Returns 5, the ordinal of the last constant, whichever constant it is called on.
         */
        public int getSize(){
            return COMPLEX_MEDIA.ordinal();
        }
    }

    public ShareHelper(ArrayList<ScrapInfo> list){
        // A null list becomes an empty one, so getCount never returns -1 for an instance built
        // here.
        scrapInfos = list == null ? new ArrayList<ScrapInfo>() : list;
        selectMedia = new ArrayList<String>();
        selectVideo = new ArrayList<String>();
        sortData();
    }

    public void sortData(){
        if(scrapInfos == null) {
            return;
        }
        for(ScrapInfo info:scrapInfos){
            // With one item or none, nothing is sorted into the lists, and types other than the
            // three image types and mp4 are skipped. Each call appends without clearing the lists.
            if(getCount() > 1){
                if(info.getType().equals("image/jpeg")
                        || info.getType().equals("image/png")
                        || info.getType().equals("image/gif")) {
                    selectMedia.add(info.getToRawBody());
                } else if(info.getType().equals("video/mp4")) {
                    selectVideo.add(info.getToRawBody());
                }
            }
        }
    }

    public int getCount(){
         return scrapInfos == null ?
                 -1 : scrapInfos.size();
    }

    /**
     * Mixed media is checked before either multi case. For example, 2 images and 1 video give
     * COMPLEX_MEDIA, and 3 videos give MULTI_VIDEO. One image plus one item of another type gives
     * NO_SELECT, since no list reaches 2, as does a single item of another type.
     */
    public ShareMediaType getType(){
        if(getCount() == 1){
            ScrapInfo info = scrapInfos.get(0);
            if(info.getType().equals("image/jpeg")
                    || info.getType().equals("image/png")
                    || info.getType().equals("image/gif")){
                return ShareMediaType.SINGLE_IMAGE;
            } else if(info.getType().equals("video/mp4")){
                return ShareMediaType.SINGLE_VIDEO;
            }
        }

        if(isComplexMedia()){
            return ShareMediaType.COMPLEX_MEDIA;
        }

        if(isMultiVideo()){
            return ShareMediaType.MULTI_VIDEO;
        }

        if(isMultiImage()){
            return ShareMediaType.MULTI_IMAGE;
        }

        return ShareMediaType.NO_SELECT;
    }

    public boolean isMultiVideo(){
        return selectVideo.size() > 1 ?
                true : false;
    }

    public boolean isMultiImage(){
        return selectMedia.size() > 1 ?
                true : false;
    }

    public boolean isComplexMedia(){
        return selectVideo.size() > 0 && selectMedia.size() > 0 ?
                true : false;
    }


}
