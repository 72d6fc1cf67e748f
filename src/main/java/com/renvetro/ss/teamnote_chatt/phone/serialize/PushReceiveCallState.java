/*
 * Holds a pushed call-state event and maps it to display text and an icon. Each of the three
 * methods checks notification first, where "busy" and "incoming" take priority. Only for any other
 * value does it branch on message_status against the PhoneService MESSAGE_STATUS codes.
 * Constant-first equals calls let a null notification or message_status fall through to the
 * default branch.
 */
package com.renvetro.ss.teamnote_chatt.phone.serialize;

import android.content.Context;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.entity.OutputPlain;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.service.PhoneService.MESSAGE_STATUS;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;

public class PushReceiveCallState {
	/**
	 * Compared against the status strings of PhoneService.MESSAGE_STATUS.
	 */
	public String message_status;
	/**
	 * Only "busy" and "incoming" are treated specially, and either overrides message_status.
	 */
	public String notification;
	public String call_category;
	public String sender_username;
	/**
	 * Used as-is in the chat text and formatted into the list text when the call ended normally.
	 */
	public String talking_time;

	public long call_id;
	public int sip_profile_id;
	public String username;
	public String nickname;
	public String type;
	public int draw_room_id;
	public String draw_room_sip_id;

	public CallStateSIP sip;
	
	/**
	 * Builds the short chat-line text for the event. It returns a localized string except on
	 * SUCCESS_END, where it returns talking_time unchanged.
	 */
	public String getChatMessage(Context context){
		
		App myApp = (App) context.getApplicationContext();
		
		String message;

		if( "busy".equals(notification) ) {
			// On a busy event, the user who sent it sees "no response" and everyone else sees
			// "missed call". sender_username must be non-null here.
			if( sender_username.equals(myApp.getUsername()) ){
				message = context.getString(R.string.msg_info_normal_freecall_chat_noresponse);
			}else{
				message = context.getString(R.string.msg_info_normal_freecall_chat_missedcall);
			}
		}else if( "incoming".equals(notification)){
			message = context.getString(R.string.msg_info_normal_freecall_chat_incomingoff);
		}else{

			// Tested in order, so the first matching status wins. An unknown or null status falls
			// through to the default text.
			if( MESSAGE_STATUS.NO_RESPONSE.status.equals(message_status)) {
				message = context.getString(R.string.msg_info_normal_freecall_chat_noresponse);
			}else if ( MESSAGE_STATUS.MISSED_CALL.status.equals(message_status)) {
				message = context.getString(R.string.msg_info_normal_freecall_chat_missedcall);
			}else if ( MESSAGE_STATUS.CANCEL.status.equals(message_status)) {
				message = context.getString(R.string.msg_info_normal_freecall_chat_cancel);
			}else if ( MESSAGE_STATUS.SUCCESS_END.status.equals(message_status)) {
				// Unlike getNotifyMessage, the raw talking_time is returned without a template,
				// and it may be null.
				message = talking_time;
			}else if ( MESSAGE_STATUS.UNEXPECTED_END.status.equals(message_status)) {
				message = context.getString(R.string.msg_info_normal_freecall_chat_unexpected);
			}else {
				message = context.getString(R.string.msg_info_normal_freecall_chat_default);
			}
		}

		return message;
	}


