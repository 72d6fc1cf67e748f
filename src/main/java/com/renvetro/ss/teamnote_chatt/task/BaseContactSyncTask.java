/*
 * Synchronizes the device address book with the server. It reads every phone contact into a map
 * from number to display name, posts the numbers with the account credentials, and stores the
 * matches the server returns. Inside one database transaction, each unblocked match gets an import
 * record and is added as a contact through CoreService. Afterwards the service is asked to refresh
 * each added person. When add-friend notification is on, a contact_add chat message goes to each
 * user who was not a contact before. The sync times from the response are saved on App, and the
 * task result is true only when the response parsed with an "ok" status.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbImport;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseContactSyncTask extends AsyncTask<Bundle, Void, Boolean> {
	
	
	/**
	 * Takes the simple name of the enclosing class from an anonymous inner class and uses it as
	 * the log tag.
	 */
	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
	
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String CONTACTS_ARRAY = "contacts[]";
	
	private Context context;
	private App app;
	private CoreService service;
	private boolean mResult;
	
	public BaseContactSyncTask(Context context, CoreService service, App app) {
		this.context = context;
		this.service = service;
		this.app = app;
	}
	@Override
	protected Boolean doInBackground(Bundle... params) {
		
		// The map keys are normalized numbers, so each number is sent to the server only once.
		HashMap<String, String> map = getContactMap();
		Bundle p = new Bundle();
		p.putString(USERNAME, app.getUsername());
		p.putString(PASSWORD, app.getPassword());
		p.putStringArray(CONTACTS_ARRAY, map.keySet().toArray(new String[]{}));
		
		// 共通項目は追加
		p.putAll(CtxUtil.getCommonApiParam(context));
		
		String res = RemoteContents.post("https://api.messenger.example/api/001/sync.php", p);
		
		// 正常かチェック
		boolean isSucceed = store(map, res);
		return isSucceed;
	}
	private HashMap<String, String> getContactMap () {
		// 電話番号 -> 表示名 のマップを作成
		HashMap<String, String> map = new HashMap<String, String>();
		Uri lookupUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};
		
		// Rows are sorted by display name. When two contacts share a number, the one that sorts
		// first keeps it, because later duplicates are skipped below.
		Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int displayNameColumnIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				int numberColumnIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				
				do {
					String display_name = cursor.getString(displayNameColumnIdx);
					String number = cursor.getString(numberColumnIdx);
					// Keeps only digits and plus signs, so "+81 90-1234-5678" becomes
					// "+819012345678". These keys must equal the "n" values in the server reply
					// for display names to be found in store.
					number = number.replaceAll("[^+0-9]", "");		// APIデータ連携用にハイフン、を削除
					if (!map.containsKey(number)) {		// 同じ番号の人は省略
						map.put(number, display_name);
					}
					Logger.dbg("", number);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && cursor.isClosed() != true) {
				cursor.close();
				cursor = null;
			}
		}
		
		return map;
	}
	private boolean store(HashMap<String, String> names, String json) {
		// 正常なレスポンスかチェック
		if (TextUtils.isEmpty(json)) {
			return false;
		}
		
		// 登録されていないなら、これ以上処理しない
		long aid = app.getAID();
		// A negative account id means no registered account. Nothing is stored and the sync time
		// is left unchanged.
		if (aid < 0)
			return false;
		
		SQLiteOpenHelper helper = DbHelper.getInstance(context.getApplicationContext());
		Date sync_date = null;
		try {
			JSONObject jo = new JSONObject(json);
			String status = jo.getString("status");
			if ("ok".equals(status)) {
				JSONArray jArray = jo.getJSONArray("list");
				// Both times are read with getLong and passed to Date, so they are treated as
				// epoch milliseconds.
				if (!jo.isNull("syncdatetime")) {
					sync_date = new Date(jo.getLong("syncdatetime"));
				}
				
				if (!jo.isNull("nextsyncdatetime")) {
					Date nextSyncDate = new Date(jo.getLong("nextsyncdatetime"));
					app.setContactSyncNextDatetime(nextSyncDate);
				}
				
				// 連絡先追加を通知させるユーザーのjid
				ArrayList<String> notifyUsers = new ArrayList<String>();
				
				// 連絡先を更新
				if ((jArray != null) && (jArray.length() > 0)) {
					ArrayList<String> added_users = new ArrayList<String>();
					SQLiteDatabase db = helper.getWritableDatabase();
					db.beginTransaction();
					try {
						// The import table is wiped and refilled within one transaction. A
						// JSONException midway ends the transaction without marking it successful,
						// which rolls the import table back.
						DbImport.deleteAll(db);
						
						// 取得した取引先をimport（一時スキーマ）へ登録　登録時時にマッチング対応も行う
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject json_contact = jArray.getJSONObject(i);
							String user = json_contact.getString("u");
							String country = json_contact.getString("c");
							String number = json_contact.getString("n");
							// A number missing from the device map gets an empty display name.
							String display_name = names.containsKey(number) ? names.get(number) : "";
							
							// ブロックリストを除外
							BlockManager bm = BlockManager.getInstance(context.getApplicationContext());
							String username = UserUtil.parseUsername(user);
							// Blocked users get no import record and no contact entry.
							if (bm.isBlocked(username)) {
								continue;
							}
							
							DbImport import_item = DbImport.getByUser(db, aid, user);
							import_item.country = country;
							import_item.number = number;
							if (import_item.save(db)) {
								// This is checked before addContact2, so the notification decision
								// reflects whether the user was a contact before this sync.
								boolean isLogicalAdd = !service.exiContact2(user);

								if (service.addContact2(db, user, display_name)) {
									added_users.add(user);

									// 存在しなかった登録ユーザーの場合には連絡先追加を通知する
									if (isLogicalAdd && app.isNotifyAddFriend()) {
										notifyUsers.add(user);
									}
								}
							}
						}
						
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					
					// 追加したユーザの情報を更新
					for (String user : added_users) {
						// Refresh requests are issued only after the transaction has ended.
						service.updPersonAsync(user, false);
					}
					
					if (app.isNotifyAddFriend()) {
						String myUsername = UserUtil.parseJid(app.getUsername());
						
						// 必要なユーザ情報を取得
						DbPerson myPerson = DbPerson.findByUser(db, aid, myUsername);
						// The sender's own nickname goes into every notification; it is null when
						// no person row exists for this account.
						String nickname = myPerson == null ? null : myPerson.nickname;
						
						for (String user : notifyUsers) {
							Map<String, String> bodyMap = new HashMap<String, String>();
							
							bodyMap.put("type", "contact_add");
							bodyMap.put("nickname", nickname);
							// The body is a single space followed by the JSON object built from
							// type and nickname.
							String body = " " + new Gson().toJson(bodyMap);
							
							String uuid = UUID.randomUUID().toString();
							
							Message message = new Message(user, Message.Type.chat);
							message.setBody(body);
							// A random uuid property gives each notification message its own
							// identifier.
							message.setProperty("uuid", uuid);
							
							Logger.dbg(TAG, "# send contact add message. to user : " + user);
							
							service.sendMessage(message);
						}
					}
					
				}// 連絡先追加処理終了
				
				
				
			}
			else {
				// A non-ok status fails the sync. If detail is missing, getString throws, the
				// catch below handles it, and the result is still false.
				String detail = jo.getString("detail");
				if (!TextUtils.isEmpty(detail)) {
					String[] details = detail.split("/");
				}
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		
		// syncを更新
		app.setContactSync(sync_date);
		return true;
	}



}
