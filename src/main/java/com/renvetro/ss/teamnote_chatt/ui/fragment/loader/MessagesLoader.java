package com.renvetro.ss.teamnote_chatt.ui.fragment.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.SystemChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.fragment.info.MessageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of the latest-message list. The result map holds KEY_NEXT_BLOCK,
 * KEY_FRIENDPLAZA_UNREAD and KEY_INFO_LIST.
 */
public class MessagesLoader extends AsyncLoader<Map<String, Object> > {
	
	public static final String KEY_AID = "aid";
	public static final String KEY_BIZ = "biz";
	public static final String KEY_CURRENT_DISP_COUNT = "current_disp_count";
	public static final String KEY_NEXT_BLOCK = "next_block";
	public static final String KEY_FRIENDPLAZA_UNREAD = "friendplaza_unread";
	public static final String KEY_INFO_LIST = "info_list";
	public static final String KEY_FTALBUM = "ftalbum";
	
	public static final int ONCE_LOAD_COUNT = 30;
	
	Bundle bundle;
	NameManager mNameManager;
	
	public MessagesLoader(Context context, Bundle bundle) {
		super(context);
		this.bundle = bundle;
		mNameManager = new NameManager(context);
	}
	
	@Override
	public Map<String, Object> loadInBackground() {
		
		Map<String, Object> result = new HashMap<String, Object>();
		List<MessageInfo> messageList = new ArrayList<MessageInfo>();
		Long aid = bundle.getLong(MessagesLoader.KEY_AID);
		String strAid = Long.toString(aid);
		boolean isBiz = bundle.getBoolean(KEY_BIZ, false);
		boolean isFaltbum = bundle.getBoolean(KEY_FTALBUM, false);
		int current_disp_count = bundle.getInt(KEY_CURRENT_DISP_COUNT);
		boolean is_next_block = bundle.getBoolean(KEY_NEXT_BLOCK, false);
		
		// The request flag is echoed so the caller can tell a first page from a block to append.
		result.put(KEY_NEXT_BLOCK, is_next_block);
		
		// Init name manager.
		mNameManager.reset();
		
		// DB
		DbHelper db_helper = DbHelper.getInstance(this.getContext().getApplicationContext());
		SQLiteDatabase db = db_helper.getReadableDatabase();
		
		result.put(KEY_FRIENDPLAZA_UNREAD, DbHelper.getFriendplazaMessageUnreadCount(db));
		
		Cursor cursor = null;
		String listQuery = "SELECT latest_message._id, latest_message.party, latest_message.user, latest_message.aid, latest_message.type, latest_message.extra, latest_message.datetime, latest_message.guser, latest_message.uuid, latest_message.body FROM latest_message WHERE 1=1 AND latest_message.user like 'public.%' AND latest_message.user not like 'public.fivetalk_official%' OR  latest_message.user not like 'party.%' AND latest_message.aid = ?";
		String query;
		// In album mode, public.* senders are left out of the list.
		if (isFaltbum) {
			query = listQuery + " AND latest_message.user not like 'public.%'";
		} else {
			query = listQuery;
		}
		// Ordering ties on datetime are broken by mid and then _id, which keeps row order stable
		// between LIMIT/OFFSET pages.
		cursor = db.rawQuery(
				query + " ORDER BY latest_message.datetime DESC, latest_message.mid DESC, latest_message._id DESC LIMIT ? OFFSET ?", 
				new String[]{strAid, String.valueOf(getLimit(is_next_block, current_disp_count)), String.valueOf(getOffset(is_next_block, current_disp_count))}
			);
		
		if (null != cursor) {
			try {
				if (cursor.moveToFirst()) {
					int party_index = cursor.getColumnIndex("party");
					int user_index = cursor.getColumnIndex("user");
					int aid_index = cursor.getColumnIndex("aid");
					int type_index = cursor.getColumnIndex("type");
					int extra_index = cursor.getColumnIndex("extra");
					int datetime_index = cursor.getColumnIndex("datetime");
					int group_index = cursor.getColumnIndex("guser");
					int uuid_index = cursor.getColumnIndex("uuid");
					int body_index = cursor.getColumnIndex("body");
					
					do {
						
						int type = cursor.getInt(type_index);
						
						MessageInfo info = new MessageInfo();
						info.user = cursor.getString(user_index);
						info.aid = cursor.getInt(aid_index);
						
						boolean chk_party = false;
						info.party = cursor.getString(party_index);
						if (false == TextUtils.isEmpty(info.party)) {
							chk_party = true;
						}
						
						boolean chk_group = false;
						info.group = cursor.getString(group_index);
						if (false == TextUtils.isEmpty(info.group)) {
							chk_group = true;
						}
						
						// Set name
						if (false == chk_party) {
							// A group row takes the group's name, and any other row takes the
							// sender's name.
							String id = chk_group ? info.group : info.user;
							info.name = mNameManager.getPriorityNameForMessageLoader(id);
						}
							
							String body = cursor.getString(body_index);
							
							// Type 0 is a system announcement stored in the extra column.
							if (0 != type) {
								info.body = body; 
								try {
									// Only bodies starting with " {" are parsed as JSON. A
									// near_friend_request row is skipped by continue, which in a
									// do-while still runs moveToNext.
									if (false == TextUtils.isEmpty(body) && info.body.startsWith(" {")) {
										JSONObject bodyObject = new JSONObject(info.body);
										if (bodyObject.has("type") && bodyObject.optString("type").equals("near_friend_request")) {
							        		continue;							        		
							        	}
									}
								} catch (JSONException e) {
									// A body that looks like JSON but fails to parse is kept as
									// plain text.
									e.printStackTrace();
								}
							} else {
								
								String extra = cursor.getString(extra_index);
								
								JSONObject systemTalkObject = null;
								
								try {
									systemTalkObject = new JSONObject(extra);
									
									String jsonText = SystemChatInfo.AnnounceChatInfo.parseJsonToString(getContext(), mNameManager, chk_group, db, aid, systemTalkObject);
									
									// If the announcement cannot be rendered, info.body stays
									// null.
									if (null != jsonText) {
										info.body = jsonText;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							info.datetime = DbHelper.getDateFromString(cursor.getString(datetime_index));
							
							List<String> epnames = new ArrayList<String>();
							
							if (chk_party) {
								Cursor cursor2 = null;
								cursor2 = db.rawQuery(
										"SELECT exchange_party._id, exchange_party.user FROM exchange_party WHERE 1=1 AND exchange_party.aid = ? AND exchange_party.party = ? ORDER BY exchange_party._id ASC", 
										new String[]{Long.toString(aid), info.party}
									);
								try {
									if (cursor2.moveToFirst()) {
										int user_index2 = cursor2.getColumnIndex("user");
										do {
											String epuser = cursor2.getString(user_index2);
											// Get name.
											epnames.add(mNameManager.getPriorityNameForMessageLoader(epuser));
										} while(cursor2.moveToNext() == true);
									}
								} finally {
									if (null != cursor2 && !cursor2.isClosed()) {
										cursor2.close();
									}
								}
							}
							
							// epnames is never null. It is empty when no party users were read.
							info.epnames = epnames.toArray(new String[epnames.size()]); 
							
							// Unread
							long unread = 0;
							
							if (chk_party) {
								
								unread = DatabaseUtils.longForQuery(
										db, 
										"SELECT COUNT(*) AS count FROM exchange WHERE 1=1 AND exchange.aid = ? AND exchange.party = ? AND exchange.type = 2 AND exchange.send = 0 AND" + (isBiz ? "" : " NOT") + " COALESCE(exchange.biz,0) = 1", 
										new String[]{Long.toString(aid), info.party}
									);
								
							} else if (chk_group) { // Group message
								
								// Counts rows for this group with no party and read = 0. With
								// isBiz only biz = 1 rows are counted, otherwise only the rest,
								// and a null biz counts as 0.
								unread = DatabaseUtils.longForQuery(
										db, 
										"SELECT COUNT(*) AS count FROM exchange WHERE 1=1 AND exchange.aid = ? AND COALESCE(LENGTH(exchange.party),0) < 1 AND exchange.type = 2 AND exchange.read = 0 AND exchange.guser = ? AND" + (isBiz ? "" : " NOT") + " COALESCE(exchange.biz,0) = 1", 
										new String[]{Long.toString(aid), info.group}
									);
								
							} else {
								
								String sql = "SELECT COUNT(*) AS count FROM exchange WHERE 1=1 AND exchange.aid = ? AND COALESCE(LENGTH(exchange.party),0) < 1 AND exchange.user = ? AND exchange.type = 2 AND exchange.read = 0 AND COALESCE(LENGTH(exchange.guser),0) < 1 AND" + (isBiz ? "" : " NOT") + " COALESCE(exchange.biz,0) = 1";
								
								// contains is used here, not startsWith, so "public." anywhere in
								// the id selects the aid-0 count.
								if (info.user.contains("public.") && !info.user.contains("public.fivetalk_official")) {
									
									// Public account messages are counted under aid 0.
									unread = DatabaseUtils.longForQuery(
											db, 
											sql, 
											new String[]{"0", info.user}
										);
									
								} else {
									
									unread = DatabaseUtils.longForQuery(
											db, 
											sql, 
											new String[]{Long.toString(aid), info.user}
										);
								}
							}
							
							// The COUNT result is narrowed to int.
							info.unread = (int)unread;
							
							
							messageList.add(info);
					} while(cursor.moveToNext() == true);
				}
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}			
		}
		
		// The list can hold fewer than LIMIT rows, because skipped rows still use up slots in the
		// page.
		result.put(KEY_INFO_LIST, messageList);

		return result;
	}
	
	// First load returns at least ONCE_LOAD_COUNT rows, a next block at most that many.
	private static int getLimit(boolean next_block, int currentCount) {
		if (!next_block) {
			// Example: a first load with 10 rows shown fetches 30, and one with 45 shown fetches
			// all 45 again from offset 0.
			return (currentCount < ONCE_LOAD_COUNT) ? ONCE_LOAD_COUNT : currentCount;
		}
		// Example: a next block with 45 rows shown fetches 30 from offset 45, and one with 10
		// shown fetches 10 from offset 10.
		return (currentCount > ONCE_LOAD_COUNT) ? ONCE_LOAD_COUNT : currentCount;
	}
	
	// A next block starts after the rows already shown.
	private static int getOffset(boolean next_block, int currentCount) {
		if (!next_block) {
			return 0;
		}
		return currentCount;
	}
}