	/**
	 * Builds the list or notification text for the event. Every branch but one returns plain text.
	 * An incoming event seen by someone other than the sender returns a JSON-encoded OutputPlain
	 * instead, so callers must handle both shapes.
	 */
	public String getNotifyMessage(Context context){

		App myApp = (App) context.getApplicationContext();
		// A new NameManager is built on every call, though only the incoming branch uses it.
		NameManager nameManager = new NameManager(myApp);
		String message;

		if( "busy".equals(notification)){
			if( sender_username.equals(myApp.getUsername()) ){
				message = context.getString(R.string.msg_info_normal_freecall_list_noresponse);
			}else{
				message = context.getString(R.string.msg_info_normal_freecall_list_missedcall);
			}
		}else if( "incoming".equals(notification)){
			// Resolves the sender's display name through NameManager. The local nickname shadows
			// the field of the same name.
			String nickname = nameManager.getPriorityName(sender_username);
			if(sender_username.equals(myApp.getUsername() )){
				message = context.getString(R.string.msg_info_normal_freecall_list_incomingoff_sender, nickname);
			}else{
				// The receiver gets two texts, one for the list and one for the push notification,
				// both bundled in one JSON string.
				OutputPlain out = new OutputPlain();
				out.list_message = context.getString(R.string.msg_info_normal_freecall_list_incomingoff_receiver, nickname);
				out.notification_message = context.getString(R.string.msg_info_normal_freecall_push_missedcall, nickname);
				Gson gson = new Gson();
				message = gson.toJson(out);
			}
		}else {

			if( MESSAGE_STATUS.NO_RESPONSE.status.equals(message_status) ) {
				message = context.getString(R.string.msg_info_normal_freecall_list_noresponse);
			}else if ( MESSAGE_STATUS.MISSED_CALL.status.equals(message_status)) {
				message = context.getString(R.string.msg_info_normal_freecall_list_missedcall);
			}else if ( MESSAGE_STATUS.CANCEL.status.equals(message_status)) {
				message = context.getString(R.string.msg_info_normal_freecall_list_cancel);
			}else if ( MESSAGE_STATUS.SUCCESS_END.status.equals(message_status)){
				// The talking time is inserted into the conversation template, unlike the chat
				// text.
				message = context.getString(R.string.msg_info_normal_freecall_list_conversation, talking_time );
			}else if ( MESSAGE_STATUS.UNEXPECTED_END.status.equals(message_status)) {
				message = context.getString(R.string.msg_info_normal_freecall_list_unexpected);
			}else {
				message = context.getString(R.string.msg_info_normal_freecall_list_default);
			}
		}

		return message;
	}

	/**
	 * Picks a themed phone-button resource id for the current theme. Busy and incoming events map
	 * to PHONE_BUTTON_DISABLE. SUCCESS_END and any unknown status map to PHONE_BUTTON_READY. The
	 * other three statuses map to PHONE_BUTTON_WAITROOMIN.
	 */
	public int getImageResourceId(Context context){
		int imageResourceId;
		App myApp = (App) context.getApplicationContext();
		
		
		if( "busy".equals(notification) ) {
			imageResourceId =  ThemeUtil.getResourceId(myApp.getThemeId(), "PHONE_BUTTON_DISABLE");
		}else if( "incoming".equals(notification)){
			imageResourceId =  ThemeUtil.getResourceId(myApp.getThemeId(), "PHONE_BUTTON_DISABLE");
		}else{

			if( MESSAGE_STATUS.NO_RESPONSE.status.equals(message_status) ){
				imageResourceId =  ThemeUtil.getResourceId(myApp.getThemeId(), "PHONE_BUTTON_WAITROOMIN");
			}else if( MESSAGE_STATUS.MISSED_CALL.status.equals(message_status)) {
				imageResourceId =  ThemeUtil.getResourceId(myApp.getThemeId(), "PHONE_BUTTON_WAITROOMIN");
			}else if( MESSAGE_STATUS.CANCEL.status.equals(message_status)) {
				imageResourceId =  ThemeUtil.getResourceId(myApp.getThemeId(), "PHONE_BUTTON_WAITROOMIN");
			}else if( MESSAGE_STATUS.SUCCESS_END.status.equals(message_status)){
				imageResourceId = ThemeUtil.getResourceId(myApp.getThemeId(), "PHONE_BUTTON_READY");
			}else if( MESSAGE_STATUS.UNEXPECTED_END.status.equals(message_status)) {
				imageResourceId =  ThemeUtil.getResourceId(myApp.getThemeId(), "PHONE_BUTTON_WAITROOMIN");
			}else{
				imageResourceId =  ThemeUtil.getResourceId(myApp.getThemeId(), "PHONE_BUTTON_READY");
			}
		}
			
		return imageResourceId;
	}
}
