/*
 * Response holder for HTTP status, a status code, the premium flag and an error message.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

/**
 * バックアップ復元情報取得結果
 */
public class PremiumBackupRequestInfo
{
    public int http_status = 0;
    public int code        = 0;     // ステータスコード
    public int premium    = 0; // プレミアムステータス(1:プレミアム 0:通常ユーザ)
    public String message ;        // バックアップ一覧取得エラー時のメッセージ
}
