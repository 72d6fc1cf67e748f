/*
 * Groups message constants; DataBodyType names the body kinds of data messages.
 */
package com.renvetro.ss.teamnote_chatt.mqtt;

/**
 * メッセージ定数定義クラス
 */
public final class MessageConst {

	/**
	 * data用種別文字列一覧
	 *
	 */
	public enum DataBodyType{
		email_auth,
	}

}
