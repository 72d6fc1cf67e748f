/*
 * Shows the members of a chat room as a tappable list, with the signed-in user first and the other
 * participants after. doCreate builds the list, adapter and click handling, then reads the intent
 * extras and fills the list once through refreshList. doInitialize registers a local receiver for
 * contact updates that reruns refreshList, and doFinalize unregisters it. Tapping your own row
 * opens ProfileActivity and any other row opens ContactPopupActivity for that user, unless that
 * screen is already on top. The adapter draws an avatar and a display name for each JID and
 * reloads the avatar only when a recycled row's JID changes.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.AvatarImage;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

public class PartyListActivity extends BaseBoundActivity {
	private static final String TAG = PartyListActivity.class.getSimpleName();

	/**
	 * 画面遷移時にセットされる値
	 */
	private String mIntentParty;
	/**
	 * Kept from the intent so that every refresh, including those triggered by broadcasts,
	 * rebuilds the list from the same arguments.
	 */
	private String mIntentGroup;
	private ArrayList<String> mIntentUserList;

	/**
	 * メインリスト
	 */
	private ArrayList<String> mUserList;
	private ListView myListView;
	private ArrayAdapter<String> mAdapter;

	/**
	 * viewパーツ
	 */
	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
	private ViewGroup myEmpty;

	/**
	 * トークルーム参加者リスト
	 */
	private List<String> mUsers;

	@Override
	protected void doCreate() {
		setContentView(R.layout.activity_party_list);
		mHeaderManager = new HeaderManager(this, null, getString(R.string.com_menberList), mHeaderOnClickListener);
		myEmpty = getViewById(R.id.myEmpty);
		// INVISIBLE rather than GONE, so the empty view still takes up its layout space.
		myEmpty.setVisibility(View.INVISIBLE);

		// ユーザリスト保持
		mUserList = new ArrayList<String>();

		// カスタムアダプタを生成・セット
		mAdapter = new PartyContactAdapter(getActivity(), R.layout.listitem_party_contact, mUserList);
		myListView = getViewById(R.id.myListView);
		myListView.setAdapter(mAdapter);

		// リストセレクトの設定
		myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// Stops row children from taking focus, so a tap reaches the item-click listener below.
		myListView.setItemsCanFocus(false);

		// リスナの設定
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// プロフィール遷移
				if(UserUtil.isOwnUser(mApp.getUsername(), mUserList.get(position))) {
					// Ignores repeated taps while the profile screen is already in front, so
					// copies of it do not stack up.
					if(mApp.isTopActivity(ProfileActivity.class.getName())) {
						return;
					}
					Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
					PartyListActivity.this.startActivity(intent);
					return;
				}

				// ポップアップ起動
				if(mApp.isTopActivity(ContactPopupActivity.class.getName())) {
					return;
				}

				Intent intent = new Intent(getApplicationContext(), ContactPopupActivity.class);
				intent.putExtra(App.EXTRA_USER, mUserList.get(position));
				PartyListActivity.this.startActivity(intent);
			}
		});

		// intentのチェック
		initByIntent(getIntent());
	}

	@Override
	protected void doStartup() {

	}

	@Override
	protected void doFinalize() {
		// The slide-down exit pairs with the slide-up entry set in doInitialize.
		overridePendingTransition(R.anim.stable, R.anim.move_out_bottom);

		// 破棄
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);
	}

	@Override
	protected void doInitialize() {
		overridePendingTransition(R.anim.move_in_bottom, R.anim.stable);

		// 左ボタン設定
		Button btnLeft = (Button)mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_close);

		// Broadcast Receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(App.ACTION_CONTACT_UPDATED);
		// Each registration here must be matched by the unregister in doFinalize, or the receiver
		// outlives the screen.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver, intentFilter);
	}

	/*
	 * 動作クラス
	 */
	// リスト・データリフレッシュ
	private void refreshList() {
		// The factory turns the intent values into a chat parameter. An old-style party already
		// carries its user list, while a new-style party only names the party, so its members are
		// read from DbExchangeParty for this account ID. For example, party "p1" with rows for
		// users a and b gives mUsers = [a, b].
		Long aid = mApp.getAID();
		SQLiteDatabase db = DbHelper.getInstance(this.getApplicationContext()).getReadableDatabase();
		ChatActivity.ChatParam param = ChatActivity.ChatParamFacotry.create(db, aid, mIntentParty, mIntentGroup, mIntentUserList, null);
		if(param instanceof ChatActivity.PartyChatParam) {
			if(param instanceof ChatActivity.OldPartyChatParam) {
				mUsers = ((ChatActivity.OldPartyChatParam) param).targetUserList;
			}
			else if(param instanceof ChatActivity.NewPartyChatParam) {
				String partyName = ((ChatActivity.NewPartyChatParam) param).targetParty;
				List<DbExchangeParty> exchangePartyList = DbExchangeParty.findByParty(db, aid, partyName);
				// Presized to the row count because each row adds exactly one user.
				mUsers = new ArrayList<String>(exchangePartyList.size());
				for(DbExchangeParty exchangeParty : exchangePartyList) {
					mUsers.add(exchangeParty.user);
				}
			}
		}

		// リストをクリアしてから再データをセット
		mUserList.clear();
		// The own JID always goes in first, so [a, b] is shown as [me, a, b].
		mUserList.add(UserUtil.parseJid(mApp.getUsername()));
		mUserList.addAll(mUsers);

		// データ変更の通知
		mAdapter.notifyDataSetChanged();
	}

	// Intentチェック
	private void initByIntent(Intent intent) {
		// With a null intent, the fields stay null and the list stays empty.
		if(intent != null) {
			mIntentParty = intent.getStringExtra(App.EXTRA_PARTY);
			mIntentGroup = intent.getStringExtra(App.EXTRA_GROUP);
			mIntentUserList = intent.getStringArrayListExtra(App.EXTRA_USER_LIST);

			refreshList();
		}
	}

	// Broadcast receiver
	private final BroadcastReceiver mContactUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 画面遷移中のブロードキャストは受け付けない
			if (getActivity().isFinishing()) {
				return;
			}

			refreshList();
		}
	};

	// カスタムアダプタ
	private class PartyContactAdapter extends ArrayAdapter<String>
	{
		/**
		 * The inflater, the row layout ID and the name lookup are created once per adapter and
		 * reused for every row.
		 */
		private LayoutInflater inflater;
		private int mResId;
		private NameManager mNameManager;

		public PartyContactAdapter(Context context, int resid, List<String> objects) {
			super(context, resid, objects);
			this.inflater = LayoutInflater.from(context);
			this.mResId = resid;
			this.mNameManager = new NameManager(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;

			// A new row is inflated only when the list has none to recycle. A recycled row reuses
			// the holder stored in its tag, which avoids repeating the view lookups.
			if (convertView == null) {
				view = this.inflater.inflate(mResId, parent, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			}
			else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}

			String jid = (String)getItem(position);

			// アバター
			// 重複チェックを行い、仕様を短縮
			if (!jid.equals(holder.myAvatar.getTag())) {
				holder.myAvatar.setTag(jid);
				AvatarImage avatar = new AvatarImage(jid, mApp.getUsername(), mApp.getPassword());
				holder.myAvatar.setImage(avatar, ThemeUtil.getUserDefault(mApp.getThemeId(), jid));
			}

			// 名前
			String name = mNameManager.getPriorityName(jid);
			holder.myName.setText(name);

			return view;
		}

		class ViewHolder {
			final SmartImageView myAvatar;
			final TextView myName;
			ViewHolder(View v) {
				myAvatar = BaseFragmentActivity.getViewById(v, R.id.myAvatar);
				myName = BaseFragmentActivity.getViewById(v, R.id.edtFirstNameJP);
			}
		}
	}

	// ヘッダ
	private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener
	{
		// 左ボタン
		@Override
		public void onClickBtnLeft(View v) {
			// The left header button, labelled Close in doInitialize, ends the screen.
			PartyListActivity.this.finish();
		}
	}
}
