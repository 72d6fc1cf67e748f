package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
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

/**
 * Chat screen for one conversation, either with a user, a group or a party. The ChatParam subtype
 * in mChatParam decides which actions apply. Each action casts mChatParam to the subtype it needs,
 * so calling an action for another kind of chat throws ClassCastException.
 */
public class ChatActivity extends BaseBoundActivity implements View.OnClickListener
                                                             , LoaderManager.LoaderCallbacks<Map<String, Object>>
                                                             , MessageReceivable {

    private ChatParam mChatParam;
    private List<GroupContactInfo> mGroupContactInfoList;
    private ProgressDialog mProgressDialog;
    private String targetGroup;
    private boolean mBlocked = false;
    private boolean isTconnectUser = false;
    private boolean isPublicAccount = false;

    /**
     * Marker base type. The concrete subclass is the only thing that tells the chat kinds apart.
     */
    public static abstract class ChatParam {}

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        /**
         * Null when the single-argument constructor is used.
         */
        final Long targetUserId;
        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }
        public UserChatParam(String targetUser, Long targetUserId) {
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

    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;
        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    /**
     * Party identified by name plus an explicit member list. doConvertParty reads that list to
     * open a new party with the same members.
     */
    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;
        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }



    private interface ActionResultListener<T> {
        void onAction(T result);
    }

    /**
     * The phrase picker is not shown for blocked, Tconnect or public-account chats.
     */
    private void doShowPhrase() {
        if(mBlocked)
            return;
        if(isTconnectUser)
            return;

        if(isPublicAccount)
            return;


            String[] str_items = mApp.getUserCustomMessageList();

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setItems(str_items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Only the first four items send a message; taps on later items do
                            // nothing. A phrase that trims to empty is not sent.
                            if (which < 4) {
                                String message = str_items[which].trim();

                                if (message.length() > 0) {
                                    doSendPlain(message);
                                }
                            }

                        }
                    }).setTitle(R.string.com_fixedPhrase);
            builder.setPositiveButton(R.string.com_edit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), EditCustomMessageActivity.class);
                    // The edit screen gets targetGroup, which is set only for group chats and
                    // stays null otherwise.
                    intent.putExtra(App.EXTRA_GROUP, targetGroup);
                    startActivity(intent);
                }
            });
            builder.show();
    }


    private void doShowPartyEntry() {
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));

        // Current party members are read from the local database so the picker can exclude them
        // from the invite.
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        List<DbExchangeParty> list = DbExchangeParty.findByParty(db,
                                                                 mApp.getAID(),
                                                                 ((NewPartyChatParam)mChatParam).targetParty);

        ArrayList<String> exclude = new ArrayList<>();
        for(DbExchangeParty ex : list) {
            exclude.add(ex.user);
        }

        intent.putStringArrayListExtra(App.EXTRA_PARTY_MEMBER_LIST, exclude);
        // Request code 60 marks a result from the invite-to-party picker.
        startActivityForResult(intent, 60);
    }


    private void doShowPartyLeave() {
        CustomAlertDialog.Builder b = new CustomAlertDialog.Builder(getActivity());
        b.setMessage(R.string.msg_confirm_leave_party)
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
             public void onCancel(DialogInterface dialog) {
                 dialog.dismiss();
             }
         })
         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
             }
         })
         .setPositiveButton(R.string.com_leave_party, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();

                 // The leave confirmation must be accepted before any request is sent. Local data
                 // is removed only on a true result.
                 doPartyLeave(new ActionResultListener<Boolean>() {
                                  @Override
                                  public void onAction(Boolean result) {
                                      if (result) {
                                          Long aid = mApp.getAID();

                                          SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
                                                                      .getWritableDatabase();
                                          boolean isOffice = "office".equals(mApp.getAppMode());
                                          // Local party messages and latest-message rows are
                                          // deleted only after the server confirmed the leave.
                                          // isOffice is true only when the app mode equals
                                          // "office".
                                          DbExchange.deleteByParty(db, aid, ((NewPartyChatParam) mChatParam).targetParty, isOffice);
                                          DbLatestMessage.deleteByParty(db, aid, ((NewPartyChatParam) mChatParam).targetParty, isOffice);

                                          doBackToMain();
                                      }
                                  }
                              }
                 );

             }
         });
        b.create().show();
    }


    private void doShowPartyOpen() {
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));

        if(mChatParam instanceof UserChatParam) {
            String   exclude = ((UserChatParam) mChatParam).targetUser;
            // In a one-to-one chat the partner is already in the conversation, so the picker
            // leaves them out.
            ArrayList<String> array = new ArrayList<String>(1);
            array.add(exclude);
            intent.putExtra(App.EXTRA_EXCLUDE_LIST, array);
        }
        // Request code 70 marks a result from the open-new-party picker.
        startActivityForResult(intent, 70);
    }




    private void doPartyEntry(List<String> userlist) {

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
        params.putString("mode", "entry");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);
        // Bracketed key sends the members as an array parameter.
        params.putStringArray("members[]", userlist.toArray(new String[userlist.size()]));

        ApiHelper.call(this, "https://chat-service.example/api/001/party.php", params,
                new ApiHelper.CallAdapter(this) {
                    @Override
                    public boolean onSuccess(JSONObject json) {
                        Toast.makeText(getApplicationContext(),
                                       R.string.msg_info_invited,
                                       Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    @Override
                    public void onFailure(JSONObject json) {
                        // Only a null response, meaning no reply from the server, gets a toast
                        // here.
                        if(json == null) {
                            Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    private void doPartyOpen(List<String> userlist) {

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putStringArray("members[]", userlist.toArray(new String[userlist.size()]));

        ApiHelper.call(this, "https://chat-service.example/api/001/party.php", params,
                       new ApiHelper.CallAdapter(this) {
                           @Override
                           public boolean onSuccess(JSONObject json) {
                               String mode = json.optString("mode");
                               String partyname = json.optString("partyname");
                               JSONArray array = json.optJSONArray("userList");

                               boolean selfIncluded = false;
                               String username = mApp.getUsername();

                               Set<String> userSet = new HashSet<>();
                               // A null or empty userList leaves selfIncluded false, so nothing is
                               // opened and false is returned.
                               if(array != null && array.length() > 0) {
                                   for(int i = 0; i < array.length(); i++) {
                                       String user = array.optString(i);
                                       if(!TextUtils.isEmpty(user)) {
                                           // The current user is left out of the member set, and
                                           // the party opens only if the server listed them.
                                           // Example: userList ["u1","u2"] with username "u1"
                                           // gives selfIncluded true and a set holding only u2
                                           // with the domain suffix.
                                           if(username.equals(user)) {
                                               selfIncluded = true;
                                           } else {
                                               // other members are stored with their full address
                                               userSet.add(user + "@im.example");
                                           }
                                       }
                                   }
                               }

                               if(selfIncluded) {
                                   Date date = new Date();
                                   boolean isOffice = "office".equals(mApp.getAppMode());
                                   // The new party's chat screen is started only after
                                   // prepareParty succeeds.
                                   if (mApp.prepareParty(date, mApp.getUsername(), partyname, userSet, isOffice)) {
                                       Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                                       intent.putExtra(App.EXTRA_PARTY, partyname);
                                       startActivity(intent);
                                       return true;
                                   } else {
                                       return false;
                                   }
                               } else {
                                   return false;
                               }
                           }
                           @Override
                           public void onFailure(JSONObject json) {
                               if(json == null) {
                                   Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                               }
                           }
                       });
    }



                /**
                 * Runs its own task instead of ApiHelper. A non-cancelable progress dialog blocks
                 * the screen until the server answers.
                 */
                private void doPartyLeave(final ActionResultListener<Boolean> listener) {

                    Bundle params = new Bundle();
                    params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
                    params.putString("mode", "leave");
                    params.putString("username", mApp.getUsername());
                    params.putString("password", mApp.getPassword());
                    params.putString("partyname", ((NewPartyChatParam)mChatParam).targetParty);

                    AsyncTaskExecutionHelper.executeParallel(
                            new BaseJsonTask("https://chat-service.example/api/001/party.php", this.getActivity()) {
                    // Shadows the activity's mProgressDialog. This dialog belongs to this task
                    // alone and is dismissed in onPostExecute.
                    private ProgressDialog mProgressDialog;
                    protected void onPreExecute() {
                    mProgressDialog = new ProgressDialog(ChatActivity.this.getActivity());
                    mProgressDialog.setMessage(ChatActivity.this.getText(R.string.msg_inProgress));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
                @Override
                protected void onPostExecute(JSONObject res) {
                    mProgressDialog.dismiss();

                    // null means failure, an empty message means success
                    String errorMessage = null;
                    // Breakable block: each break leaves errorMessage null, which is later turned
                    // into the connection-failure text. The status must equal "ok" exactly; a
                    // missing status reads as an empty string and counts as failure.
                    do {
                        if (res != null) {
                            String status = res.optString("status");
                            if (!"ok".equals(status)) {
                                break;
                            }
                        } else {
                            break;
                        }
                        errorMessage = "";
                    } while (false);

                    if (errorMessage == null) {
                        errorMessage = ChatActivity.this.getString(R.string.msg_err_failed_checkConnection);
                    }

                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(ChatActivity.this.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (listener != null) {
                        // The listener gets true only when errorMessage stayed empty, that is,
                        // when the server answered with status "ok".
                        listener.onAction(TextUtils.isEmpty(errorMessage));
                    }
                }

            }, params);}


    private void doShowGroupInvite() {
        Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
        intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);
        startActivity(intent);
    }

    private void doShowEditGroup() {
        Intent intent = new Intent(getApplicationContext(), GroupEditActivity.class);
        intent.putExtra(App.EXTRA_GROUP, ((GroupChatParam)mChatParam).targetGroup);
        ArrayList<String> members  = new ArrayList<String>();
        ArrayList<String> invites  = new ArrayList<String>();
        // Assumes mGroupContactInfoList is non-null. Null entries are skipped, and states other
        // than "member" and "invite" are left out of both lists.
        for(GroupContactInfo ex: mGroupContactInfoList){
            if(ex != null) {
                if ("member".equals(ex.state)) {
                    members.add(ex.user);
                } else if ("invite".equals(ex.state)) {
                    invites.add(ex.user);
                }
            }
        }
        intent.putStringArrayListExtra(App.EXTRA_MEMBER_LIST, members);
        intent.putStringArrayListExtra(App.EXTRA_INVITE_LIST, invites);
        startActivity(intent);
    }

    private void doShowGroupLeave() {
        CustomAlertDialog.Builder b = new CustomAlertDialog.Builder(getActivity());
        b.setMessage(R.string.msg_confirm_leave_group)
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
             public void onCancel(DialogInterface dialog) {
                 dialog.dismiss();
             }
         })
         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
             }
         })
         .setPositiveButton(R.string.com_leave_group, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();

                 // The screen returns to main only after the server confirmed the group leave.
                 doGroupLeave(new ActionResultListener<Boolean>() {
                                  @Override
                                  public void onAction(Boolean result) {
                                      if (result) {
                                          doBackToMain();
                                      }
                                  }
                              }
                 );
             }
         });
        b.create().show();
    }

    private void doGroupLeave(final ActionResultListener<Boolean> listener) {
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
        params.putString("mode", "leave");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        // Only the part of the group name before the first "@" is sent, e.g. "g1@host" becomes
        // "g1".
        params.putString("groupname", ((GroupChatParam)mChatParam).targetGroup.split("@")[0]);

        ApiHelper.call(this, "https://chat-service.example/api/001/group.php", params,
                       new ApiHelper.CallAdapter(this) {
                           @Override
                           public boolean onSuccess(JSONObject json) {
                               Toast.makeText(getApplicationContext(),
                                              R.string.msg_info_leavedGroup,
                                              Toast.LENGTH_SHORT
                               ).show();
                               if(listener != null) {
                                   listener.onAction(true);
                               }
                               return true;
                           }

                           @Override
                           public void onFailure(JSONObject json) {
                               // Runs the base failure handling before the local toast. A toast is
                               // shown here only for a null response, and the listener is always
                               // told false.
                               super.onFailure(json);
                               if(json == null) {
                                   Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                               }
                               if(listener != null) {
                                   listener.onAction(false);
                               }
                           }
                       }
        );
    }

    private void doShowConvertParty() {
        // Conversion starts without a confirmation dialog. The screen returns to main only on
        // success.
        doConvertParty(new ActionResultListener<Boolean>() {
                           @Override
                           public void onAction(Boolean result) {
                               if(result) {
                                   doBackToMain();
                               }
                           }
                       }
        );
    }



    /**
     * Blocking needs the network and a communicable CoreService. If the user is a contact,
     * deleting that contact must succeed first, otherwise nothing is blocked.
     */
    private void doBlockUser() {

        String targetUser = ((UserChatParam)mChatParam).targetUser;

        boolean canProceed = false;

        CoreService service = getCoreService();
        do {

            if (!mApp.isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                break;
            }

            if (!CoreService.isCommunicable(service)) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                break;
            }

            if(service.exiContact2(targetUser)) {
                if (!service.delContact2(targetUser)) {
                    break;
                }
            }
            Log.d("!!!!!!LeaveUser","taidan");

            canProceed = true;
        } while(false);

        if(canProceed) {

            BlockManager.BlockEditor blockEditor = BlockManager.getInstance(getApplicationContext()).edit();

            // The username parsed from targetUser is added to the editor here. It reaches stored
            // block state only through commit after a successful server call.
            blockEditor.add(UserUtil.parseUsername(targetUser));

            Bundle params = new Bundle();
            params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
            params.putString("username", mApp.getUsername());
            params.putString("password", mApp.getPassword());
            // send the whole block list; an empty list is sent as an empty value
            {
                Iterator<Map.Entry<String, String>> entries = blockEditor.iterator();
                if(entries.hasNext()) {
                    do {
                        Map.Entry<String, String> entry = entries.next();
                        String key = entry.getKey();
                        String val = entry.getValue();
                        // One entry per blocked user, e.g. key "u1" with value v becomes
                        // "data[block][u1][status]" = v. The whole list is sent, not just the new
                        // entry.
                        params.putString(String.format("%s[%s][status]", "data[block]", key), val);
                    } while (entries.hasNext());

                } else {
                    params.putString("data[block]", "");
                }
            }

            ApiHelper.call(this.getActivity(), "https://chat-service.example/api/001/update.php", params,
                           new ApiHelper.CallAdapter(this.getActivity()) {
                @Override
                public boolean onSuccess(JSONObject json) {
                    // Committed only on server success, so a failed call leaves the stored block
                    // list unchanged.
                    blockEditor.commit();
                    // Switches the screen mode after the block took effect.
                    doChangeMode();
                    return true;
                }
            });
        }
    }

    private void doConvertParty(final ActionResultListener<Boolean> listener) {

        // Throws ClassCastException unless this chat was opened with an OldPartyChatParam.
        OldPartyChatParam chatParam = (OldPartyChatParam) mChatParam;

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(this.getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        List<String> array = new ArrayList<>();
        for(String user : chatParam.targetUserList) {
            if(!TextUtils.isEmpty(user)) {
                // Only the part before the first "@" is sent, e.g. "u1@host" becomes "u1". Empty
                // entries are skipped; a name without "@" is sent whole.
                array.add(user.split("@")[0]);
            }
        }

        params.putStringArray("members[]", array.toArray(new String[array.size()]));

        ApiHelper.call(this, "https://chat-service.example/api/001/party.php", params,
                       new ApiHelper.CallAdapter(this) {
                           @Override
                           public boolean onSuccess(JSONObject json) {
                               do {
                                   // A null response is handled here as a network failure and
                                   // reported to the listener as false.
                                   if(json == null) {
                                       Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                                       if(listener != null) {
                                           listener.onAction(false);
                                       }
                                       break;
                                   }
                                   String partyname = json.optString("partyname");
                                   if(TextUtils.isEmpty(partyname)) {
                                       // An empty partyname returns false without calling the
                                       // listener, so doShowConvertParty stays on this screen.
                                       return false;
                                   }

                                   Long aid = mApp.getAID();
                                   SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
                                   boolean status = false;

                                   // move the old party's members and messages to the new party name
                                   db.beginTransaction();
                                   try {
                                       ContentValues cv;

                                       do {
                                           cv = new ContentValues();
                                           cv.put("party", partyname);
                                           // Zero updated rows in either table breaks out with
                                           // status false. The transaction then ends without being
                                           // marked successful, so the exchange_party rename is
                                           // rolled back too. Both tables must hold rows for the
                                           // old party name for the conversion to stick.
                                           if (1 > db.update("exchange_party", cv,
                                                             String.format("%s = ? AND %s = ?",
                                                                           "aid", "party"),
                                                             new String[]{String.valueOf(aid), chatParam.targetParty})) {
                                               break;
                                           }

                                           cv = new ContentValues();
                                           cv.put("party", partyname);
                                           if (1 > db.update("exchange", cv,
                                                             String.format("%s = ? AND %s = ?",
                                                                           "aid", "party"),
                                                             new String[]{String.valueOf(aid), chatParam.targetParty})) {
                                               break;
                                           }

                                           status = true;
                                       } while(false);
                                       if (status) {
                                           db.setTransactionSuccessful();
                                       }
                                   } finally {
                                       // Rolls back unless setTransactionSuccessful ran, so the
                                       // two renames are applied together or not at all.
                                       db.endTransaction();
                                   }

                                   if (status) {
                                       Toast.makeText(getApplicationContext(), R.string.msg_info_convertedIntoNewType, Toast.LENGTH_SHORT).show();
                                       if(listener != null) {
                                           listener.onAction(true);
                                       }
                                   } else {
                                       Toast.makeText(getApplicationContext(), R.string.msg_err_failedToConvertIntoNewType, Toast.LENGTH_SHORT).show();
                                       if(listener != null) {
                                           listener.onAction(false);
                                       }
                                   }
                               } while (false);
                               // Returns true even when the local rename failed. That outcome is
                               // reported only through the toast and listener.onAction(false).
                               return true;
                           }
                           @Override
                           public void onFailure(JSONObject json) {
                                super.onFailure(json);
                                if(listener != null) {
                                    // Any API failure reports false, so the screen stays open.
                                    listener.onAction(false);
                                }
                           }
                       }
        );
    }
}
