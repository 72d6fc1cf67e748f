/*
 * Loads one page of chat history on a background thread and returns it in a map for the chat
 * screen. The Bundle picks the source: a FriendPlaza user with a non-zero id reads
 * friendplaza_message; otherwise the exchange table is filtered by user, party or group, in that
 * priority. Each path first counts the matching rows and turns that count and the paging flags
 * into LIMIT and OFFSET through getLimit and getOffset. It then reads the page in ascending time
 * and converts rows to ChatInfo items, with SeparatorManager inserting a dated divider whenever
 * the day changes. Loaded incoming unread rows are then marked read, and the request flags are
 * echoed back in the result.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.SystemChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatLoader extends AsyncLoader<Map<String, Object>> {

	/**
	 * These keys are used both to read the request Bundle and to fill the result map; the
	 * next-block, receive and send flags are copied into the result unchanged.
	 */
	public static final String KEY_NEXT_BLOCK = "next_block";
	public static final String KEY_RECEIVE_MESSAGE = "reveive_message";
	public static final String KEY_SEND_MESSAGE = "send_message";
	public static final String KEY_INFO_LIST = "info_list";
	public static final String KEY_FRIENDPLAZA_MESSAGE_LIST = "friendplaza_message_list";
	public static final String KEY_CURRENT_DISP_COUNT = "current_disp_count";
	public static final String KEY_FRIENDPLAZA_USER = "friendplaza_use";
	
	/**
	 * Request parameters, read once per loadInBackground call.
	 */
	Bundle bundle;
	/**
	 * Reused across loads, so its day state is cleared at the start of each load.
	 */
	SeparatorManager mSeparatorManager;
	
	public static final String KEY_AID = "aid";
    public static final String KEY_USER = "user";
    public static final String KEY_GROUP = "group";
    public static final String KEY_PARTY = "party";
    public static final String KEY_BIZ = "biz";

    /**
     * Overwritten by every incoming exchange row, so after a load it reflects the sender of the
     * last such row.
     */
    private boolean isPublicUser = false;
	
	public ChatLoader( Context context, Bundle bundle ) {
		super( context );

		this.bundle = bundle;
		mNameManager = new NameManager( context );
		mSeparatorManager = new SeparatorManager( context );
	}

	public static final int ONCE_LOAD_COUNT = 30;


	/**
	 * The result holds KEY_FRIENDPLAZA_MESSAGE_LIST on the FriendPlaza path or KEY_INFO_LIST on
	 * the exchange path, never both.
	 */
	@Override
	public Map<String, Object> loadInBackground() {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Cursor c = null;
		List<ChatInfo> infoList = new ArrayList<ChatInfo>();
		List<Long> exchangeIdList = new ArrayList<Long>();
		
		App app = ((App)getContext().getApplicationContext());
    	Long aid = bundle.getLong(KEY_AID);
	    String user = bundle.getString(KEY_USER);
	    String group = bundle.getString(KEY_GROUP);
	    String party = bundle.getString(KEY_PARTY);
	    Boolean biz = bundle.getBoolean(KEY_BIZ, false);
		boolean nextBlock = bundle.getBoolean(KEY_NEXT_BLOCK, false);
		boolean sendMessage = bundle.getBoolean(KEY_SEND_MESSAGE, false);
		// A missing or zero count falls back to one block of 30 rows.
		int currentDispCount = bundle.getInt(KEY_CURRENT_DISP_COUNT) == 0 ? ONCE_LOAD_COUNT : bundle.getInt(KEY_CURRENT_DISP_COUNT);
		resultMap.put(KEY_NEXT_BLOCK, nextBlock);
		resultMap.put(KEY_RECEIVE_MESSAGE, bundle.getBoolean(KEY_RECEIVE_MESSAGE, false));
		resultMap.put(KEY_SEND_MESSAGE, sendMessage);
		
		FriendPlazaUser friendPlazaUser = bundle.getParcelable(KEY_FRIENDPLAZA_USER);
		Long fpUserId = null;
		String fpUserName = null;
		if (friendPlazaUser != null) {
			fpUserId = friendPlazaUser.id;
			fpUserName = friendPlazaUser.nickname;
		}
		
		// Both helpers keep state between rows; resetting them ensures the first message of this
		// load gets a day separator.
		mNameManager.reset();
		mSeparatorManager.reset();
			
		boolean isEmptyUser = TextUtils.isEmpty(user);
	    boolean isEmptyParty = TextUtils.isEmpty(party);
		boolean isEmptyGroup = TextUtils.isEmpty(group);
		
		// Reads go through the readable database; the read-flag updates later request the writable
		// one from the same helper.
		SQLiteOpenHelper sqLiteOpenHelper = DbHelper.getInstance(getContext().getApplicationContext());
		SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getReadableDatabase();
		int totalCount = 0;

		// The unboxing comparison only runs after the null check, so a null id safely selects the
		// exchange path.
		if (fpUserId != null && fpUserId != 0) { // フレンドプラザの場合
	
			// 全件数取得
			String sql = " SELECT count(*) count FROM friendplaza_message WHERE body IS NOT NULL AND userId = ?" +  
						" AND type > -1";
			String[] args = new String[] {String.valueOf(fpUserId)};
			c = sqLiteDatabase.rawQuery(sql, args);
			try {
				if (c.moveToFirst()) {
					totalCount = c.getInt(0); 
				}
			}
			finally {
				// The cursor is nulled after closing, so when totalCount is 0 the later null check
				// skips row processing.
				if (c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
			}
			if (totalCount > 0) {
				int limit = getLimit(nextBlock, sendMessage, currentDispCount);
				// This count query and the page query below use the same filter, so OFFSET lines
				// up with the counted total.
				int offset = getOffset(nextBlock, sendMessage, currentDispCount, totalCount);
	
				// データ取得
				sql = " SELECT _id, userId, uuid, user, type, body, extra, datetime, read, send " + 
						"FROM friendplaza_message WHERE body IS NOT NULL AND userId = ?" +  
						" AND type > -1" +
						" ORDER BY (CASE WHEN type = 1 AND send = 0 THEN 1 ELSE 0 END) ASC, datetime ASC,mid ASC, _id ASC" +
						" LIMIT ? OFFSET ?";
				args = new String[] { String.valueOf(fpUserId), String.valueOf(limit), String.valueOf(offset) } ;
				// Rows of type 1 with send = 0 sort after all others, so unsent own messages stay
				// at the end; datetime, mid and _id then order the rest and break ties.
				c = sqLiteDatabase.rawQuery(sql, args);
			}
		
			// このフレンドプラザとの未読メッセージをカウントする
			List<Long> unreadList = new ArrayList<Long>();
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						int curIdxId = c.getColumnIndex("_id");
						int curIdxUser = c.getColumnIndex("user");
						int curIdxUuid = c.getColumnIndex("uuid");
						int curIdxUserId = c.getColumnIndex("userId");
						int curIdxType = c.getColumnIndex("type");
						int curIdxBody = c.getColumnIndex("body");
						int curIdxExtra = c.getColumnIndex("extra");
						int curIdxDatetime = c.getColumnIndex("datetime");
						int curIdxRead = c.getColumnIndex("read");
						int curIdxSend = c.getColumnIndex("send");
	
						TalkChatInfo chatInfo;
						do {
							int type = c.getInt(curIdxType);
							
							switch (type) {
							case 0: // システムメッセージ
								// System rows are not shown on this path; continue still advances
								// the cursor through the do-while condition.
								continue;
							case 1:
								chatInfo = new TalkChatInfo.OneselfChatInfo();
								break;
							case 2:
								String fromName = c.getString(curIdxUser);
								chatInfo = new TalkChatInfo.AnotherChatInfo(fromName, fpUserName, friendPlazaUser);
								// Unread incoming ids are collected here and updated only after
								// the cursor is closed.
								if (c.getInt(curIdxRead) == 0) { // 未読
									unreadList.add(c.getLong(curIdxId));
								}
								break;
							default:
								continue;
							}
							
							chatInfo.setFriendPlazaMessageId(c.getInt(curIdxId));
							chatInfo.setFriendPlazaUserId(c.getLong(curIdxUserId));
							chatInfo.setUuid(c.getString(curIdxUuid));		
	
							ChatInfo.Body bodyFactory = null;
							String body = c.getString(curIdxBody);
							if (!TextUtils.isEmpty(body)) {
								// Body and extra stay null for empty text, and the setters still
								// receive that null.
								bodyFactory = ChatInfo.BodyFactory.create(body);
							}
							chatInfo.setBody(bodyFactory);
	
							ChatInfo.Extra extra = null;
							String extraJson = c.getString(curIdxExtra);
							if (!TextUtils.isEmpty(extraJson)) {
								extra = new ChatInfo.Extra(extraJson);
							}
							chatInfo.setExtra(extra);
							
							Date date = DbHelper.getDateFromString(c.getString(curIdxDatetime));
							chatInfo.setDatetime(date);
							
							chatInfo.setRead(c.getInt(curIdxRead));
							
							chatInfo.setSend(c.getInt(curIdxSend));
							
							// The separator is added before the message so each day's divider
							// precedes its first message.
							ChatInfo separatorInfo = mSeparatorManager.getSeparatorChatInfo(date);
							if (separatorInfo != null) {
								infoList.add(separatorInfo);
							}
							infoList.add(chatInfo);
						} while (c.moveToNext());
					}
				}
				finally {
					if (c != null) {
						if (!c.isClosed()) {
							c.close();
						}
						c = null;
					}
				}
			}
			if (unreadList.size() > 0) {
				// The update runs only when at least one unread incoming row was loaded in this
				// page.
				DbFriendplazaMessage.updateUnread(sqLiteOpenHelper.getWritableDatabase(), unreadList);
			}
			resultMap.put(KEY_FRIENDPLAZA_MESSAGE_LIST, infoList);
					
		}else {
			StringBuilder query = null;
			List<String> queryArgs = new ArrayList<String>();
			// Exactly one branch builds the count query; with user, party and group all empty,
			// query stays null, the total is 0 and an empty list is returned.
			if( !isEmptyUser ) {
				query = new StringBuilder();
				
				query.append("SELECT count(*) count FROM exchange WHERE 1=1");
				
				query.append(" AND exchange.aid = ?");
				queryArgs.add(String.valueOf(aid));
				
				query.append(" AND exchange.type > -1");
				query.append(" AND exchange.body IS NOT NULL");
				// With biz false this yields "AND NOT(COALESCE(exchange.biz,0) = 1)"; COALESCE
				// makes a null biz count as 0, so null rows fall in the non-biz view.
				query.append(" AND ").append(biz ? "" : " NOT");
				query.append("(COALESCE(exchange.biz,0) = 1)");
				// "1=0 OR" starts the OR group as false, so only the one inner condition decides.
				// A direct chat needs no party, no group user and a matching user.
				query.append(" AND ( 1=0 OR (COALESCE(LENGTH(exchange.party),0) < 1");
				query.append(" AND COALESCE(LENGTH(exchange.guser),0) < 1");
				query.append(" AND exchange.user = ?)");
				queryArgs.add(user);
				query.append(" )");				
				
			} else if( !isEmptyParty ) {
				query = new StringBuilder();
				
				query.append("SELECT count(*) count FROM exchange WHERE 1=1");
	
				query.append(" AND exchange.aid = ?");
				queryArgs.add(String.valueOf(aid));
				
				query.append(" AND exchange.type > -1");
				query.append(" AND exchange.body IS NOT NULL");
				query.append(" AND ").append(biz ? "" : " NOT");
				query.append("(COALESCE(exchange.biz,0) = 1)");
				// A party chat requires no group user and a matching party.
				query.append(" AND ( 1=0 OR (COALESCE(LENGTH(exchange.guser),0) < 1");
				query.append(" AND exchange.party = ?)");
				queryArgs.add(party);
				query.append(" )");				
				
			} else if( !isEmptyGroup ) {
				query = new StringBuilder();
				
				query.append("SELECT count(*) count FROM exchange WHERE 1=1");
	
				query.append(" AND exchange.aid = ?");
				queryArgs.add(String.valueOf(aid));
				
				query.append(" AND exchange.type > -1");
				query.append(" AND exchange.body IS NOT NULL");
				query.append(" AND ").append(biz ? "" : " NOT");
				query.append("(COALESCE(exchange.biz,0) = 1)");
				// A group chat requires no party and a matching group user.
				query.append(" AND ( 1=0 OR (COALESCE(LENGTH(exchange.party),0) < 1");
				query.append(" AND exchange.guser = ?)");
				queryArgs.add(group);
				query.append(" )");				
				
			}
		
			totalCount = 0;
			if (query != null) {
				try {
					c = sqLiteDatabase.rawQuery(query.toString(), queryArgs.toArray(new String[queryArgs.size()]));
					if (c.moveToFirst()) {
						totalCount = c.getInt(0); 
					}
				}
				finally {
					if (c != null && !c.isClosed()) {
						c.close();
						c = null;
					}
				}
			}

	
			// The WHERE clause below repeats the count query's filter branch by branch; changing
			// one without the other breaks paging.
			if (totalCount > 0) {
				int limit = getLimit(nextBlock, sendMessage, currentDispCount);
				int offset = getOffset(nextBlock, sendMessage, currentDispCount, totalCount);
				
				query = new StringBuilder();
				queryArgs = new ArrayList<String>();
				query.append("SELECT exchange._id, exchange.party, exchange.user, exchange.uuid, " +
						"exchange.type, exchange.body, exchange.extra, exchange.datetime, exchange.read, exchange.send FROM exchange WHERE 1=1");
	
				query.append(" AND exchange.aid = ?");
				queryArgs.add(String.valueOf(aid));
				
				query.append(" AND exchange.type > -1");
				query.append(" AND exchange.body IS NOT NULL");
				query.append(" AND ").append(biz ? "" : " NOT");
				query.append("(COALESCE(exchange.biz,0) = 1)");
				if( !isEmptyUser ) {
					query.append(" AND ( 1=0 OR (COALESCE(LENGTH(exchange.party),0) < 1");
					query.append(" AND COALESCE(LENGTH(exchange.guser),0) < 1");
					query.append(" AND exchange.user = ?)");
					queryArgs.add(user);
					query.append(" )");
				} else if( !isEmptyParty ) {
					query.append(" AND ( 1=0 OR (COALESCE(LENGTH(exchange.guser),0) < 1");
					query.append(" AND exchange.party = ?)");
					queryArgs.add(party);
					query.append(" )");
				} else if( !isEmptyGroup ) {
					query.append(" AND ( 1=0 OR (COALESCE(LENGTH(exchange.party),0) < 1");
					query.append(" AND exchange.guser = ?)");
					queryArgs.add(group);
					query.append(" )");
				}
	
				query.append(" ORDER BY (CASE WHEN exchange.type = 1 AND exchange.send = 0 THEN 1 ELSE 0 END) ASC, exchange.datetime ASC,exchange.mid ASC, exchange._id ASC");				
	
				query.append(" LIMIT ? OFFSET ?");
				queryArgs.add(String.valueOf(limit));
				queryArgs.add(String.valueOf(offset));
	
				c = sqLiteDatabase.rawQuery(query.toString(), queryArgs.toArray(new String[queryArgs.size()]));
			}
				
			try {
				// All indices are read after moveToFirst and used only inside that block.
				int curIdxId=-1, curIdxUser=-1, curIdxUuid=-1, curIdxType=-1, curIdxBody=-1, curIdxExtra=-1, curIdxDatetime=-1, curIdxRead=-1, curIdxSend;
	
				if (null != c) {
					if (c.moveToFirst()) {
	
						curIdxId = c.getColumnIndex("_id");
						curIdxUser = c.getColumnIndex("user");
						curIdxUuid = c.getColumnIndex("uuid");
						curIdxType = c.getColumnIndex("type");
						curIdxBody = c.getColumnIndex("body");
						curIdxExtra = c.getColumnIndex("extra");
						curIdxDatetime = c.getColumnIndex("datetime");
						curIdxRead = c.getColumnIndex("read");
						curIdxSend = c.getColumnIndex("send");
	
						TalkChatInfo chatInfo;
						do {
							int type = c.getInt( curIdxType );
							
							switch( type ) {
								// Announcements are built from the extra JSON, and their separator
								// uses the row's own date. If the extra is null, fails to parse,
								// or yields a null text, the row is dropped and adds no separator.
								case 0: { // システムメッセージ（extraのJSONからアナウンスを作成）
									SystemChatInfo.AnnounceChatInfo announceInfo = null;
									Date announceDate = null;
									if (!c.isNull(curIdxExtra)) {
										String extraJson = c.getString(curIdxExtra);
										announceDate = DbHelper.getDateFromString(c.getString(curIdxDatetime));
										if (!TextUtils.isEmpty(extraJson)) {
											try {
												JSONObject extraJsonData = new JSONObject(extraJson);
												String announce = SystemChatInfo.AnnounceChatInfo.parseJsonToString(getContext(),
														mNameManager, !isEmptyGroup, sqLiteDatabase, aid, extraJsonData);
												if (announce != null) {
													announceInfo = new SystemChatInfo.AnnounceChatInfo(announce);
												}
											}
											catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
									if (announceInfo != null) {
										ChatInfo separatorInfo = mSeparatorManager.getSeparatorChatInfo(announceDate);
										if (separatorInfo != null) {
											infoList.add(separatorInfo);
										}
										infoList.add(announceInfo);
									}
									continue;
								}
								case 1:
									chatInfo = new TalkChatInfo.OneselfChatInfo();
									break;
								case 2:
									// The sender is reduced by UserUtil.parseJid before the
									// display name is looked up.
									String from = UserUtil.parseJid(c.getString( curIdxUser ));
									String fromName = mNameManager.getPriorityName(from);
									isPublicUser = UserUtil.isPublicAccount(from);
									chatInfo = new TalkChatInfo.AnotherChatInfo(from, fromName);
									break;
								default:
									continue;
							}
	
							chatInfo.setExchangeId(c.getInt( curIdxId ));
							chatInfo.setUuid( c.getString( curIdxUuid ) );
	
							// The body is built before the skip check, but it is only attached
							// when the row is kept.
							ChatInfo.Body body = c.isNull(curIdxBody) ? null : ChatInfo.BodyFactory.create(c.getString(curIdxBody));
							// near_friend_request のメッセージはスキップ
							boolean skipFlg = false;
							String content = c.getString(curIdxBody);
							try {
								// Only content with this exact prefix is parsed; a parse failure
								// is printed and the row is kept.
								if (!TextUtils.isEmpty(content) && content.startsWith(" {")) {
									JSONObject contentJsonData = new JSONObject(content);
									if (contentJsonData.has("type") && contentJsonData.optString("type").equals("near_friend_request")) {
										skipFlg=true;
									}
								}
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
							if(skipFlg){
								continue;
							}
							chatInfo.setBody(body);
										
							ChatInfo.Extra extra = c.isNull(curIdxExtra) ? null : new ChatInfo.Extra(c.getString(curIdxExtra));
							chatInfo.setExtra(extra);
	
							Date date = DbHelper.getDateFromString(c.getString(curIdxDatetime));
							chatInfo.setDatetime(date);
	
							chatInfo.setRead(c.getInt(curIdxRead));
	
							chatInfo.setSend(c.getInt(curIdxSend));

							ChatInfo separatorInfo = mSeparatorManager.getSeparatorChatInfo(date);
							if (separatorInfo != null) {
								infoList.add(separatorInfo);
							}
							infoList.add(chatInfo);
							// Every kept talk row's id is collected, including own messages; the
							// update's WHERE clause later limits the change to incoming unread
							// rows.
							exchangeIdList.add(c.getLong(curIdxId));
						} while (c.moveToNext());
	
						// Only when the cursor returned rows and the party id does not start with
						// "party.", one join announcement per member is placed at the head of the
						// list, in the order findByParty returns them.
						if( !isEmptyParty && !party.startsWith( "party." ) ) {
	
							List<DbExchangeParty> partyUserList = DbExchangeParty.findByParty( sqLiteDatabase, aid, party );
							List<SystemChatInfo.AnnounceChatInfo> partyUserInfoList = new ArrayList<SystemChatInfo.AnnounceChatInfo>();
							
							for (DbExchangeParty dbExchangeParty : partyUserList) {
								String partyUserName = mNameManager.getPriorityName(dbExchangeParty.user);
						
								SystemChatInfo.AnnounceChatInfo announceChatInfo = new SystemChatInfo.AnnounceChatInfo(getString( R.string.msg_info_join_member, partyUserName ));
								partyUserInfoList.add( announceChatInfo );
							}
							
							// Inserting at index 0 puts the join notices before the first
							// separator and message.
							infoList.addAll( 0, partyUserInfoList );
							
						}
					}
	
				}
	
			}
			finally {
				if (c != null) {
					if (!c.isClosed()) {
						c.close();
					}
					c = null;
				}
			}				
	    	// Exchangeのread状態をUPDATE
	    	if (exchangeIdList.size() > 0) {
				SQLiteDatabase sW = sqLiteOpenHelper.getWritableDatabase();
				// Ids are updated in chunks of 256 so each statement's IN list has a bounded
				// number of bound arguments. For example, 600 ids give three updates of 256, 256
				// and 88.
				List<List<Long>> devideExchangeIdList = devide(exchangeIdList, 256);
				for (List<Long> list : devideExchangeIdList ) {
					// The clause becomes "_id IN (placeholders) AND type = 2 AND read = 0", and
					// whereArgs supplies one value per id in the same order.
					String where = String.format("%s IN (", "_id");
					where += DbHelper.createPlaceholder(list);
					where += String.format(")");			
					where += String.format(" AND %s = 2", "type");
					where += String.format(" AND %s = 0", "read");
					String[] whereArgs = DbHelper.createStringArray(list);
					ContentValues cv = new ContentValues();
					cv.put("read", 1);
	        		sW.update("exchange", cv, where, whereArgs);
				}
	    	}
		     
			resultMap.put(KEY_INFO_LIST, infoList);
		}

		return resultMap;

	}

    private String getString( int aResId ) {
        return getContext().getString( aResId );
    }

    private String getString( int aResId, Object... aFormatArgs ) {
        return getContext().getString( aResId, aFormatArgs );
    }
	
	/**
	 * Splits the list into consecutive chunks of at most count items. The number of chunks is
	 * rounded up: 600 items with a count of 256 gives 2 + 1 = 3 chunks, [0,256), [256,512) and
	 * [512,600). Each chunk is copied into a new ArrayList rather than kept as a subList view.
	 * Null or empty input, or a count of 0 or less, gives an empty list.
	 */
	public static <T> List<List<T>> devide(List<T> list, int count) {
		if (null == list || list.isEmpty() || count <= 0) return Collections.emptyList();

		int size = list.size() / count + (list.size() % count > 0 ? 1 : 0);
		List<List<T>> result = new ArrayList<List<T>>(size);

		for (int i = 0; i < size; i++) {
			int from = i * count;
			int to = Math.min(from + count, list.size());

			List<T> newList = new ArrayList<T>(list.subList(from, to));

			result.add(newList);
		}

		return result;
	}	

	/**
	 * Resolves display names for senders and party members; reset at the start of each load.
	 */
	private NameManager mNameManager;


	/**
	 * A send reload always takes one block of 30. A first display takes max(currentDispCount, 30),
	 * and a next block takes currentDispCount + 30, so the page grows by one block each time.
	 */
	private static int getLimit(boolean nextBlock, boolean sendMessage, int currentDispCount) {
		if(sendMessage){
			return ONCE_LOAD_COUNT;
		}
		if (!nextBlock) { // 初期表示時
			return currentDispCount >= ONCE_LOAD_COUNT ? currentDispCount : ONCE_LOAD_COUNT; // 既に表示されている件数があれば、それを表示
		}
		return currentDispCount + ONCE_LOAD_COUNT; // 1ブロック分
	}

	/**
	 * The offset counts from the oldest row so the page ends at the newest. For a send reload with
	 * a total of 100, the offset is 70, giving the last 30 rows.
	 */
	private static int getOffset(boolean nextBlock, boolean sendMessage, int currentDispCount, int totalCount) {
		if(sendMessage){
			return totalCount - ONCE_LOAD_COUNT;
		}
		if (!nextBlock) { // 初期表示時
			// This branch only runs for a positive count below 30. With count 10 and total 100, 90
			// exceeds 30, so the offset becomes 70 and the page is rows 70–99. With total 35, the
			// offset is 25.
			if (currentDispCount < ONCE_LOAD_COUNT) {
				if( totalCount < ONCE_LOAD_COUNT ) {
					return 0; // 最初から表示
				}
				int offset = totalCount - currentDispCount;
				if (offset > ONCE_LOAD_COUNT) {
					return totalCount - ONCE_LOAD_COUNT;
				}
				return offset;
			}
			// With a count of 60 and a total of 100, the offset is 40 and the limit 60, covering
			// rows 40–99. With a total of 45, -15 is clamped to 0, and all rows are returned.
			int offset = totalCount - currentDispCount;
			if( totalCount > ONCE_LOAD_COUNT && totalCount - offset < ONCE_LOAD_COUNT ) {
				offset = ONCE_LOAD_COUNT;
			}
			else if( totalCount < ONCE_LOAD_COUNT && totalCount - offset < ONCE_LOAD_COUNT ) {
				offset = 0;
			}
			if (offset < 0) {
				offset = 0;
			}
			return offset;
		}
		// With a total of 100 and 30 shown, the offset is 40 and the limit 60, so rows 40–99 come
		// back: the shown block plus one older block. A negative offset is clamped to 0.
		int offset = totalCount - currentDispCount - ONCE_LOAD_COUNT;
		if (offset < 0) {
			offset = 0;
		}
		return offset;
	}


	/**
	 * セパレータ処理を行う
	 */
	
	private static class SeparatorManager {

		/**
		 * Used to format the separator text in the device's locale.
		 */
		final Context mContext;
		/**
		 * One Calendar is reused for every row; it uses the default time zone, which decides where
		 * a day boundary falls.
		 */
		Calendar cal = Calendar.getInstance();
		Date currDate = null;
		/**
		 * Midnight of the last day that received a separator; null means no separator has been
		 * emitted yet.
		 */
		Date headDate = null;
		
		public SeparatorManager(Context context) {
			mContext = context;
		}
		
		public void reset() {
			currDate = null;
			headDate = null;
		}
		
		/**
		 * Truncates the date to local midnight and returns a copy only when that day differs from
		 * headDate. Rows arrive in ascending time, so this marks the first message of each new
		 * day.
		 */
		private Date getSeparatorDate(Date date) {
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			currDate = cal.getTime();
			if (headDate == null || !headDate.equals(currDate)) {
				headDate = currDate;
				return (Date)headDate.clone();		
			}
			return null;
		}
		
		/**
		 * The label shows the weekday, date and year of headDate, which now equals the returned
		 * day.
		 */
		public ChatInfo getSeparatorChatInfo(Date date) {
			Date sepDate = getSeparatorDate(date);
			if (sepDate != null) {
				long millis = headDate.getTime();
				String sepStr = DateUtils.formatDateTime(mContext, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
				return new SystemChatInfo.SeparatorChatInfo(sepStr);
			}
			return null;
		}
	}
}
