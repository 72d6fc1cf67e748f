package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braratia.QuickAction.QuickAction;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseBallChatActivity extends ChatActivity implements 
	View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>,
	MessageReceivable {

    private ChatParam mChatParam;
    private String mTitle;
    private LinearLayout myMenuKeyboard;
    private LinearLayout mySwitchExtraPad;
    private EditTextMessage myMessage;
    private RelativeLayout mySend;
    private LinearLayout myMenuEmoji;
    private LinearLayout myMenuStamp;

    private boolean isDeletedFriend = false;
    private FriendPlazaUser mFriendPlazaUser;
    private List<GroupContactInfo> mGroupContactInfoList;

	private Handler mHandler = new Handler();
	
	@Override
	public boolean isFriendPlazaChat() {
	    // True exactly when a friend-plaza user is set.
	    return (mFriendPlazaUser != null) ? true : false;
	}

    /**
     * Asks the server whether messages may still go to mFriendPlazaUser, so that field must be set
     * before calling. Only a contact check with a "2000" reply runs the runnable; every other
     * outcome except codes 2001 to 2003 calls releaseSendMessage.
     */
    private void executeCheckUserStatus(final boolean isContact, final boolean shouldToast, final Runnable runnable) {
        // ネットワーク未接続
        if (!mApp.isNetworkAvailable() && shouldToast && isContact) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
            releaseSendMessage();
            return;
        }

        Bundle params = new Bundle();
        params.putLong("id", mFriendPlazaUser.id);
        // "is_contact" is sent only when true; when false the key is left out rather than sent as
        // false.
        if (isContact) {
            params.putBoolean("is_contact", isContact);
        }

        ApiRequester.executeParallel(mApp, "https://api.example/service/v1/friend_circle/send_confirm",
                BaseApiTaskWithToken.METHOD.POST, params, new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String aResponse) {
                if (TextUtils.isEmpty(aResponse)) {
                    // 応答が空の場合
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    releaseSendMessage();
                    return;
                }

                try {
                    JSONObject json = new JSONObject(aResponse);
                    // getInt and getString throw JSONException when "http_status" or "code" is
                    // missing, which lands in the catch below and releases the send.
                    if (json.getInt("http_status") == HttpURLConnection.HTTP_OK) {
                        // success
                        if (json.getString("code").equals("2000")) {
                            // A plain status check just releases the send on success; only a
                            // contact check hands control to the runnable, and a null runnable
                            // falls back to releasing.
                            if (isContact) {
                                if (runnable != null) {
                                    runnable.run();
                                } else {
                                    releaseSendMessage();
                                }
                            } else {
                                releaseSendMessage();
                            }
                            // エラーコード(2001)
                        } else if (json.getString("code").equals("2001")) {
                            if (shouldToast) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_err_friend_not_open), Toast.LENGTH_SHORT).show();
                            }
                            // Codes 2001, 2002 and 2003 set the flag without calling
                            // releaseSendMessage, and the input row is disabled below.
                            isDeletedFriend = true;

                            // エラーコード(2002)
                        } else if (json.getString("code").equals("2002")) {
                            if (shouldToast) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                            }
                            isDeletedFriend = true;
                            // エラーコード(2003)
                        } else if (json.getString("code").equals("2003") ) {
                            if (shouldToast) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_info_no_friend), Toast.LENGTH_SHORT).show();
                            }
                            isDeletedFriend = true;

                        } else {
                            releaseSendMessage();
                        }

                        // 友達ではない場合
                        if (isDeletedFriend) {
                            mySwitchExtraPad.setEnabled(false);
                            myMenuKeyboard.setEnabled(false);
                            myMessage.setHint(R.string.com_no_send);
                            myMessage.setEnabled(false);
                            mySend.setEnabled(false);
                            myMenuEmoji.setEnabled(false);
                            myMenuStamp.setEnabled(false);
                        }

                        // error
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
                        releaseSendMessage();
                    }
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                    releaseSendMessage();
                    return;
                }

            }
        });
    }

    private String targetGroup;

	public static abstract class ChatParam {}
	
	public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;
		public UserChatParam(String aTargetUser) {
	        this(aTargetUser, null);
        }

        public UserChatParam(String aTargetUser, Long aTargetUserId) {
	        this.targetUser = aTargetUser;
	        this.targetUserId = aTargetUserId;
        }

    }

	/**
	 * As a subclass of UserChatParam, an official chat is handled by every instanceof
	 * UserChatParam check, including the one in DrawParams.
	 */
	public static class OfficialChatParam extends UserChatParam {

        public OfficialChatParam(String aTargetUser) {
	        super(aTargetUser);
        }

    }

	public static abstract class PartyChatParam extends ChatParam {
	    public final String targetParty;
        public PartyChatParam(String aTargetParty) {
	        this.targetParty = aTargetParty;
        }
	}
	
	public static class OldPartyChatParam extends PartyChatParam {
	    final List<String> targetUserList;

	    public OldPartyChatParam(String aTargetParty, List<String> aTargetUserList) {
	        super(aTargetParty);
            this.targetUserList = aTargetUserList;
        }
	    
	}
	
	public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String aTargetParty) {
	        super(aTargetParty);
        }
	    
	}
	
	public static class GroupChatParam extends ChatParam {
	    public final String targetGroup;

	    public GroupChatParam(String aTargetGroup) {
	        this.targetGroup = aTargetGroup;
        }

    }

	public static class ChatParamFacotry {

        /**
         * Resolves the extras to a chat type in the order party, then group, then user list, and
         * returns null when nothing matches. For example, aTargetParty "party.x" gives
         * NewPartyChatParam without reading the database, while a non-empty aTargetParty without
         * that prefix and with no DbExchangeParty rows gives null.
         */
        public static ChatParam create(final SQLiteDatabase aDatabase, final Long aAID, String aTargetParty,
                String aTargetGroup, List<String> aTargetUserList, Long aTargetUserId) {
	        ChatParam param = null;

	        if (!TextUtils.isEmpty(aTargetParty)) {
                if (aTargetParty.startsWith("party.")) {
                    param = new NewPartyChatParam(aTargetParty);
                } else {
                    final List<DbExchangeParty> exchangeParties = DbExchangeParty.findByParty(aDatabase, aAID, aTargetParty);
                    if (exchangeParties.size() > 0) {
                        // The party name is taken from the first row, and each row adds one user.
                        final String targetParty = exchangeParties.get(0).party;
                        List<String> targetUserList = new ArrayList<String>();
                        for (final DbExchangeParty exchangeParty : exchangeParties) {
                            targetUserList.add(exchangeParty.user);
                        }
                        param = new OldPartyChatParam(targetParty, targetUserList);
                    }
                }
            } else if (!TextUtils.isEmpty(aTargetGroup)) {
                param = new GroupChatParam(aTargetGroup);
            } else if (aTargetUserList != null && aTargetUserList.size() > 0) {
	            // A single user becomes a one-to-one chat only with the "user.", "public." or
	            // "official." prefix; any other prefix leaves the result null.
	            if (aTargetUserList.size() == 1) {
	                String targetUser = aTargetUserList.get(0);
	                if (!TextUtils.isEmpty(targetUser)) {
	                    if (targetUser.startsWith("user.")
	                            || targetUser.startsWith("public.")) {

	                        if (aTargetUserId != null) {
	                            param = new UserChatParam(targetUser, aTargetUserId);
	                        } else {
	                            param = new UserChatParam(targetUser);
	                        }

	                    } else if (targetUser.startsWith("official.")) {
	                        // Official chats never carry a user id, even when aTargetUserId was
	                        // given.
	                        param = new OfficialChatParam(targetUser);
	                    }
	                }
	            } else {
	                // Several users are mapped to an existing party; the first returned row
	                // decides between the new and the old party type.
	                final List<DbExchangeParty> exchangeParties = DbExchangeParty.obtainByUsers(aDatabase, aAID, aTargetUserList);
	                if (exchangeParties.size() > 0) {
	                    final DbExchangeParty exchangeParty = exchangeParties.get(0);
	                    if (exchangeParty.party.startsWith("party.")) {
	                        param = new NewPartyChatParam(exchangeParty.party);
	                    } else {
	                        final String targetParty = exchangeParty.party;
	                        List<String> targetUserList = new ArrayList<String>();
	                        for (final DbExchangeParty exchangeParty2 : exchangeParties) {
	                            targetUserList.add(exchangeParty2.user);
	                        }
	                        param = new OldPartyChatParam(targetParty, targetUserList);
	                    }
	                }
	            }
	        }

	        return param;
	    }
    }

	/**
	 * title is copied from mTitle when the object is built, so later title changes are not
	 * reflected.
	 */
	public class DrawParams implements Serializable {
		String[] invitedList;
		String title = mTitle;
		String account;
		String nickname;
		String[] elements;
		String exchange_party;
		String exchange_user;
		String exchange_guser;
		boolean receiver ;
		
		public String[] getInvitedList() {
			return invitedList;
		}
	
		public String getTitle() {
			return title;
		}
		
		public String getAccount() {
			return account;
		}
	
		public String getNickname() {
			return nickname;
		}
	
		public String[] getElements() {
			return elements;
		}
	
		public String getExchange_party() {
			return exchange_party;
		}
	
		public String getExchange_user() {
			return exchange_user;
		}
	
		public String getExchange_guser() {
			return exchange_guser;
		}
	
		public boolean getReceiver() {
			return receiver;
		}

		public DrawParams(boolean  brec) {
			receiver = brec;
			
			long aid = mApp.getAID();
			SQLiteDatabase database = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
			account = mApp.getUsername();
			// The own nickname is looked up only for non-friend-plaza chats; for friend plaza it
			// stays null.
			if (mFriendPlazaUser == null) {
				String id = account + "@chat.example";
				DbPerson person = DbPerson.findByUser(database, aid, id);
				nickname = person.nickname;
			}
			
			// OfficialChatParam also makes is1 true. If mChatParam is null or of another type,
			// elements, invitedList and the exchange fields all stay null.
			boolean is1 = mChatParam instanceof UserChatParam;
			boolean is2 = mChatParam instanceof GroupChatParam;
			boolean is3 = mChatParam instanceof PartyChatParam;
			
    		if (is1) {
    			UserChatParam chatParam = (UserChatParam) mChatParam;
    			elements = new String[]{account, StringUtils.parseName(chatParam.targetUser)};
    			exchange_party="";
    			exchange_user=chatParam.targetUser;
    			exchange_guser="";
    			// For one-to-one chats elements and invitedList hold the same two names: the own
    			// account and the target's bare name, e.g. {"me", "bob"} for target "bob@host".
    			invitedList = new String[]{account, StringUtils.parseName(exchange_user)}; 
    		} else if (is2) {
    			GroupChatParam chatParam = (GroupChatParam) mChatParam;
    			elements = new String[]{StringUtils.parseName(chatParam.targetGroup)};
    			exchange_party="";
    			exchange_user="";
    			exchange_guser=chatParam.targetGroup;
    			// Only entries whose state is "member" are invited; with no contact list,
    			// invitedList stays null.
    			if (mGroupContactInfoList != null) {
    				List<String> list = new ArrayList<String>();
    				for (GroupContactInfo item : mGroupContactInfoList) {
    					if ("member".equals(item.state)) {
    						list.add(StringUtils.parseName(item.user));
    					}
    				}
    				invitedList = list.toArray(new String[list.size()]);
    			}
    		} else if (is3) {
    			PartyChatParam chatParam = (PartyChatParam) mChatParam;
    			// Unlike the other branches, elements holds the full party string, not a parsed
    			// name.
    			elements = new String[]{chatParam.targetParty};
    			exchange_party = chatParam.targetParty;
    			exchange_user = "";
    			exchange_guser = "";
    			// This local list shadows the field: the own account comes first, then one entry
    			// per party row, and the result is copied to the field at the end.
    			List<String> invitedList = new ArrayList<String>();
    			invitedList.add(account);
    			List<DbExchangeParty> exchangeParties = DbExchangeParty.findByParty(database, aid, chatParam.targetParty);
    			for (DbExchangeParty exchangeParty : exchangeParties) {
    				invitedList.add(StringUtils.parseName(exchangeParty.user));
    			}
    			this.invitedList = invitedList.toArray(new String[invitedList.size()]);
    		}
		}
	}

    private Runnable mRunnable;

    /**
     * Runs getDataScorePanel at once and then every 10 seconds (10000 ms) on mHandler. Because it
     * reposts through the mRunnable field, mHandler.removeCallbacks(mRunnable) is what stops the
     * loop.
     */
    private void createThread() {
        // 每10秒刷新比分面板
        mRunnable = new Runnable() {
            @Override
            public void run() {
                getDataScorePanel();
                Log.d("--------------------", "11111111~~~~~~~~~~~~~~~");
                mHandler.postDelayed(mRunnable, 10000);
            }
        };
        mHandler.post(mRunnable);
    }

    private BroadcastReceiver mMqttConnectedReceiver;

    /**
     * Handles only the first MQTT connect success: it flushes the send queue and unregisters
     * itself. It unregisters the mMqttConnectedReceiver field, so that field must hold the
     * instance registered with LocalBroadcastManager.
     */
    private class MqttConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(intent.getAction())) {
                getCoreService().procReadSendQueueAsync();
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
            }
        }
    }

	private void addMainPadding() {
        
    }

    private void showDownloadFailedDialog(String message) {

        // Not cancelable, so back presses and outside touches do not close it; only OK does.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View v) {
            doBackToMain();
        }

        @Override
        public void onClickBtnRight(View v) {
            getDataQRCode();
        }
    }

    private interface ActionResultListener<T> {
        void onAction(T aData);
    }

    /**
     * Re-declares run as abstract so each concrete quick action must supply its own work.
     */
    private static abstract class RunnableQuickAction extends QuickAction implements Runnable {
        public RunnableQuickAction(Context context, int drawableId, CharSequence title) {
            super(context, drawableId, title);
        }

        @Override
        public abstract void run();
    }
}
