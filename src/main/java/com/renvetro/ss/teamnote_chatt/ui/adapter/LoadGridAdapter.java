/*
 * Shows saved entries in a grid, each cell holding a thumbnail and the entry's saved name. The
 * thumbnail is decoded from a PNG in the app's internal files directory. The mode given at
 * construction only decides whether names get a different text color.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.GreetingLoadActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.SaveInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * データを表示するGridViewに設定するAdapter.
 *
 * （主な仕様）
 * １．ImageViewの表示サイズは、griditem_greeting_thumbnail.xml のデフォルトサイズとする。
 *
 */
public class LoadGridAdapter extends ArrayAdapter<SaveInfo> {
    /** Layoutのメモリ化用. */
    private LayoutInflater inflater;
    /** 表示モード. */
    private int mMode = 0;
    /** ファイル保存ディレクトリ. */
    private String mDirPath = "";

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param data 画像データの一覧を持つList
     * @param mode 表示モード
     */
    public LoadGridAdapter(Context context, List<SaveInfo> data, int mode) {
        // Resource 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter resource.
        super(context, 0, data);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMode = mode;
        // Read once here, and every thumbnail path is built from it.
        mDirPath = context.getFilesDir().getPath().toString();      // アプリ内部の保存ディレクトリ
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.griditem_greeting_thumbnail, parent, false);
        }

        SaveInfo greetingInfo = getItem(position);
        if (greetingInfo != null) {
            ImageView savedImage = (ImageView) convertView.findViewById(R.id.myImage);

            // For save_png "a.png", the path is the files directory, a slash, then "a.png". So
            // save_png must be a name relative to that directory.
            String filePath = mDirPath + "/" + greetingInfo.save_png;
            // try-with-resources closes the stream even when decoding fails. A missing or
            // unreadable file is caught as IOException and reported by a short toast, and the
            // ImageView keeps its previous bitmap. Data that cannot be decoded yields a null
            // bitmap and an empty image.
            try (FileInputStream stream = new FileInputStream(filePath)) {
                savedImage.setImageBitmap(BitmapFactory.decodeStream(stream));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getContext(),
                        R.string.msg_err_readFile,
                        Toast.LENGTH_SHORT).show();
            }

            TextView savedName = (TextView) convertView.findViewById(R.id.myDataName);
            savedName.setText(greetingInfo.save_name);

            // モード1ではデータ名の文字色を変更する
            if (mMode == GreetingLoadActivity.MODE_DEL) {
                // Other modes apply no color, so names keep the layout's color.
                savedName.setTextColor(-48060);
            }
        }

        return convertView;
    }
}
