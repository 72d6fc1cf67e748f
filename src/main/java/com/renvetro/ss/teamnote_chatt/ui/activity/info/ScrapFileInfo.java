package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.os.Bundle;

import java.io.File;

/**
 * スクラップブックで扱うファイル情報.
 *
 */
public class ScrapFileInfo {

    /** ファイル */
    private File mFile;

    /** mimeType */
    private String mMimeType = "";

    /** テキスト */
    private String mText = "";

    /** 次ファイル有無 */
    private boolean nextFile = false;

    /** BUNDLE */
    private Bundle bundle;


    /**
     * ファイル設定
     * @param file
     */
    public void setFile(File file) {
        mFile = file;
    }

    /**
     * Mime設定
     * @param mimeType
     */
    public void setMimeType(String mimeType) {
        // No check is made here. Passing null replaces the empty-string default, and getMimeType
        // then returns null.
        mMimeType = mimeType;
    }

    /**
     * 次画像設定
     * @param next
     */
    public void setNextFile(boolean next) {
        nextFile = next;
    }

    /**
     * text設定
     * @param text
     */
    public void setText(String text) {
        // Same as setMimeType: null replaces the empty-string default.
        mText = text;
    }

    /**
     * Bundle設定
     * @param bund
     */
    public void setBundle(Bundle bund) {
        // The Bundle is kept by reference, so later changes made by the caller are visible here.
        bundle = bund;
    }

    /**
     * ファイル取得
     * @return File
     */
    public File getFile() {
        // Returns null until setFile is called.
        return mFile;
    }

    /**
     * mimeType取得
     * @return String
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Text取得
     * @return String
     */
    public String getText() {
        return mText;
    }

    /**
     * 次画像有無取得
     * @return boolean
     */
    public boolean getNextFile() {
        return nextFile;
    }

    /**
     * Bundle取得
     * @return Bundle
     */
    public Bundle getBundle() {
        return bundle;
    }

}
