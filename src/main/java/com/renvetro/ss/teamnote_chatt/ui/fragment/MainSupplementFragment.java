/*
 * Shows the main activity's "concern" screen. A row of buttons opens the QR reading, search,
 * swipe, nearby-friend and invite screens, and a list shows people the user may add as friends. A
 * loader posts the user's credentials to a contact API, and on completion its rows are merged with
 * the app's stored may-friend list and counted in the header. Each row's add button checks the
 * account's profile, adds the contact through CoreService, clears any local block entry and
 * reports the block list to an update API. Every doStartup reloads the list, and so does a local
 * broadcast registered between doInitialize and doFinalize.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.AvatarImage;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.HiddenManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.manager.NewcomerManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.BeginInviteActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ReadQRActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSupplementFragment extends BaseBoundFragment
        implements View.OnClickListener, ISimpleDialogListener {

    /**
     * Loader ID within the activity's LoaderManager, since doRefresh uses getActivity()'s manager;
     * it must not clash with loader IDs used by other fragments hosted by the same activity.
     */
    private static final int LOADER_ID = 20;
    /**
     * Request code that onPositiveButtonClicked matches to open the find-friend screen; other
     * codes are ignored.
     */
    private static final int REQUEST_POPUP_OK = 22;

    private HeaderManager mHeaderManager;
    private MainActivity mParent;

    private final LocalLoaderCallbacks mLocalLoaderCallbacks = new LocalLoaderCallbacks();
    private ConcernPersonAdapter mListAdapter;

    /**
     * Registered in doInitialize and unregistered in doFinalize; any App.ACTION_SUPPLEMENT_REFRESH
     * local broadcast in between reloads the list.
     */
    private RefreshReceiver mRefreshReceiver = new RefreshReceiver();

    private ViewGroup myMain;
    private Button myQr;
    private Button mySearch;
    private Button mySwipe;
    private Button myNearFriend;
    private Button myInvite;
    private TextView myListHeader;
    private ListView myListView;

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.fragment_main_supplement, container, false);
        // ヘッダ初期化
        mHeaderManager = new HeaderManager(getActivity(), contentView, getString(R.string.title_main_supplement), null);

        // The cast assumes getParent() returns the MainActivity host, which is later used for the
        // footer, keyboard hiding and NameManager.
        mParent = (MainActivity) getParent();

        myMain = getViewById(contentView, R.id.myMain);

        myQr = getViewById(contentView, R.id.myQr);
        // 検索
        mySearch = getViewById(contentView, R.id.mySearch);
        // Swipe
        mySwipe = getViewById(contentView, R.id.mySwipe);
        // 近くの友だち
        myNearFriend = getViewById(contentView, R.id.nearFriend);
        // 友だち招待
        myInvite = getViewById(contentView, R.id.myInvite);

        myListHeader = getViewById(contentView, R.id.myListHeader);

        myListView = getViewById(contentView, R.id.myListView);

        myQr.setOnClickListener(this);
        mySearch.setOnClickListener(this);
        mySwipe.setOnClickListener(this);
        myInvite.setOnClickListener(this);
        myNearFriend.setOnClickListener(this);

        // The adapter starts empty; rows arrive only through LocalLoaderCallbacks.onLoadFinished.
        mListAdapter = new ConcernPersonAdapter(getActivity(), R.layout.listitem_person);

        myListView.setAdapter(mListAdapter);

        return contentView;
    }

    @Override
    protected void doInitialize() {
        // Paired with the unregister call in doFinalize; without it the receiver would stay
        // registered and keep calling doRefresh on a finished fragment.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRefreshReceiver,new IntentFilter(App.ACTION_SUPPLEMENT_REFRESH));
    }

    @Override
    protected void doFinalize() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRefreshReceiver);

        doHideSoftKeyboard();
    }

    @Override
    protected void doStartup() {
        mParent.setFooterVisible(true);
        // Each startup reloads the list, so stored entries that have meanwhile become contacts are
        // dropped by onLoadFinished.
        doRefresh();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.myQr: { // QR読み取り
                intent = new Intent(getApplicationContext(), ReadQRActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.mySearch: { // 検索
                intent = Intents.getSearchActivity(getApplicationContext());
                startActivity(intent);
                break;
            }
            case R.id.mySwipe: { // Swipe
                intent = Intents.getSwipeActivity(getApplicationContext());
                startActivity(intent);
                break;
            }
            case R.id.nearFriend: { // 近くの友だち
                intent = Intents.getFindFriendActivity(getApplicationContext());
                // The explanatory popup appears only on the first tap. The flag is set as soon as
                // the dialog is shown, so cancelling it still suppresses it next time, and in that
                // case the screen opens only from the OK button.
                if (!mApp.showedFirstPopUp()) {
                    Dialog dialog = new CustomAlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setMessage(getString(R.string.msg_near_friend_popup_message))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(intent);
                                }
                            }).create();
                    dialog.show();
                    mApp.setFirstPopUp(true);
                } else {
                    startActivity(intent);
                }
                break;
            }
            case R.id.myInvite: {    // 友だち招待
                Intent inviteIntent = new Intent(getApplicationContext(), BeginInviteActivity.class);
                startActivity(inviteIntent);
                break;
            }
        }
    }

    /**
     * 端末付属ソフトキーボードを非表示にする。
     */
    private void doHideSoftKeyboard() {
        mParent.doHideSoftKeyboard(null);
    }

    private void doRefresh() {
        // The loader manager belongs to the activity, so nothing can be loaded while detached.
        if (getActivity() == null){
            return;
        }

        Bundle arg = new Bundle();

        LoaderManager lm = getActivity().getSupportLoaderManager();
        Loader<ConcernLoaderResult> l = lm.getLoader(LOADER_ID);

        // An existing loader is restarted so a fresh request is made; initLoader on it would only
        // redeliver the previous result.
        if (l != null) {
            lm.restartLoader(LOADER_ID, arg, mLocalLoaderCallbacks);
        } else {
            lm.initLoader(LOADER_ID, arg, mLocalLoaderCallbacks);
        }
    }

    private boolean doAddContact(final String userJid) {
        // Returns true only when the contact was newly added. Network loss, a non-communicable
        // service, an existing contact or a failed add each show a toast and return false.
        final CoreService coreSvc = getCoreService();
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
        } else if (!CoreService.isCommunicable(coreSvc)) {
            Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
        } else {
            if (coreSvc.exiContact2(userJid)) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_alreadyAddedContact, Toast.LENGTH_SHORT).show();
            } else {
                if (coreSvc.addContact2(userJid)) {
                    // Marks the user as a newcomer under the bare username parsed from the JID.
                    NewcomerManager.getInstance(getApplicationContext())
                            .edit()
                            .add(UserUtil.parseUsername(userJid))
                            .commit();
    
                    // The block removal is held in this editor and committed only in onSuccess, so
                    // the local block list changes only when the server accepted the update.
                    final BlockManager.BlockEditor blkEdtr =
                            BlockManager.getInstance(getApplicationContext())
                                    .edit();
                    blkEdtr.remove(UserUtil.parseUsername(userJid));
    
                    final Bundle apiArg = new Bundle();
                    apiArg.putAll(CtxUtil.getCommonApiParam(getActivity()));
                    apiArg.putString("username", mApp.getUsername());
                    apiArg.putString("password", mApp.getPassword());
                    // Each remaining block entry is sent as its own key: a user "bob" with status
                    // "1" gives data[block][bob][status] = "1". When no entries remain, an empty
                    // data[block] is sent instead.
                    final Iterator<Map.Entry<String, String>> iter = blkEdtr.iterator();
                    if (iter.hasNext()) {
                        do {
                            final Map.Entry<String, String> blkEntry = iter.next();
                            final String blk = blkEntry.getKey();
                            final String stat = blkEntry.getValue();
                            apiArg.putString(String.format("%s[%s][status]", "data[block]", blk), stat);
                        } while (iter.hasNext());
                    } else {
                        apiArg.putString("data[block]", "");
                    }
                    ApiHelper.callSilent(getActivity(), 
                             "https://chat.example/api/001/update.php", apiArg, new ApiHelper.CallAdapter(getActivity()) {
                        @Override
                        public boolean onSuccess(JSONObject result) {
                            blkEdtr.commit();
                            return true;
                        }
                        @Override
                        public void onFailure(JSONObject result) {
                            // Only a null result is reported, as a network disconnection; failures
                            // that carry a response show nothing here.
                            if (result == null) {
                                Toast.makeText(mApp,
                                               getString(R.string.msg_networkDisconnected),
                                               Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    
                    // These steps do not depend on the update call's outcome: the hidden entry is
                    // removed and success is reported even if onFailure later runs.
                    HiddenManager.getInstance(getApplicationContext()).remove(
                            getActivity(), userJid, null);
                    Toast.makeText(getApplicationContext(), R.string.msg_info_addContact, Toast.LENGTH_SHORT).show();
    
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_failedToAddContact, Toast.LENGTH_SHORT).show();
                }
            }
        }

        return false;
    }

    /**
     * プロフィールが取得できなかった場合のみ false を返す。
     */
    private boolean doExistAccount(final String userJid) {
        // When the network or service is unavailable it shows a toast and still returns true, so
        // the caller goes on to doAddContact, which repeats the same checks. A profile with an
        // empty nickname also returns true, after a toast.
        final CoreService coreSvc = getCoreService();
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
        } else if (!CoreService.isCommunicable(coreSvc)) {
            Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
        } else {
            final App.ProfileData pd = coreSvc.getProfileData(userJid);
            if (pd == null) {
                return false;

            } else if (TextUtils.isEmpty(pd.getNickname())) {
                Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
            }
        }

        return true;
    }

    private void runSyncAllRosterAsync() {
        // Same guard as doAddContact: show a toast and skip the work when the network or the
        // service connection is down.
        final CoreService coreSvc = getCoreService();
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
        } else if (!CoreService.isCommunicable(coreSvc)) {
            Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
        } else {
            coreSvc.syncAllRosterAsync();
        }
    }

    private void runReadSendQueueAsync() {
        final CoreService coreSvc = getCoreService();
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
        } else if (!CoreService.isCommunicable(coreSvc)) {
            Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
        } else {
            coreSvc.procReadSendQueueAsync();
        }
    }

    /**
     * Reloads on every broadcast it receives; the filter registered in doInitialize limits these
     * to the supplement refresh action.
     */
    private class RefreshReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            doRefresh();
        }
    }

    @Override
    public void onPositiveButtonClicked(int request_code) {
        switch (request_code) {
            case REQUEST_POPUP_OK:
                Intent intent = Intents.getFindFriendActivity(getActivity());
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode){
    }

    @Override
    public void onNeutralButtonClicked(int requestCode){
    }

    /**
     * One list row. optString yields an empty string and optBoolean yields false for missing keys,
     * so a row without "friend_request" skips the response registration when its add button is
     * tapped.
     */
    private static class ConcernPersonInfo {
        final String username;
        final String nickname;
        boolean friendRequest;

        public ConcernPersonInfo(JSONObject json) {
            username = json.optString("username");
            nickname = json.optString("nickname");
            friendRequest = json.optBoolean("friend_request");
        }
    }

    private class ConcernPersonAdapter extends ArrayAdapter<ConcernPersonInfo> {
        private LayoutInflater mInflater;
        private int mResId;

        public ConcernPersonAdapter(Activity activity, int resId) {
            super(activity, resId);

            mInflater = LayoutInflater.from(activity);
            mResId = resId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;

            if (v == null) {
                v = mInflater.inflate(mResId, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final ConcernPersonInfo item = getItem(position);

            // Rows are recycled, so the button's enabled state, text and listener are reset on
            // every bind; otherwise a reused row could keep another person's disabled "completed"
            // state.
            holder.myCheck.setVisibility(View.GONE);

            AvatarImage ai = new AvatarImage(item.username,
                                             mApp.getUsername(),
                                             mApp.getPassword());
            holder.myAvatar.setImage(ai, ThemeUtil.getUserDefault(mApp.getThemeId() , item.username));
            holder.myName.setText(item.nickname);

            holder.myButton.setEnabled(true);
            holder.myButton.setText(R.string.iso_swipe_list_add);
            holder.myButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button = (Button)view;

                    // A missing profile means the account cannot be found: the entry is dropped
                    // from the stored may-friend list and the list is reloaded.
                    if (!doExistAccount(item.username)) {
                        Toast.makeText(getApplicationContext(), R.string.msg_err_invalid_account, Toast.LENGTH_SHORT).show();
                        mApp.deleteMayFriendList(item.username);
                        doRefresh();
                        return;
                    }

                    // Adding and the later removal from the stored list both use the JID form of
                    // the username.
                    if (doAddContact(UserUtil.parseJid(item.username))) {
                        button.setEnabled(false);
                        button.setText(R.string.iso_swipe_list_completed);
                        mApp.deleteMayFriendList(UserUtil.parseJid(item.username));

                        // After a successful add the roster is resynced. For friend-request rows
                        // the response is registered, and the send queue is processed only when
                        // that registration returns true.
                        runSyncAllRosterAsync();

                        if (item.friendRequest) {
                            if (mApp.responseRegisterSql(UserUtil.parseJid(item.username))) {
                                runReadSendQueueAsync();
                            }
                        }

                    }
                }
            });

            return v;
        }

        @Override
        public boolean isEnabled(int position){
            return false;
        }

        class ViewHolder {
            final CheckBox myCheck;
            final SmartImageView myAvatar;
            final ImageView myOfficial;
            final TextView myName;
            final ImageView myIcon;
            final Button myButton;

            ViewHolder(View v) {
                // Child views are looked up once per inflated row and reused through the tag; the
                // name is shown in the view with id edtFirstNameJP.
                myCheck = getViewById(v, R.id.myCheck);
                myAvatar = getViewById(v, R.id.myAvatar);
                myOfficial = getViewById(v, R.id.myOfficial);
                myName = getViewById(v, R.id.edtFirstNameJP);
                myIcon = getViewById(v, R.id.myIcon);
                myButton = getViewById(v, R.id.myButton);
            }
        }
    }

    private static class ConcernLoaderResult {
        /**
         * status holds the server's "status" field; list stays null unless the status was "ok" and
         * the whole array parsed.
         */
        String status;
        List<ConcernPersonInfo> list;
    }

    class LocalLoaderCallbacks implements LoaderManager.LoaderCallbacks<ConcernLoaderResult> {
        @Override
        public Loader<ConcernLoaderResult> onCreateLoader(int id, Bundle args) {
            return new LocalLoader(getActivity());
        }

        @Override
        public void
        onLoadFinished(Loader<ConcernLoaderResult> loader, ConcernLoaderResult result) {
            // A null result leaves the current rows untouched.
            if(result==null){
                return;
            }

            // Change notifications are suspended during the clear and the adds, so the ListView
            // redraws once, at notifyDataSetChanged below.
            mListAdapter.setNotifyOnChange(false);
            mListAdapter.clear();

            // The header count starts as server rows plus stored entries. It loses one for each
            // stored entry that is already a contact and one for each server row that duplicates a
            // stored entry. For example, 3 server rows and 2 stored entries, one already a contact
            // and the other also returned by the server, give 3 + 2 - 1 - 1 = 3.
            int count = 0;
            if ((result.list != null)) {
                count = result.list.size();
            }

            ArrayList<String> requestUsername = mApp.getMayFriendList();
            count += requestUsername.size();
            for (String username : requestUsername) {
                // When offline or the service is unreachable, a toast is shown for this entry and
                // it is still listed, because the contact check cannot run.
                if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                } else if (!CoreService.isCommunicable(getCoreService())) {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                }else if (getCoreService().exiContact2(username)) {
                    mApp.deleteMayFriendList(username);
                    count -= 1;
                    continue;
                }

                NameManager mgr = new NameManager(mParent);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("username", username);
                    // Stored entries are shown as the invite label in parentheses followed by
                    // NameManager's name, and are flagged as friend requests.
                    obj.put("nickname","("+getString(R.string.com_invite) + ")" +mgr.getPriorityName(username));
                    obj.put("friend_request", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ConcernPersonInfo info = new ConcernPersonInfo(obj);
                mListAdapter.add(info);
            }

            if (result.list != null) {
                for (ConcernPersonInfo info : result.list) {
                    mListAdapter.add(info);

                    for (String username : requestUsername) {
                        // A server row whose JID form equals a stored entry is removed again, so
                        // that person appears once, as the invite row added above.
                        if (UserUtil.parseJid(info.username).equals(username)) {
                            count -= 1;
                            mListAdapter.remove(info);
                        }
                    }
                }
            }

            myListHeader.setText(
                    String.format("%s(%d)",
                            getString(R.string.iso_supplement_concern), count));

            mListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<ConcernLoaderResult> loader) {
            // Clears the rows when the loader is reset, so the adapter keeps no data from a
            // destroyed loader.
            mListAdapter.clear();
        }
    }

    private static class LocalLoader extends AsyncLoader<ConcernLoaderResult> {
        public LocalLoader(Context context) {
            super(context);
        }

        @Override
        public ConcernLoaderResult loadInBackground() {
            final ConcernLoaderResult result = new ConcernLoaderResult();

            App app = (App)getContext().getApplicationContext();

            Bundle arg = new Bundle();
            arg.putAll(CtxUtil.getCommonApiParam(app));
            arg.putString("mode", "concern");
            arg.putString("username", app.getUsername());
            arg.putString("password", app.getPassword());

            // An empty response leaves both status and list null. A JSONException while reading
            // the array skips the assignment of list, leaving it null while status may already be
            // set.
            String data = RemoteContents.post("https://chat.example/api/001/contact.php", arg);
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    result.status = json.optString("status");
                    if ("ok".equals(result.status)) {
                        ArrayList<ConcernPersonInfo> list = new ArrayList<ConcernPersonInfo>();
                        JSONArray jsArray = json.optJSONArray("list");
                        if (jsArray != null && jsArray.length() > 0) {
                            for (int i = 0; i < jsArray.length(); i++) {
                                JSONObject jo = jsArray.getJSONObject(i);
                                list.add(new ConcernPersonInfo(jo));
                            }
                        }
                        result.list = list;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }
    }

}
