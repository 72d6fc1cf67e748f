/*
 * Carries one saved greeting record as GreetingDataManager reads and writes it. It holds the
 * identifying name, the save time, the thumbnail PNG name, the background, character, text-image
 * and other selections, and the text image's coordinates. The fields are public and read directly
 * by the manager. The empty constructor leaves strings and the date null and the coordinates 0,
 * which is what a block missing a key ends up with.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.greeting;

import java.util.Date;

public class SaveInfo {

	//挨拶名
    public String save_name;
	//保存日時
    public Date save_dttm;
	//画像ファイル名
    public String save_png;
	//背景ファイル名
    public String greeting_bg;
	//人物ファイル名
    public String greeting_chara;
	//文字イメージファイル名
    public String greeting_caligra;
	//文字イメージX座標
    public float greeting_caligra_x;
	//文字イメージY座標
    public float greeting_caligra_y;
	//その他
    public String greeting_others;

    public SaveInfo() { }

    public SaveInfo(
    		//挨拶名
    		String save_name,
    		//保存日時
    		Date save_dttm,
    		//画像ファイル名
    		String save_png,
    		//背景ファイル名
    		String greeting_bg,
    		//人物ファイル名
    		String greeting_chara,
    		//文字イメージファイル名
    		String greeting_caligra,
    		//文字イメージX座標
    		float greeting_caligra_x,
    		//文字イメージY座標
    		float greeting_caligra_y,
    		//その他
    		String greeting_others

            ) {

    	this.save_name = save_name;
    	this.save_dttm = save_dttm;
    	this.save_png = save_png;
    	this.greeting_bg = greeting_bg;
    	this.greeting_chara = greeting_chara;
    	this.greeting_caligra = greeting_caligra;
    	this.greeting_caligra_x = greeting_caligra_x;
    	this.greeting_caligra_y = greeting_caligra_y;
    	this.greeting_others = greeting_others;
    }
}
