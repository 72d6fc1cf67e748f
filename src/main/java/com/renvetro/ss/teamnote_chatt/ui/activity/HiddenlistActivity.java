/*
 * Lists the users whose entry in HiddenManager has the value "active", each with an avatar, a
 * display name and an edit button. doStartup sets up the header buttons and then calls doRefresh,
 * which rebuilds the adapter from HiddenManager and NameManager. The edit button opens a dialog
 * whose first choice removes the user from HiddenManager and tries to add them as a contact, and
 * whose second choice calls HiddenManager.hide. Both choices rebuild the list when HiddenManager
 * reports it has finished. Avatars are read from the local database, with a theme default used
 * when no usable bitmap is stored.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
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

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.HiddenManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.manager.NewcomerManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.loopj.android.image.SmartImageView;

import java.util.Map;

import org.json.JSONObject;

public class HiddenlistActivity extends BaseBoundActivity {
    /**
     * Takes the simple name of the class enclosing an anonymous subclass, which is this activity,
     * so the tag needs no hard-coded class name.
     */
    final private static String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    private HeaderManager mHeaderManager;
    /**
     * Created when the field is initialised, so it is ready when doCreate passes it to
     * HeaderManager.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    private NameManager mNameManager;
    // メンバ変数群
    private ListView myListView;
    private View myEmptyView;
    private HiddenPersonAdapter mListAdapter;

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_hiddenlist);

        this.mHeaderManager = new HeaderManager(this, null, getString(R.string.title_hiddenlist), mHeaderOnClickListener);

        this.mNameManager = new NameManager(getApplicationContext());

        myListView = (ListView) getViewById(R.id.myListView);
        myEmptyView = getViewById(R.id.myEmptyView);
        // The ListView shows this view whenever the adapter is empty, for example when no
        // HiddenManager entry is "active".
        myListView.setEmptyView(myEmptyView);

        // The adapter starts empty and is filled by doRefresh, which runs from doStartup.
        mListAdapter = new HiddenPersonAdapter(this.getActivity(), R.layout.listitem_person);
        myListView.setAdapter(mListAdapter);
    }

    @Override
    protected void doFinalize() {
    }

    @Override
    protected void doStartup() {
        // The header is set up before the list loads. It runs on every startup, so the back button
        // stays visible and the right button stays invisible.
        doChangeMode();
        doRefresh();

    }

    @Override
    protected void doInitialize() {
    }

    private void doChangeMode() {
        Button myLeft = (Button) this.mHeaderManager.getBtnLeft();
        Button myRight = (Button) this.mHeaderManager.getBtnRight();
        myLeft.setVisibility(View.VISIBLE);
        myLeft.setText(R.string.com_back);
        myRight.setVisibility(View.INVISIBLE);
    }

    private void doRefresh() {
        // Returns without doing anything when there is no activity. This matters when a
        // HiddenManager completion callback arrives late.
        if (getActivity() == null) return;

        HiddenPersonInfo mItem;
        // Turning notification off stops clear and each add from redrawing the list. The single
        // notifyDataSetChanged at the end redraws it once and turns notification back on.
        mListAdapter.setNotifyOnChange(false);
        mListAdapter.clear();
        mNameManager.reset();

        for (Map.Entry<String, String> entry : HiddenManager.getInstance(getApplicationContext())) {
            String userid_person = entry.getKey();
            // Only an exact "active" value is listed. A null value is skipped as well, because
            // "active".equals(null) is false.
            if (!"active".equals(entry.getValue())) continue;
            // The row shows the name chosen by NameManager, while the raw username is kept for
            // lookups.
            mItem = new HiddenPersonInfo(userid_person, mNameManager.getPriorityName(userid_person));
            mListAdapter.add(mItem);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * 他ユーザーをコンタクトに追加。
     * ＃コンタクト追加の成否を返す。
     */
    private boolean doAddContact(String jid_target) {
        CoreService coreService = getCoreService();
        boolean okay = false;
        // The checks run in this order: network, then the MQTT connection, then an existing
        // contact. The first one that fails shows its toast and the method returns false without
        // calling addContact2.
        if (!mApp.isNetworkAvailable()) {
        	// 通信不可
        	Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
        }
        else if (!CoreService.isCommunicable(coreService)) {
        	// Mqtt通信未準備
        	Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
        }
        else if (coreService.exiContact2(jid_target)) {
        	// 既登録
        	Toast.makeText(getApplicationContext(), R.string.msg_err_alreadyAddedContact, Toast.LENGTH_SHORT).show();
        }
        else {
			okay = coreService.addContact2(jid_target);
        	if (okay) {
				String username = UserUtil.parseUsername(jid_target);
				// Only after addContact2 succeeds, the bare username parsed from the JID is
				// recorded in NewcomerManager and committed.
				NewcomerManager.getInstance(getApplicationContext()).edit().add(username).commit();
        		Toast.makeText(getApplicationContext(), R.string.msg_info_addContact, Toast.LENGTH_SHORT).show();
        		okay = true;
        	}
        	else {
        		Toast.makeText(getApplicationContext(), R.string.msg_err_failedToAddContact, Toast.LENGTH_SHORT).show();
        	}
        }
    	return okay;
    }



    /**
     * Builds one row per HiddenPersonInfo from the layout resource passed to the constructor.
     */
    private class HiddenPersonAdapter extends ArrayAdapter<HiddenPersonInfo> {
        private LayoutInflater mInflater;
        private int mResId;

        public HiddenPersonAdapter(Activity ctx, int resid) {
            super(ctx, resid);
            mInflater = LayoutInflater.from(ctx);
            mResId = resid;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so tapping a row does nothing. The edit button is the only
            // control that responds.
            return false;
        }

        /**
         * Holds the child views of one row. It is stored as the row view's tag so a recycled row
         * skips the findViewById lookups.
         */
        class ViewHolder {
            final SmartImageView myAvatar;
            final ImageView myIcon;
            final ImageView myOfficial;
            final TextView myName;
            final CheckBox myCheck;
            final Button myButton;

            ViewHolder(View v) {
                myCheck = (CheckBox) BaseFragmentActivity.getViewById(v, R.id.myCheck);
                myAvatar = (SmartImageView) BaseFragmentActivity.getViewById(v, R.id.myAvatar);
                myOfficial = (ImageView) BaseFragmentActivity.getViewById(v, R.id.myOfficial);
                myName = (TextView) BaseFragmentActivity.getViewById(v, R.id.edtFirstNameJP);
                myIcon = (ImageView) BaseFragmentActivity.getViewById(v, R.id.myIcon);
                myButton = (Button) BaseFragmentActivity.getViewById(v, R.id.myButton);

            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            boolean updateAvatar = false;

            // A new row is inflated only when there is no recycled view. Otherwise the holder
            // created with that view is reused.
            if (convertView == null) {

                convertView = mInflater.inflate(mResId, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            final HiddenPersonInfo item = getItem(position);

            //------------------------------------
            // チェックボックス
            //------------------------------------
            holder.myCheck.setVisibility(View.GONE);

            //------------------------------------
            // アバター
            //------------------------------------
            String avatarTag = (String) holder.myAvatar.getTag();
            String username = item.username;
            // The avatar is reloaded only when the image view's tag differs from this row's
            // username. A null tag never equals a username, so in that case the avatar always
            // reloads.
            if (!username.equals(avatarTag)) updateAvatar = true;

            if (updateAvatar) {
				// The photo is looked up with the app's AID and the JID built from the username.
				SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
				Bitmap bmp = DbPerson.findPhoto1ByUser(db, mApp.getAID(), UserUtil.parseJid(username));
                // A recycled bitmap cannot be drawn, so it falls back to the default image, just
                // like a missing photo. The default is chosen from the current theme id and the
                // username.
                if (bmp != null && !bmp.isRecycled()) holder.myAvatar.setImageBitmap(bmp);
                else holder.myAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), username));
            }
            holder.myName.setText(item.nickname);

            holder.myButton.setText(R.string.com_edit);
            // A new listener is set on each bind and captures this row's item. A recycled row
            // therefore acts on the user it currently shows.
            holder.myButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CharSequence[] items = new CharSequence[]{
                            getString(R.string.com_unhide),
                            getString(R.string.com_delete),
                    };
                    // setCancelable(false) means the dialog closes only through an item or the
                    // cancel button, not by tapping outside it or pressing back.
                    new AlertDialog.Builder(getActivity())
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case (0):
                                            // Choice 0, "unhide", removes the user from
                                            // HiddenManager and refreshes the list when that
                                            // finishes. The contact add below starts right away
                                            // and does not wait for the removal.
                                            HiddenManager.getInstance(getApplicationContext()).remove(getActivity(), item.username, new HiddenManager.OnFinishHiddenUpdateListener() {
                                                @Override
                                                public void onFinishHiddenUpdate(final JSONObject ajson, final HiddenManager.HiddenEditor editor) {
                                                    doRefresh();
                                                }
                                            });
                                            String username = item.username;
                                            doAddContact(UserUtil.parseJid(username));
                                            break;
                                        case (1):
                                            // Choice 1, "delete", calls HiddenManager.hide for
                                            // this user and refreshes the list in the completion
                                            // callback.
                                            HiddenManager.getInstance(getApplicationContext()).hide(getActivity(), item.username, new HiddenManager.OnFinishHiddenUpdateListener() {
                                                @Override
                                                public void onFinishHiddenUpdate(final JSONObject ajson, final HiddenManager.HiddenEditor editor) {
                                                    doRefresh();
                                                }
                                            });
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setCancelable(false)
                            .show();
                }
            });

            return convertView;
        }
    }

    /**
     * Holds the data for one row. username is the key passed to HiddenManager and to the photo
     * lookup, and nickname is the text shown.
     */
    private static class HiddenPersonInfo {
        public HiddenPersonInfo(String username, String nickname) {
            this.username = username;
            this.nickname = nickname;
        }

        final String username;

        final String nickname;
    }
}
