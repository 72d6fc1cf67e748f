package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.braratia.QuickAction.QuickAction;
import com.braratia.QuickAction.QuickActionBar;
import com.braratia.QuickAction.QuickActionWidget;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.painter.PainterActivity;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseBallChatActivity extends ChatActivity implements View.OnClickListener, 
		LoaderManager.LoaderCallbacks<Map<String,Object>>, MessageReceivable {

	/**
	 * The single-argument constructor leaves targetUserId null, so code reading it must allow for
	 * that.
	 */
	public static class UserChatParam extends ChatParam {
		public final String targetUser;
		final Long targetUserId;

		public UserChatParam(String targetUser){
			this(targetUser,null);
		}
		
		public UserChatParam(String targetUser,Long targetUserId) {
			this.targetUser = targetUser;
			this.targetUserId = targetUserId; 
		}

	}

	public static class GroupChatParam extends ChatParam {
		public final String targetGroup;

		public GroupChatParam(String targetGroup) {
			this.targetGroup = targetGroup;
		}
	}

	public static class NewPartyChatParam extends PartyChatParam {
		public NewPartyChatParam(String targetParty) {
			super(targetParty);
		}
	}
	
	public static abstract class PartyChatParam extends ChatParam{
		public final String targetParty;
		
		public PartyChatParam(String targetParty){
			this.targetParty = targetParty;
		}
		
	}

	/**
	 * This is the base type for the chat target. The concrete subclass decides which menus,
	 * refresh matching and draw extras apply.
	 */
	public static abstract class ChatParam {
	}
	
	private boolean mBlocked = false;
	private boolean isTconnectUser = false;
	private boolean isPublicAccount = false;
	private ChatParam mChatParam;
	private String mExtraFrom;
	private FriendPlazaUser mFriendPlazaUser;
	private QuickActionBar mQuickActionGrid;
	private String targetGroup;
	private String mTargetBuniq;
	
	// set when a message arrives while the keyguard restricts input
	private boolean mRefreshAtFocusChanged =  false;

	/**
	 * This runs on the main handler and is shared, so removeCallbacks can cancel a pending
	 * refresh.
	 */
	private final Runnable mTaskForRefresh = new Runnable() {
		public void run() {
			Logger.dbg("task", "mTaskForRefresh#run");
			doRefresh(false, true, false);
		}
	};

	/**
	 * This is a menu entry that carries its own action, so a click can run it without a lookup.
	 */
	private abstract static class RunnableQuickAction extends QuickAction implements Runnable{

		public RunnableQuickAction(Context ctx, int icon, CharSequence title) {
			super(ctx, icon, title);
		}

		@Override
		public abstract void run();

	};
	
	@Override
	public void doCallVideoGet(final String tid) {
		// The task is built and started from the main handler, so callers on any thread end up
		// launching it from the main thread.
		mMainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				final MovieParam param = new MovieParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "get";
				param.fid = tid;

				AsyncTaskExecutionHelper.executeParallel(
						new MovieTask(getActivity(), getString(R.string.com_inReceiving)) {
							@Override
							protected void onPostExecute(MovieResult result) {
								super.onPostExecute(result);
								
								String msg = null;
								// A null result is read as a lost connection, not a server error.
								if ( result == null ) {
									msg = getString(R.string.msg_networkDisconnected);
								} else {
									if ( "ok".equals(result.status) ) {
										// The empty string marks success. The saved toast is
										// already shown, so the toast at the end is skipped.
										msg = "";
										Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_LONG).show();
									} else {
										// The detail is split on "/"; for example,
										// "system/file/not_found" gives three tokens and the
										// expired message. Fewer than three tokens skips the match
										// and falls through to the generic failure.
										final String[] token = TextUtils.split(result.detail, "/");
										if ( token.length > 2 
												&& "system".equals(token[0]) 
												&& "file".equals(token[1])
												&& "not_found".equals(token[2]) ) {
											msg = getString(R.string.msg_err_expired);
										}
										if (msg == null) {
											msg = getString(R.string.msg_err_failedToSave);
										}
									}
								}
								
								if ( msg == null ) {
									msg = getString(R.string.msg_serverBusy);
								}
								
								if(!TextUtils.isEmpty(msg)) {
									Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
								}
							}
				
						}, param);
			}
		});
	}

	/**
	 * The painter screen only opens for unblocked, ordinary accounts allowed to use illustration
	 * or draw chat.
	 */
	private void doStartPainter(boolean continuing) {
		if (mBlocked || isTconnectUser || isPublicAccount || !canUseIllustOrDrawChat()) return;
		
		// The painter always writes to the same cache file, so each drawing overwrites the
		// previous one.
		final Uri uri = Uri.fromFile(new File(getCacheDir(), "painted.image"));

		final Intent intent = new Intent(getApplicationContext(), PainterActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);
		intent.putExtra("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		intent.putExtra("extra_no_contents_text", R.string.com_noSendData);
		intent.putExtra("extra_done_text", R.string.com_send);
		intent.putExtra("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
		intent.putExtra("extra_back_text", R.string.com_back);
		intent.putExtra("extra_back_confirm_text", R.string.msg_confrim_exit);
		intent.putExtra("extra_from_continued", continuing);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// The request code 30 is what the result of this launch comes back with. Other launches
		// here use 40, 50, 21, 60 and 80.
		startActivityForResult(intent, 30);
	}
	
	private void doStartGreeting(boolean continuing, String bgImg, String charaImg, String others, String calaText, float calaX, float calaY) {
		if (mBlocked || isTconnectUser || isPublicAccount) return;
		final Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);

		intent.putExtra(App.EXTRA_GROUP, targetGroup);
		intent.putExtra("GREETING_BG", bgImg);
		intent.putExtra("GREETING_CHARA", charaImg);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", calaText);
		intent.putExtra("GREETING_CALIGRA_X", calaX);
		intent.putExtra("GREETING_CALIGRA_Y", calaY);
		intent.putExtra("restore", continuing);
		startActivityForResult(intent, 40);
	}
	
	private void doStartGreeting(boolean continuing) {
		if (mBlocked || isTconnectUser || isPublicAccount) return;
		final Intent intent = new Intent(getApplicationContext(), GreetingActivity.class);

		intent.putExtra("restore", continuing);
		startActivityForResult(intent, 40);
	}
	
	@Override
	public void doStartPreview(String bgImg, String charaImg, String others, String calaText, float calaX, float calaY) {
		final Intent intent = new Intent(getApplicationContext(), GreetingPreviewActivity.class);
		intent.putExtra("GREETING_BG", bgImg);
		intent.putExtra("GREETING_CHARA", charaImg);
		intent.putExtra("GREETING_OTHERS", others);
		intent.putExtra("GREETING_CALIGRA", calaText);
		intent.putExtra("GREETING_CALIGRA_X", calaX);
		intent.putExtra("GREETING_CALIGRA_Y", calaY);
		intent.putExtra("call_from", 1);
		startActivityForResult(intent, 50);
	}
	
	@Override
	public void doStartDraw(boolean continuing){
		
		if (mBlocked || isTconnectUser || isPublicAccount || !canUseIllustOrDrawChat()) return;
		
		// A continued drawing is only resumed when the screen was opened from the notify dialog.
		// Clearing the flag below makes any later continued call return here.
		if (continuing && !"FROM_NOTIFY_DIALOG".equals(mExtraFrom)) {
			return;
		}
		
		// flag off
		mExtraFrom = null;
		final DrawParams pm = new DrawParams(continuing);
		final String[] elements = pm.getElements();
		final String nickname = pm.getNickname();
		final String account = pm.getAccount();
		final String title = pm.getTitle();
		final String[] invitedList = pm.getInvitedList();
		
		Bundle extrasWithMember = new Bundle();
		// This is false when no chat param is set. No drawing screen starts then, but the bottom
		// panel is still closed.
		boolean isSuccess = getSuccessful();
		// member information
		extrasWithMember.putString(App.EXTRA_PARTY, pm.getExchange_party());
		extrasWithMember.putString(App.EXTRA_USER,pm.getExchange_user());
		extrasWithMember.putString(App.EXTRA_GROUP,pm.getExchange_guser());
		
		if(isSuccess)
		{
			mApp.setShowDrawChatTarget(null);
			final Intent intent = mApp.getPrivateDrawIntent(elements, nickname, account, title, invitedList, mFriendPlazaUser, continuing, extrasWithMember);
	        startActivity(intent);
		}
        
		doCloseBottom();
		
	}
	
	/**
	 * This is true only for the three known param types.
	 */
	private boolean getSuccessful() {
		boolean isSuccess = false;
		if(mChatParam instanceof UserChatParam){
			isSuccess = true;
		} else if(mChatParam instanceof GroupChatParam){
			isSuccess = true;
		} else if(mChatParam instanceof PartyChatParam){
			isSuccess = true;
		}
		return isSuccess;
	}
	
	private void doStartContact() {
		if ( mBlocked || isTconnectUser || isPublicAccount ) return;

		final Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
		intent.putExtra(App.EXTRA_GROUP, targetGroup);
		
		startActivityForResult(intent, 80);
	}

	private void doStartScrapBook() {
		final Intent intent = new Intent(getApplicationContext(), ScrapBookActivity.class);
		try{
			// The blocked check is inside the try, so a blocked user gets no launch and no error.
			if(mBlocked) return;
			
			intent.putExtra(App.EXTRA_GROUP, targetGroup);
			
			intent.putExtras(getDrawPainterParams());
			
			startActivityForResult(intent, 21);
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The extras are put on the scrap book intent, carrying both the painter settings and the
	 * drawing target.
	 */
	private Bundle getDrawPainterParams() {
		final DrawParams pm = new DrawParams(false);
		Bundle bundle = new Bundle();
		
		// painter information
        bundle.putInt("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        bundle.putInt("extra_no_contents_text", R.string.com_noSendData);
        bundle.putInt("extra_done_text", R.string.com_send);
        bundle.putInt("extra_done_confirm_text", R.string.msg_confrim_sendPicture);
        bundle.putInt("extra_back_text", R.string.com_back);
        bundle.putInt("extra_back_confirm_text", R.string.msg_confrim_exit);
        bundle.putBoolean("extra_from_continued", false);
		
     	// member information
     	bundle.putString(App.EXTRA_PARTY,pm.getExchange_party());
     	bundle.putString(App.EXTRA_GROUP,pm.getExchange_guser());
     	bundle.putString(App.EXTRA_USER, pm.getExchange_user());

     	// draw information
        bundle.putString("draw.url", "http://chat-service.example:8080/draw/private");
        bundle.putString("draw.act", "team");
        bundle.putStringArray("draw.elements", pm.getElements());
        bundle.putString("draw.nickname", pm.getNickname());
        bundle.putString("draw.account", pm.getAccount());
        bundle.putString("draw.title", pm.getTitle());
        bundle.putBoolean("draw.feature_image", true);
        bundle.putBoolean("draw.feature_receiver", pm.getReceiver());
        bundle.putStringArray("draw.invited_list", pm.getInvitedList());
        
        // Only the first matching type is added. A NewPartyChatParam is a PartyChatParam, so it
        // goes under "party".
        if (mChatParam instanceof PartyChatParam) {
            final PartyChatParam pcpm = (PartyChatParam) mChatParam;
            final String party = pcpm.targetParty;
            bundle.putString("party", party);
        } else if (mChatParam instanceof GroupChatParam) {
            final GroupChatParam gcpm = (GroupChatParam) mChatParam;
            final String group = gcpm.targetGroup;
            bundle.putString("group", group);
        } else if (mChatParam instanceof UserChatParam) {
            final UserChatParam ucpm = (UserChatParam) mChatParam;
            final String targetUser = ucpm.targetUser;
            bundle.putString("user", targetUser);
        }
        
        // draw default parameter
     	bundle.putString("ChatParam",null);
     	
     	bundle.putLong("aid", mApp.getAID());
     	// This is false when the target is null or empty.
     	bundle.putBoolean("biz", !TextUtils.isEmpty(mTargetBuniq));

		return bundle;
	}

	private boolean inKeyguardRestrictedInputMode() {
		return CtxUtil.getKeyguardManager(getApplicationContext()).inKeyguardRestrictedInputMode();
	}
	
	/**
	 * Removing and posting happen together, so two callers cannot both leave a pending run.
	 */
	private synchronized void doQueueRefresh() {
		// This debounces refreshes. Dropping any pending run and posting again means a burst of
		// messages gives one refresh, 200 ms after the last one.
		mMainHandler.removeCallbacks(mTaskForRefresh);
		mMainHandler.postDelayed(mTaskForRefresh, 200);
	}

	@Override
	public void doMessageReceived(String party, String group, String user, long userId) {
		
		boolean doRefresh = false;

		// While the keyguard restricts input, nothing is queued. The flag only records that a
		// refresh is owed later, whatever chat the message was for.
		if ( inKeyguardRestrictedInputMode() ) {
			mRefreshAtFocusChanged = true;
		} else {
			if (mChatParam instanceof PartyChatParam ) {
				final PartyChatParam pcpm = (PartyChatParam) mChatParam;
				// Matching is by equals on the target, so a null incoming party never matches. A
				// null target would throw.
				if ( pcpm.targetParty.equals(party) ) {
					doRefresh = true;
				}
			} else if ( mChatParam instanceof GroupChatParam ) {
				final GroupChatParam gcpm = (GroupChatParam) mChatParam;
				if ( gcpm.targetGroup.equals(group) ) {
					
					Bundle args = new Bundle();
					args.putLong("aid", mApp.getAID());
					// Only the part before the first "@" is passed to the loader; for example,
					// "abc@host" becomes "abc". A name without "@" is passed whole.
					args.putString("group", group.split("@")[0]);
					
					// The group loader is only restarted if it already exists. This path never
					// creates it.
					Loader<?> loader = getSupportLoaderManager().getLoader(1);
					if(loader != null){
						getSupportLoaderManager().restartLoader(1, args, mLoaderCallbacksGroup);
					}
					
					doRefresh = true;
				}
			} else if ( mChatParam instanceof UserChatParam ){
				final UserChatParam ucpm = (UserChatParam) mChatParam;
				if(ucpm.targetUser.equals(user)){
					doRefresh = true;
				}
			} else if ( mChatParam instanceof UserChatParam && isFriendPlazaChat() ) {
				if(((UserChatParam) mChatParam).targetUserId.longValue() == userId){
					doRefresh = true;
				}
			}
		}

		if ( doRefresh ) {
			doQueueRefresh();
		}
	}
	
	private void prepareQuickActionGrid() {
		
		// The menu is built only once. Its entries follow the chat param at that time and are not
		// rebuilt if the param changes later.
		if ( mQuickActionGrid == null ) {
			mQuickActionGrid = new QuickActionBar(this);
			mQuickActionGrid.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BG"));
			mQuickActionGrid.setTextColorResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_TEXT"));
			
			final List<QuickAction> actions = new ArrayList<QuickAction>();
			
			if ( mChatParam instanceof BaseBallChatActivity.GroupChatParam) {
				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), 
						getString(R.string.com_invite) ) {
					public void run() { doShowGroupInvite(); }
				});

				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), 
						getString(R.string.com_leave_group) ) {
					public void run() { doShowGroupLeave(); }
				});

				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDIT"), 
						getString(R.string.com_edit) ) {
					public void run() { doShowEditGroup(); }
				});

			}
			
			// Only NewPartyChatParam gets invite and leave entries. Any other party param gets
			// only the background entry.
			if (mChatParam instanceof BaseBallChatActivity.NewPartyChatParam) {
				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), 
						getString(R.string.com_invite) ) {
					public void run() { doShowPartyEntry(); }
				});

				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_LEAVE"), 
						getString(R.string.com_leave_party) ) {
					public void run() { doShowPartyLeave(); }
				});
			}
			
			if ( mChatParam instanceof BaseBallChatActivity.UserChatParam ) {
				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_INVITE"), 
						getString(R.string.com_invite) ) {
					public void run() { doShowPartyOpen(); }
				});
					
				actions.add(new RunnableQuickAction(this, 
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BLOCK"), 
						getString(R.string.com_block) ) {
					public void run() { doBlockUser(); }
				});
				actions.add(new RunnableQuickAction(this,
						ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_EDITNAME"),
						getString(R.string.com_topeditname)) {

					@Override
					public void run() {
						final Intent intent = new Intent(getApplicationContext(), EditNameActivity.class);
						intent.putExtra(App.EXTRA_USER, ((UserChatParam) mChatParam).targetUser);
						startActivity(intent);
					}
				});
			}
			
			// The background entry is added last for every chat type, so the menu is never empty.
			actions.add(new RunnableQuickAction(this, 
					ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_TOPMENU_BGSETTING"), 
					getString(R.string.com_setting_background) ) {
				public void run() { doShowEditBackground(); }
			});

			for ( QuickAction quick : actions ) {
				mQuickActionGrid.addQuickAction(quick);
				
			}
			
			mQuickActionGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {
					
					// The position indexes the actions in the order they were added, which matches
					// the order given to the bar. Out-of-range positions are ignored.
					if ( actions.size() > position ) {
						final QuickAction action = actions.get(position);
						
						if ( action instanceof RunnableQuickAction ) {
							RunnableQuickAction ra = (RunnableQuickAction) action;
							// When already on the UI thread, runOnUiThread runs the action at once
							// rather than queueing it.
							runOnUiThread( ra );
						}
					}
					
				}
			});
			
			mQuickActionGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
		}
		
	}
	
	private void doShowPhrase() {
		
		if ( mBlocked || isTconnectUser || isPublicAccount ) return;
		
		final String[] str_items = mApp.getUserCustomMessageList();
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setNegativeButton(android.R.string.cancel, null)
		.setItems(str_items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Only the first four entries can be sent. Entries that are blank after trimming
				// send nothing.
				if ( which < 4 ) {
					String str = str_items[which].trim();
					if ( str.length() > 0 ) {
						doSendPlain(str);
					}
				}
				
			}
		}).setTitle(R.string.com_fixedPhrase);
		
		builder.setPositiveButton( R.string.com_edit, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Intent intent = new Intent(getApplicationContext(), EditCustomMessageActivity.class);
				intent.putExtra(App.EXTRA_GROUP, targetGroup);
				startActivity(intent);
			}
		});
		
		builder.show();
	}
	
	private void doShowPartyEntry(){
		final Intent intent = new Intent(getApplicationContext(),ContactSelectActivity.class);
		intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
		final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
		// This is reached only from the NewPartyChatParam menu entry. Any other param type would
		// throw ClassCastException here.
		final PartyChatParam pcpm = (NewPartyChatParam) mChatParam;
		final List<DbExchangeParty> li = DbExchangeParty.findByParty(db,mApp.getAID(), pcpm.targetParty);
		final ArrayList<String> partyMembers = new ArrayList<String>();
		// Members are taken as stored, so duplicate rows give duplicate names in the list.
		for (final DbExchangeParty dep : li) {
			partyMembers.add(dep.user);
		}
		intent.putStringArrayListExtra(App.EXTRA_PARTY_MEMBER_LIST, partyMembers);
		
		startActivityForResult(intent, 60);
	}
}
