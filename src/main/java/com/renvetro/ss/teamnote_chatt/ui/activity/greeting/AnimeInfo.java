package com.renvetro.ss.teamnote_chatt.ui.activity.greeting;

/**
 * The greeting currently being built. The fields are public, and GreetingDataManager reads them
 * directly when saving.
 */
public class AnimeInfo {

	//背景
	public String bgFileName = "";
	//人物
	public String charaKey = "";
	//その他
	public String othersKey = "";
	//文字
	public String caligraFileName = "";
	public float caligraX = 0;
	public float caligraY = 0;

	/**
	 * 背景ファイル名を取得します。
	 * @return bgFileName
	 */
	public String getBgFileName() {
		return bgFileName;
	}
	/**
	 * 背景ファイル名を設定します。
	 * @param bgFileName bgFileName
	 */
	public void setBgFileName(String bgFileName) {
		this.bgFileName = bgFileName;
	}
	/**
	 * 人物のキー値を取得します。
	 * @return charaKey
	 */
	public String getCharaKey() {
		return charaKey;
	}
	/**
	 * 人物のキー値を設定します。
	 * @param charaKey charaKey
	 */
	public void setCharaKey(String charaKey) {
		this.charaKey = charaKey;
	}
	/**
	 * その他のキー値を取得します。
	 * @return othersKey
	 */
	public String getOthersKey() {
		return othersKey;
	}
	/**
	 * その他のキー値を設定します。
	 * @param othersKey othersKey
	 */
	public void setOthersKey(String othersKey) {
		this.othersKey = othersKey;
	}

	/**
	* 文字イメージのファイル名を取得します。
	 * @return caligraFileName
	 */
	public String getCaligraFileName() {
		return caligraFileName;
	}
	/**
	 * 文字イメージのファイル名を設定します。
	 * @param caligraFileName caligraFileName
	 */
	public void setCaligraFileName(String caligraFileName) {
		this.caligraFileName = caligraFileName;
	}
	/**
	 * 文字イメージのX座標を取得します。
	 * @return caligraX
	 */
	public float getCaligraX() {
		return caligraX;
	}
	/**
	 * 文字イメージのX座標を設定します。
	 * @param caligraX caligraX
	 */
	public void setCaligraX(float caligraX) {
		this.caligraX = caligraX;
	}
	/**
	 * 文字イメージのY座標を取得します。
	 * @return caligraY
	 */
	public float getCaligraY() {
		return caligraY;
	}
	/**
	 * 文字イメージのY座標を設定します。
	 * @param caligraY caligraY
	 */
	public void setCaligraY(float caligraY) {
		this.caligraY = caligraY;
	}

	/**
	 * 挨拶データがなにものもないか確認します。
	 * @return true:ない　false：ある
	 */
	public boolean isNoInfo() {
		// True only when background, character, others and calligraphy are all null or empty. The
		// two coordinates are not checked.
		if((bgFileName == null || bgFileName.equals("")) &&
				(charaKey == null || charaKey.equals("")) &&
				(othersKey == null || othersKey.equals("")) &&
				(caligraFileName == null || caligraFileName.equals(""))){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 設定データをクリアします。
	 */
	public void dataClear() {
		// Strings become null rather than empty, and isNoInfo still treats null as no data. Saving
		// after this writes the text "null" for each of them.
		bgFileName = null;
		caligraFileName = null;
		caligraX = 0;
		caligraY = 0;
		charaKey = null;
		othersKey = null;
	}
}
