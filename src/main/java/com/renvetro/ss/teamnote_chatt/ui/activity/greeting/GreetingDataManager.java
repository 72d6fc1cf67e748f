/*
 * Stores saved greetings in the app's files directory as one UTF-8 text file of records plus one
 * PNG thumbnail per record. Each record is a block of KEY:value lines closed by an __EOD: line.
 * Every public operation reads the whole file, parses it into SaveInfo objects, rebuilds the full
 * line list and overwrites the file. Saving captures a FrameLayout's drawing cache, scales it to
 * 30 percent, writes the PNG, then replaces the record with the same name or appends a new one.
 * Deleting removes the PNG and rewrites the file without that record, so names act as the record
 * identity.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.greeting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GreetingDataManager {
    /**
     * Name of the record file, resolved under context.getFilesDir(). Every load and save goes to
     * this one file.
     */
    private static final String mFileName = "greet_save.txt";
    /**
     * 保存データを読み込みします。
     */
    public static List<String> loadData(final Context context) {

        List<String> retList = new ArrayList<String>();

        // Built by the same concatenation that saveGreetingData and deleteGreetingData use for
        // writing, so reads and writes target the same path.
        String filePath =  context.getFilesDir().getPath().toString()
                + "/"
                + mFileName;
        retList = loadData(filePath);
        return retList;
    }
    /**
     * 保存データを読み込みします。
     */
    private static List<String> loadData(final String fileName) {

        // The list stays empty if the file does not exist yet, which is the state before the first
        // save. A read error partway through returns the lines read so far.
        List<String> retList = new ArrayList<String>();
        FileInputStream inFile = null;
        try {
            inFile = new FileInputStream(fileName);
            InputStreamReader in = new InputStreamReader(inFile, "UTF-8");
            BufferedReader br = new BufferedReader(in);

            String line;
            // readLine strips the line terminator, so each element is one KEY:value line without
            // its newline.
            while ((line = br.readLine()) != null) {
                retList.add(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the file stream in finally releases the file whether reading ends normally
            // or by an exception.
            CtxUtil.closeQuietly(inFile);
        }

        return retList;
    }

    /**
     * 読み込んだデータを逆順に並べ替えます。
     */
    public static List<SaveInfo> sortSaveData(final List<SaveInfo> listData) {

        List<SaveInfo> retList = new ArrayList<SaveInfo>();

        // Walks from the last index down to 0, so [A, B, C] becomes [C, B, A]. The input list is
        // left unchanged, and an empty input gives an empty list.
        for(int i = listData.size(); i > 0 ; i--){
            retList.add(listData.get(i-1));
        }
        return retList;
    }

    /**
     * 読み込んだデータをModelに詰め込みます。
     * @param listData 読み込んだデータ
     * SAVE_NAME:挨拶名
     * SAVE_DTTM:保存日付
     * SAVE_PNG:サムネイル画像
     * GREETING_BG:背景ファイル名
     * GREETING_CHARA:キャラクター名
     * GREETING_CALIGRA:文字名
     * GREETING_CALIGRA_X:文字X
     * GREETING_CALIGRA_Y:文字Y
     * GREETING_OTHERS:その他名
     * __EOD:区切り
     *
     */
    public static List<SaveInfo> parseSaveData(final List<String> listData) {

        List<SaveInfo> retList = new ArrayList<SaveInfo>();

        // One accumulator record collects fields line by line until an __EOD line closes the
        // block. Fields absent from a block keep the SaveInfo defaults.
        SaveInfo createData = new SaveInfo();

        for(int i = 0 ; i<listData.size() ; i++) {
            String rowData = listData.get(i);
            String rowDataKey = "";
            String rowDataVal = "";
            int keyLength = 0;

            // キーを取り出す。
            keyLength = rowData.indexOf(":");
            // Splitting at the first colon keeps any later colons inside the value, so
            // GREETING_BG:a:b yields key GREETING_BG and value a:b. Every line must contain a
            // colon, because indexOf returns -1 otherwise and substring(0, -1) throws.
            rowDataKey = rowData.substring(0,keyLength);
            rowDataVal = rowData.substring(keyLength + 1);
            System.out.println(rowDataKey + " " + rowDataVal);
            // Keys not listed in this chain are skipped. A key repeated within one block
            // overwrites its earlier value.
            if(rowDataKey.equals("SAVE_NAME")) {
                createData.save_name = rowDataVal;
            } else if(rowDataKey.equals("SAVE_DTTM")) {
                // The value is written with Date.toString(); a value such as "null" stays unset.
                try {
                    createData.save_dttm = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(rowDataVal);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if(rowDataKey.equals("SAVE_PNG")) {
                createData.save_png = rowDataVal;
            } else if(rowDataKey.equals("GREETING_BG")) {
                createData.greeting_bg = rowDataVal;
            } else if(rowDataKey.equals("GREETING_CHARA")) {
                createData.greeting_chara = rowDataVal;
            } else if(rowDataKey.equals("GREETING_CALIGRA")) {
                createData.greeting_caligra = rowDataVal;
            } else if(rowDataKey.equals("GREETING_CALIGRA_X")) {
                // Coordinates are written by float string conversion, such as 12.5, and read back
                // here. A value that is not a number throws NumberFormatException, which is not
                // caught and ends the whole parse.
                createData.greeting_caligra_x = Float.parseFloat(rowDataVal);
            } else if(rowDataKey.equals("GREETING_CALIGRA_Y")) {
                createData.greeting_caligra_y = Float.parseFloat(rowDataVal);
            } else if(rowDataKey.equals("GREETING_OTHERS")) {
                createData.greeting_others = rowDataVal;
            } else if(rowDataKey.equals("__EOD")) {
                //SaveInfoリストに詰め込み、createDataのインスタンスを生成する。
                if(!createData.save_name.equals("")  && createData.save_name != null){
                    // Only blocks with a non-empty SAVE_NAME become records. Their fields are
                    // copied into a new SaveInfo before the accumulator is replaced.
                    retList.add(new SaveInfo(
                            createData.save_name,
                            createData.save_dttm,
                            createData.save_png,
                            createData.greeting_bg,
                            createData.greeting_chara,
                            createData.greeting_caligra,
                            createData.greeting_caligra_x,
                            createData.greeting_caligra_y,
                            createData.greeting_others
                    ));
                }

                // A fresh accumulator keeps one block's fields from leaking into the next. Lines
                // after the last __EOD line never become a record.
                createData = new SaveInfo();
            }
        }
        return retList;
    }

    public static int getNumOfData(final Context context) {

        // Counts records by a full read and parse, so it returns 0 when no file exists, and blocks
        // with an empty name are not counted.
        List<String> readList = loadData(context);
        List<SaveInfo> sList = parseSaveData(readList);

        return sList.size();

    }

    /**
     * 同じデータの名前が存在していないかチェックします。
     * @param context コンテキスト
     * @param saveName 挨拶名
     */
    public static boolean isThereSameData(final Context context, final String saveName) {

        List<String> readList = loadData(context);
        List<SaveInfo> sList = parseSaveData(readList);
        boolean ret = false;
        for (int i=0 ; i<sList.size() ; i++) {
            // The match is exact and case-sensitive through String.equals, and the loop stops at
            // the first hit.
            if(sList.get(i).save_name.equals(saveName)){
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * 挨拶データを保存します。
     * @param context コンテキスト
     * @param saveName 挨拶名（nullの場合は日時から生成）
     * @param animeInfo 挨拶データ
     * @param capture 画像を取得するレイアウト
     * @return 保存した挨拶名
     */
    public static String saveGreetingData(final Context context,
                                        final String saveName, final AnimeInfo animeInfo,
                                        final FrameLayout capture) {

        String retKey = saveName;
        Date createdDate = new Date(System.currentTimeMillis());

        // 画像ファイル名の設定
        SimpleDateFormat sdf = new SimpleDateFormat("'"+"grt"+"'_yyyyMMdd_HHmmss");
        // The quoted literal grt is emitted as is, so the image name is grt_ followed by the
        // yyyyMMdd_HHmmss stamp and .png, which gives one distinct name per second.
        String pngFileName = sdf.format(createdDate)+ ".png";
        // The same stamp without the extension becomes the greeting name when saveName is null.
        String saveNameDate = sdf.format(createdDate);

        List<String> readList = loadData(context);
        List<SaveInfo> sList = parseSaveData(readList);
        // Overwriting an existing greeting reuses its PNG name, so the old thumbnail file is
        // replaced rather than left behind. saveName must match a saved record, because
        // getSameData returns null otherwise and reading save_png from null throws.
        if(saveName != null){
            SaveInfo sameData = getSameData(sList,saveName);
            pngFileName = sameData.save_png;
        }else{
            retKey = saveNameDate;
        }

        // バイナリデータを作成
        capture.setDrawingCacheEnabled(false);
        // Turning the cache off first discards any cached bitmap, so enabling it again and calling
        // getDrawingCache renders the layout's current contents.
        capture.setDrawingCacheEnabled(true);
        final Bitmap cache = capture.getDrawingCache();
        //縮小imgファイルの生成
        final Bitmap shrinkImg = shrinkBmp(cache);

        String pngFilePath = context.getFilesDir().getPath().toString() + "/" + pngFileName;
        // The thumbnail is written before the record file, and saveImage reports success or
        // failure to the user with a toast.
        saveImage(context, pngFilePath, shrinkImg);

        // 情報ファイル名の設定
        String saveFilePath = context.getFilesDir().getPath().toString() + "/" + mFileName;

        //データ追加
        SaveInfo createdInfo = new SaveInfo(retKey,
                new Date(System.currentTimeMillis()),
                pngFileName, animeInfo.bgFileName,
                animeInfo.charaKey, animeInfo.caligraFileName,
                animeInfo.caligraX, animeInfo.caligraY, animeInfo.othersKey);
        // The new record replaces the block with the same name at its position, or is appended
        // after the existing ones.
        List<String> createDataString = buildAllStringSaveData(sList, createdInfo);

        // The whole file is rewritten from the rebuilt lines rather than appended to.
        saveData(saveFilePath, createDataString);

        // Returns the caller's name when one was given, otherwise the generated timestamp name.
        return retKey;

    }

    private static Bitmap shrinkBmp(Bitmap inBmp){

        Bitmap retBmp = null;
        Matrix mat = new Matrix();
        // A factor of 0.3 on both axes turns, for example, a 1080 x 1920 capture into a 324 x 576
        // thumbnail.
        float scale = 0.3f;
        mat.postScale(scale,  scale);

        int width = inBmp.getWidth();
        int height = inBmp.getHeight();

        // Passing true as the filter argument requests bilinear filtering while the matrix scales
        // the pixels.
        retBmp = Bitmap.createBitmap(inBmp, 0, 0, width, height, mat, true);
        return retBmp ;
    }

    /**
     * 指定のデータを削除します。
     * @param context コンテキスト
     * @param deleteData 削除データ
     */
    public static void deleteGreetingData(final Context context, final SaveInfo deleteData) {

        List<String> readList = loadData(context);
        List<SaveInfo> sList = parseSaveData(readList);

        //不要画像削除
        String exsistFilePath = context.getFilesDir().getPath().toString() +
                "/" + deleteData.save_png;
        File file = new File(exsistFilePath);
        // File.delete signals a missing file by returning false, not by throwing. Its result is
        // ignored, so a missing PNG does not stop the record from being removed.
        file.delete();

        // 情報ファイル名の設定
        String filePath = context.getFilesDir().getPath().toString() + "/" + mFileName;

        // Every record whose name equals deleteData's is dropped, and the others keep their order.
        List<String> createDataString = buildAllStringSaveDataWithDel(sList, deleteData);

        saveData(filePath, createDataString);

    }

    /**
     * 同じデータを取得します。
     * @param sList データリスト
     * @param saveName 挨拶名
     */
    private static SaveInfo getSameData(final List<SaveInfo> sList,final String saveName){
        // Returns the first record with this exact name, or null when none matches.
        SaveInfo retData = null;

        for(int i = 0 ; i<sList.size() ; i++) {
            SaveInfo data = sList.get(i);
            if(data.save_name.equals(saveName)){
                retData = sList.get(i);
                break;
            }
        }
        return retData;
    }

    /**
     * 保存データを保存します。
     * @param fileName ファイル名
     * @param dataString データ文字列
     */
    private static void saveData(final String fileName, final List<String> dataString) {

        FileOutputStream outputFile = null;

        try {
            // FileOutputStream truncates an existing file, so the previous contents are gone once
            // this succeeds.
            outputFile = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputFile, "UTF-8"));
            for (int i=0 ; i<dataString.size() ; i++) {
                // Each line gets a \n terminator, which readLine in loadData splits on.
                writer.append(dataString.get(i)+"\n");
            }
            // Closing the PrintWriter flushes the buffered, UTF-8 encoded text into the file.
            writer.close();
            outputFile.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 画像を保存します。
     * @param context コンテキスト
     * @param filePath ファイルパス
     * @param bitmap ビットマップ
     */
    private static void saveImage(final Context context, final String filePath, final Bitmap bitmap) {

        FileOutputStream out = null;
        try {

            out = new FileOutputStream(filePath);

            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();

            out.close();

            //完了通知
            Toast.makeText(context, R.string.msg_info_saved, Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            // Only an IOException from opening, writing or closing leads to the failure toast.
            Toast.makeText(context, R.string.msg_err_saveFile, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 保存データを文字配列にします。
     * @param sList データリスト
     * @param createData 作成データ
     */
    private static List<String> buildAllStringSaveData(final List<SaveInfo> sList, final SaveInfo createData) {

        // Rebuilds every record as a ten-line block in list order. The date goes through
        // Date.toString, which is the form parseSaveData parses back.
        List<String> retList = new ArrayList<String>();

        boolean isSave = false;
        for(int i = 0 ; i < sList.size() ; i++) {
            SaveInfo data = sList.get(i);
            // A record with createData's name is written with createData's fields at its own
            // position. If several records share that name, each one is replaced.
            if(data.save_name.equals(createData.save_name)){
                retList.add("SAVE_NAME:" + createData.save_name);
                retList.add("SAVE_DTTM:" + createData.save_dttm);
                retList.add("SAVE_PNG:" + createData.save_png);
                retList.add("GREETING_BG:" + createData.greeting_bg);
                retList.add("GREETING_CHARA:" + createData.greeting_chara);
                retList.add("GREETING_CALIGRA:" + createData.greeting_caligra);
                retList.add("GREETING_CALIGRA_X:" + createData.greeting_caligra_x);
                retList.add("GREETING_CALIGRA_Y:" + createData.greeting_caligra_y);
                retList.add("GREETING_OTHERS:" + createData.greeting_others);
                retList.add("__EOD:");
                isSave = true;
            }else{
                retList.add("SAVE_NAME:" + data.save_name);
                retList.add("SAVE_DTTM:" + data.save_dttm);
                retList.add("SAVE_PNG:" + data.save_png);
                retList.add("GREETING_BG:" + data.greeting_bg);
                retList.add("GREETING_CHARA:" + data.greeting_chara);
                retList.add("GREETING_CALIGRA:" + data.greeting_caligra);
                retList.add("GREETING_CALIGRA_X:" + data.greeting_caligra_x);
                retList.add("GREETING_CALIGRA_Y:" + data.greeting_caligra_y);
                retList.add("GREETING_OTHERS:" + data.greeting_others);
                retList.add("__EOD:");
            }
        }

        if(createData != null){
            // createData is appended as the last block only when no existing record matched it.
            if(!isSave){
                retList.add("SAVE_NAME:" + createData.save_name);
                retList.add("SAVE_DTTM:" + createData.save_dttm);
                retList.add("SAVE_PNG:" + createData.save_png);
                retList.add("GREETING_BG:" + createData.greeting_bg);
                retList.add("GREETING_CHARA:" + createData.greeting_chara);
                retList.add("GREETING_CALIGRA:" + createData.greeting_caligra);
                retList.add("GREETING_CALIGRA_X:" + createData.greeting_caligra_x);
                retList.add("GREETING_CALIGRA_Y:" + createData.greeting_caligra_y);
                retList.add("GREETING_OTHERS:" + createData.greeting_others);
                retList.add("__EOD:");
            }
        }

        return retList;
    }

    /**
     * 文字配列にします。
     * @param sList データリスト
     * @param deleteData 削除データ
     */
    private static List<String> buildAllStringSaveDataWithDel(final List<SaveInfo> sList, final SaveInfo deleteData) {

        // Writes the same ten-line block format as buildAllStringSaveData for every record except
        // those whose name matches deleteData's.
        List<String> retList = new ArrayList<String>();

        for(int i = 0 ; i<sList.size() ; i++) {
            SaveInfo data = sList.get(i);
            if(!data.save_name.equals(deleteData.save_name)){
                retList.add("SAVE_NAME:" + data.save_name);
                retList.add("SAVE_DTTM:" + data.save_dttm);
                retList.add("SAVE_PNG:" + data.save_png);
                retList.add("GREETING_BG:" + data.greeting_bg);
                retList.add("GREETING_CHARA:" + data.greeting_chara);
                retList.add("GREETING_CALIGRA:" + data.greeting_caligra);
                retList.add("GREETING_CALIGRA_X:" + data.greeting_caligra_x);
                retList.add("GREETING_CALIGRA_Y:" + data.greeting_caligra_y);
                retList.add("GREETING_OTHERS:" + data.greeting_others);
                retList.add("__EOD:");
            }
        }

        return retList;
    }

 }
