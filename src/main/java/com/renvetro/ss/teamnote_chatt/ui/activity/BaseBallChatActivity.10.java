package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseBallChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

	/**
	 * Base type for the chat kinds. Each action downcasts mChatParam to the subtype it expects, so
	 * an action must only be offered for the matching chat kind.
	 */
	public static abstract class ChatParam {
	}
	public static class UserChatParam extends ChatParam {
		public final String targetUser;
		final Long targetUserId;
		public UserChatParam(final String targetUser) {
			this(targetUser, null);
		}
		public UserChatParam(final String targetUser, final Long targetUserId) {
			this.targetUser = targetUser;
			this.targetUserId = targetUserId;
		}
	}
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }
    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;
        public OldPartyChatParam(final String targetParty, final List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }
	public static class GroupChatParam extends ChatParam {
		public final String targetGroup;
		public GroupChatParam(final String targetGroup) {
			this.targetGroup = targetGroup;
		}
	}
	/**
	 * Reports an action's outcome back to the dialog that started it.
	 */
	private interface ActionResultListener<T> {
        void onAction(T result);
    }

	private PhotoManager mPhotoManager;
    private ChatParam mChatParam;
    private String targetGroup;
    private List<GroupContactInfo> mGroupContactInfoList;

    private ViewGroup myGroupOverlay;
    private Animation mAnimMoveInTop;
    private ProgressDialog mProgressDialog;

    /**
     * Asks for confirmation first. The leave request starts only after the positive button, and
     * cancel or back only dismisses.
     */
    private void doShowPartyLeave() {
		new CustomAlertDialog.Builder(getActivity())
			.setMessage(R.string.msg_confirm_leave_party)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.com_leave_party, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					doPartyLeave(new ActionResultListener<Boolean>() {
						@Override
						public void onAction(Boolean result) {
							// Local rows for the party are removed only after the server confirms
							// the leave. The office flag selects which chat-room storage is
							// cleared.
							if (result) {
								final Long aid = mApp.getAID();
								final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
								final boolean officeChatRoom = "office".equals(mApp.getAppMode());
								DbExchange.deleteByParty(db, aid, ((NewPartyChatParam)mChatParam).targetParty, officeChatRoom);
								DbLatestMessage.deleteByParty(db, aid, ((NewPartyChatParam)mChatParam).targetParty, officeChatRoom);

								doBackToMain();
							}
						}
					});
				}
			}).create().show();
	}

	private void doShowPartyOpen() {
		final Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
		intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));

		// Only a one-to-one chat excludes its partner from the contact picker. Other chat types
		// send no exclude list.
		if (mChatParam instanceof UserChatParam) {
			final String targetUser = ((UserChatParam)mChatParam).targetUser;
			final ArrayList<String> excludeList = new ArrayList<String>(1);
			excludeList.add(targetUser);
			intent.putExtra(App.EXTRA_EXCLUDE_LIST, excludeList);
		}

		// Request code 70 identifies this picker's result.
		startActivityForResult(intent, 70);
	}

	private void doPartyEntry(final List<String> memberList) {
		final Bundle apiBundle = new Bundle();
		apiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
		apiBundle.putString("mode", "entry");
		apiBundle.putString("username", mApp.getUsername());
		apiBundle.putString("password", mApp.getPassword());
		apiBundle.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);
		// The members are sent as a "members[]" array parameter, one value per name.
		apiBundle.putStringArray("members[]", memberList.toArray(new String[memberList.size()]));

		ApiHelper.call(this, "https://service.example/api/001/party.php", apiBundle, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject result) {
				Toast.makeText(getApplicationContext(), R.string.msg_info_invited, Toast.LENGTH_SHORT)
					.show();
				return true;
			}
			@Override
			public void onFailure(JSONObject result) {
				if (result == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
					.show();
				}
			}
		});
	}

	private void doPartyOpen(final List<String> memberList) {
		final Bundle apiBundle = new Bundle();
		apiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
		apiBundle.putString("mode", "open");
		apiBundle.putString("username", mApp.getUsername());
		apiBundle.putString("password", mApp.getPassword());
		apiBundle.putStringArray("members[]", memberList.toArray(new String[memberList.size()]));

		ApiHelper.call(this, "https://service.example/api/001/party.php", apiBundle, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject result) {
				result.optString("mode");
				final String targetParty = result.optString("partyname");
				final JSONArray jsonUserList = result.optJSONArray("userList");

				boolean participated = false;
				final String username = mApp.getUsername();
				final Set<String> memberSet = new HashSet<String>();
				// The current user only marks participation and is never added to memberSet. Every
				// other non-empty name gets the messaging domain appended.
				if ((jsonUserList != null) && (0 < jsonUserList.length())) {
					for (int i = 0, iMax = jsonUserList.length(); i < iMax; i++) {
						final String member = jsonUserList.optString(i);
						if (!TextUtils.isEmpty(member)) {
							if (username.equals(member)) {
								participated = true;
							} else {
								memberSet.add(member + "@messaging.example");
							}
						}
					}
				}

				// If the server's user list lacks the current user, no party is prepared and
				// onSuccess returns false.
				if (participated) {
					boolean success = false;
					// The party is stamped with the current time. The office flag follows the app
					// mode.
					success = mApp.prepareParty(new Date(), mApp.getUsername(), targetParty, memberSet, "office".equals(mApp.getAppMode()));
					if (success) {
						// 遷移先に渡すパラメタ設定
						final Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
						intent.putExtra(App.EXTRA_PARTY, targetParty);

						startActivity(intent);
					}

					return success;
				} else {
					return false;
				}
			}
			@Override
			public void onFailure(JSONObject result) {
				if (result == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
					.show();
				}
			}
		});
	}

	private void doPartyLeave(final ActionResultListener<Boolean> listener) {
		final Bundle apiBundle = new Bundle();
		apiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
		apiBundle.putString("mode", "leave");
		apiBundle.putString("username", mApp.getUsername());
		apiBundle.putString("password", mApp.getPassword());
		apiBundle.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);

		// Runs on the parallel executor. The dialog is shown before the request and dismissed when
		// the result arrives, whatever the outcome.
		AsyncTaskExecutionHelper.executeParallel(new BaseJsonTask("https://service.example/api/001/party.php", getActivity()) {
			// This dialog belongs to the task and shadows the activity field of the same name.
			private ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(BaseBallChatActivity.this.getActivity());
				mProgressDialog.setMessage(BaseBallChatActivity.this.getText(R.string.msg_inProgress));
				// Not cancelable, so the user cannot dismiss it while the request is running.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				mProgressDialog.dismiss();

				String message = null;
				if ((result != null) && "ok".equals(result.optString("status"))) {
					message = "";
				}
				// message acts as a three-way flag. null means failure and is replaced by an error
				// text, and "" means success. Only status "ok" yields "", so the listener gets
				// true only in that case, and no toast is shown then.
				if (message == null) {
					message = BaseBallChatActivity.this.getString(R.string.msg_err_failed_checkConnection);
				}
				if (!TextUtils.isEmpty(message)) {
					Toast.makeText(BaseBallChatActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				if (listener != null) {
					listener.onAction(TextUtils.isEmpty(message));
				}
			}
		}, apiBundle);
	}

	private void doShowGroupInvite() {
		final Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
		intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);
		startActivity(intent);
	}

	private void doShowEditGroup() {
		final Intent intent = new Intent(getApplicationContext(), GroupEditActivity.class);
		intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);

		final ArrayList<String> memberList = new ArrayList<String>();
		final ArrayList<String> inviteList = new ArrayList<String>();
		// Null entries and states other than "member" and "invite" are left out of both lists. The
		// list itself must be non-null here.
		for (final GroupContactInfo info : mGroupContactInfoList) {
			if (info != null) {
				if ("member".equals(info.state)) {
					memberList.add(info.user);
				} else if ("invite".equals(info.state)) {
					inviteList.add(info.user);
				}
			}
		}
		intent.putStringArrayListExtra(App.EXTRA_MEMBER_LIST, memberList);
		intent.putStringArrayListExtra(App.EXTRA_INVITE_LIST, inviteList);

		startActivity(intent);
	}

	/**
	 * Same flow as party leave. On success it returns to the main screen, with no local cleanup
	 * here.
	 */
	private void doShowGroupLeave() {
		new CustomAlertDialog.Builder(getActivity())
			.setMessage(R.string.msg_confirm_leave_group)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.com_leave_group, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					doGroupLeave(new ActionResultListener<Boolean>() {
						@Override
						public void onAction(Boolean result) {
							if (result) {
								doBackToMain();
							}
						}
					});
				}
			}).create().show();
	}

	private void doGroupLeave(final ActionResultListener<Boolean> listener) {
		final Bundle groupApiBundle = new Bundle();
		groupApiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
		groupApiBundle.putString("mode", "leave");
		groupApiBundle.putString("username", mApp.getUsername());
		groupApiBundle.putString("password", mApp.getPassword());
		// The group API takes only the part before the first "@". "abc@xyz" is sent as "abc".
		final String targetGroupName = ((GroupChatParam)mChatParam).targetGroup.split("@")[0];
		groupApiBundle.putString("groupname", targetGroupName);

		ApiHelper.call(this, "https://service.example/api/001/group.php", groupApiBundle, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject result) {
				Toast.makeText(getApplicationContext(), R.string.msg_info_leavedGroup, Toast.LENGTH_SHORT)
					.show();

				if (listener != null) {
					listener.onAction(true);
				}

				return true;
			}
			@Override
			public void onFailure(JSONObject result) {
				// After the base handling, a null result also shows the disconnected toast. The
				// listener is always told false.
				super.onFailure(result);
				if (result == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
					.show();
				}

				if (listener != null) {
					listener.onAction(false);
				}
			}
		});
	}

	private void doShowConvertParty() {
		doConvertParty(new ActionResultListener<Boolean>() {
			@Override
			public void onAction(Boolean result) {
				if (result) {
					doBackToMain();
				}
			}
		});
	}

	private void doBlockUser() {
		final String targetUser = ((UserChatParam)mChatParam).targetUser;

		// ターゲットのステータス解除
		final CoreService service = getCoreService();
		final boolean success;
		// The checks run in order: network first, then the service connection, then contact
		// removal. The first one that fails shows its own toast, and the server call is skipped.
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
				.show();
			success = false;
		} else if (!CoreService.isCommunicable(service)) {
			Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT)
				.show();
			success = false;
		} else if (service.exiContact2(targetUser) && !service.delContact2(targetUser)) {
			success = false;
		} else {
			success = true;
		}
		if (success) {
			// Block設定更新
			final BlockManager.BlockEditor blockEditor = BlockManager.getInstance(getApplicationContext()).edit();
			blockEditor.add(UserUtil.parseUsername(targetUser));

			final Bundle apiBundle = new Bundle();
			apiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
			apiBundle.putString("username", mApp.getUsername());
			apiBundle.putString("password", mApp.getPassword());

			// Each blocked entry becomes its own key. User "u1" with status "s" is sent as
			// "data[block][u1][status]" = "s".
			final Iterator<Map.Entry<String, String>> blockIt = blockEditor.iterator();
			if (blockIt.hasNext()) {
				do {
					final Map.Entry<String, String> item = blockIt.next();
					final String user = item.getKey();
					final String status = item.getValue();
					apiBundle.putString(String.format("%s[%s][status]", "data[block]", user), status);
				} while (blockIt.hasNext());
			} else {
				// An empty editor still sends the data[block] key, with an empty value.
				apiBundle.putString("data[block]", "");
			}
			ApiHelper.call(getActivity(), "https://service.example/api/001/update.php", apiBundle, new ApiHelper.CallAdapter(getActivity()) {
				@Override
				public boolean onSuccess(JSONObject result) {
					// The local block list is committed only after the server accepts the update.
					// On failure the added entry stays uncommitted.
					blockEditor.commit();
					doChangeMode();
					return true;
				}
			});
		}
	}

	private void doConvertParty(final ActionResultListener<Boolean> listener) {
		final OldPartyChatParam oldChatParam = (OldPartyChatParam)mChatParam;

		final Bundle partyApiBundle = new Bundle();
		partyApiBundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
		partyApiBundle.putString("mode", "open");
		partyApiBundle.putString("username", mApp.getUsername());
		partyApiBundle.putString("password", mApp.getPassword());

		final List<String> members = new ArrayList<String>();
		// Empty entries are skipped, and anything from "@" on is dropped. "abc@xyz" becomes "abc",
		// and a name with no "@" is kept whole.
		for (final String targetUser : oldChatParam.targetUserList) {
			// ドメイン部分があれば取り除き、ユーザ名のみを使う
			if (!TextUtils.isEmpty(targetUser)) {
				final String targetName = targetUser.split("@")[0];
				members.add(targetName);
			}
		}
		partyApiBundle.putStringArray("members[]", members.toArray(new String[members.size()]));

		ApiHelper.call(this, "https://service.example/api/001/party.php", partyApiBundle, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject result) {
				// A null result is reported to the listener as false. It still returns true from
				// onSuccess.
				if (result == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT)
					.show();
					if (listener != null) {
						listener.onAction(Boolean.FALSE);
					}
					return true;
				}
				final String newPartyName = result.optString("partyname");
				if (TextUtils.isEmpty(newPartyName)) {
					return false;
				}

				boolean success = true;
				final Long aid = mApp.getAID();
				final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
				// Both tables are renamed in one transaction. Each update must touch at least one
				// row, or nothing is kept. For example, if exchange_party updates 1 row but
				// exchange updates 0, the transaction rolls back and the failure toast is shown.
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					values.put("party", newPartyName);
					int updateCount = db.update("exchange_party", values, String.format("%s = ? AND %s = ?", "aid", "party"), new String[]{String.valueOf(aid), oldChatParam.targetParty});
					success = 1 <= updateCount;

					if (success) {
						values = new ContentValues();
						values.put("party", newPartyName);
						updateCount = db.update("exchange", values, String.format("%s = ? AND %s = ?", "aid", "party"), new String[]{String.valueOf(aid), oldChatParam.targetParty});
						success = 1 <= updateCount;
					}

					if (success) {
						db.setTransactionSuccessful();
					}
				} finally {
					db.endTransaction();
				}

				if (success) {
					Toast.makeText(getApplicationContext(), R.string.msg_info_convertedIntoNewType, Toast.LENGTH_SHORT)
						.show();
					if (listener != null) {
						listener.onAction(Boolean.TRUE);
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.msg_err_failedToConvertIntoNewType, Toast.LENGTH_SHORT)
						.show();
					if (listener != null) {
						listener.onAction(Boolean.FALSE);
					}
				}

				return true;
			}
			@Override
			public void onFailure(JSONObject result) {
				super.onFailure(result);
				if (listener != null) {
					listener.onAction(Boolean.FALSE);
				}
			}
		});
	}

	private void doShowEditBackground() {
		final Resources res = getResources();

		final String[] items = res.getStringArray(R.array.chat_select_backgrond);
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Indexes follow the order of R.array.chat_select_backgrond. Choices 0 and 1
					// go to PhotoManager with request codes 90 and 100. Choice 2 stores "" and
					// redraws the background at once.
					switch (which) {
					case 0:
						mPhotoManager.doReqGetContent(90);
						break;
					case 1:
						mPhotoManager.doReqImageCapture(100);
						break;
					case 2:
						mApp.setChatBackground("");
						doRefreshChatBackground();
						break;
					default:
						break;
					}
				}
			}).create();
		dialog.show();
	}

    /**
     * Toggles the overlay. The close path receives a null callback.
     */
    private void switchGroupOverlay() {
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            closeGroupOverlay(null);
        } else {
            openGroupOverlay();
        }
    }

	private void openGroupOverlay() {
		// Starts only when the overlay is enabled and not already visible, so repeated taps do not
		// restart the animation.
		if (myGroupOverlay.isEnabled() && myGroupOverlay.getVisibility() != View.VISIBLE) {
		    // The animation is loaded once and reused on later opens.
		    if (mAnimMoveInTop == null) {
                mAnimMoveInTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_in_top_self);
                mAnimMoveInTop.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Visibility switches at animation start so the view shows while it slides
                        // in. Before that it remains hidden.
                        myGroupOverlay.setVisibility(View.VISIBLE);
                    }
                });
            }
			myGroupOverlay.startAnimation(mAnimMoveInTop);
		}
	}

}
