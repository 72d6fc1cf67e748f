/*
 * Lists the usernames whose block status is "active" as rows with an avatar, a display name and an
 * edit button. doStartup sets the header and fills the adapter from the BlockManager iterator
 * through doRefresh. Each row's button opens a dialog to unblock or delete that user. The change
 * is staged on a BlockManager editor, and all of the editor's entries are sent to the server as
 * form fields. The editor is committed and the list rebuilt only when the call succeeds.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.loopj.android.image.SmartImageView;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class BlocklistActivity extends BaseBoundActivity {
	private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

	private HeaderManager mHeaderManager;
	private ListView myListView;
	private View myEmptyView;
	private BlockPersonAdapter mListAdapter;
	private NameManager mNameManager;

	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	protected void doCreate() {
		setContentView(R.layout.activity_blocklist);
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_blocklist), mHeaderOnClickListener);
		mNameManager = new NameManager(getApplicationContext());
		myListView = getViewById(R.id.myListView);
		myEmptyView = getViewById(R.id.myEmptyView);
		myListView.setEmptyView(myEmptyView);
		// Rows use the shared person row layout; its check box is hidden on every row in getView.
		mListAdapter = new BlockPersonAdapter(getActivity(), R.layout.listitem_person);
		myListView.setAdapter(mListAdapter);
	}

	@Override
	protected void doStartup() {
		doChangeMode();
		doRefresh();
	}

	private void doChangeMode() {
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		Button btnRight = (Button) mHeaderManager.getBtnRight();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);
		btnRight.setVisibility(View.INVISIBLE);
	}

	private void doRefresh() {
		Activity activity = getActivity();

		// doRefresh also runs from the server callback, so it returns without touching the list
		// when getActivity gives null.
		if (activity == null) {
			return;
		}

		// Notifications stay off while clearing and adding, so the list redraws once, at the
		// notifyDataSetChanged call after the loop, instead of on every add.
		mListAdapter.setNotifyOnChange(false);
		mListAdapter.clear();
		mNameManager.reset();
		BlockManager listBlock = BlockManager.getInstance(getApplicationContext());
		Iterator<Map.Entry<String, String>> iter = listBlock.iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> item = iter.next();
			String username = item.getKey();
			String status = item.getValue();

			// Only an entry whose value is exactly "active" is listed; any other status value, or
			// null, is skipped.
			if (!"active".equals(status)) {
				continue;
			}

			// The shown name comes from the name manager's getPriorityName, while the username is
			// kept for edits and photo lookups.
			BlockPersonInfo info = new BlockPersonInfo(username, mNameManager.getPriorityName(username));
			mListAdapter.add(info);
		}

		mListAdapter.notifyDataSetChanged();
	}

	private class BlockPersonAdapter extends ArrayAdapter<BlockPersonInfo> {
		private LayoutInflater mInflater;
		private int mResId;

		public BlockPersonAdapter(Activity activity, int resId) {
			super(activity, resId);
			mInflater = LayoutInflater.from(activity);
			mResId = resId;
		}

		/**
		 * Every position reports disabled, so rows cannot be selected and only the button inside a
		 * row responds.
		 */
		public boolean isEnabled(int position) {
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			ViewHolder holder;

			// A new row is inflated only when there is no view to recycle; its holder is stored as
			// the tag so recycled rows skip the view lookups.
			if (convertView == null) {
				view = mInflater.inflate(mResId, parent, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			final BlockPersonInfo item = getItem(position);
			holder.myCheck.setVisibility(View.GONE);

			// The photo is looked up only when the avatar's tag differs from this row's username.
			String last = (String) holder.myAvatar.getTag();
			String username = item.username;
			if (!username.equals(last)) {
				DbHelper dataHelper = DbHelper.getInstance(getApplicationContext());
				SQLiteDatabase oDB = dataHelper.getReadableDatabase();
				Long aid = mApp.getAID();
				String jid = UserUtil.parseJid(username);
				// The photo is read from the database by account id and the jid parsed from the
				// username; a null or recycled bitmap falls back to a default image chosen from
				// the theme id and the username.
				Bitmap photo = DbPerson.findPhoto1ByUser(oDB, aid, jid);

				if (photo != null && !photo.isRecycled()) {
					holder.myAvatar.setImageBitmap(photo);
				} else {
					int resid = ThemeUtil.getUserDefault(mApp.getThemeId(), username);
					holder.myAvatar.setImageResource(resid);
				}
			}

			holder.myName.setText(item.nickname);

			holder.myButton.setText(R.string.com_edit);
			holder.myButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The switch below depends on this order: index 0 (unblock) calls remove and
					// index 1 (delete) calls hide, so reordering the items also means changing the
					// cases.
					CharSequence[] items = new CharSequence[] { getString(R.string.com_unblock), getString(R.string.com_delete) };
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
							// Edits stay on the editor until commit runs in onSuccess, so a failed
							// call leaves the local block list as it was.
							BlockManager.BlockEditor editor = BlockManager.getInstance(getApplicationContext()).edit();

							switch (aWhich) {
							case 0:
								editor.remove(item.username);
								break;
							case 1:
								editor.hide(item.username);
								break;
							}
							Bundle params = new Bundle();
							params.putAll(CtxUtil.getCommonApiParam(getActivity()));
							params.putString("username", mApp.getUsername());
							params.putString("password", mApp.getPassword());
							Iterator<Map.Entry<String, String>> iterator = editor.iterator();
							// Each entry becomes one field, e.g. uid "u1" with status "active"
							// gives "data[block][u1][status]" = "active"; with no entries a single
							// empty "data[block]" field is sent instead.
							if (iterator.hasNext()) {
								while (iterator.hasNext()) {
									Map.Entry<String, String> entry = iterator.next();
									String uid = entry.getKey();
									String status = entry.getValue();
									String name = String.format("%s[%s][status]", "data[block]", uid);
									params.putString(name, status);
								}

							} else {
								params.putString("data[block]", "");
							}
							String apiUrl = "https://app.example/api/001/update.php";
							ApiHelper.CallAdapter listener = new ApiHelper.CallAdapter(getActivity()) {
								@Override
								public boolean onSuccess(JSONObject aResponse) {
									// response ok, apply the local changes
									editor.commit();
									doRefresh();
									return true;
								}
							};
							ApiHelper.call(getActivity(), apiUrl, params, listener);
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					// Not cancelable, so the dialog closes only through an item or the cancel
					// button.
					builder.setCancelable(false);
					builder.show();
				}
			});
			return view;
		}

		class ViewHolder {
			final CheckBox myCheck;
			final SmartImageView myAvatar;
			final ImageView myOfficial;
			final TextView myName;
			final ImageView myIcon;
			final Button myButton;

			ViewHolder(View root) {
				myCheck = getViewById(root, R.id.myCheck);
				myAvatar = getViewById(root, R.id.myAvatar);
				myOfficial = getViewById(root, R.id.myOfficial);
				myName = getViewById(root, R.id.edtFirstNameJP);
				myIcon = getViewById(root, R.id.myIcon);
				myButton = getViewById(root, R.id.myButton);
			}
		}
	}

	/**
	 * Immutable row data: the username is the key for block edits and photo lookups, and the
	 * nickname is only displayed.
	 */
	private static class BlockPersonInfo {
		final String username;
		final String nickname;

		public BlockPersonInfo(String username, String nickname) {
			this.username = username;
			this.nickname = nickname;
		}
	}
}
