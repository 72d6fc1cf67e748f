/*
 * Lists public accounts loaded from the server and opens the detail screen for a tapped row.
 * doCreate sets the layout and header and binds an ArrayAdapter that is backed by mAccountList, so
 * changes to that list appear after notifyDataSetChanged. doStartup calls doRefresh, whose
 * callback replaces the list on status 200 or clears it on code 4041, then shows either the list
 * or the empty view. isInitialized plays the same part as on the detail screen: failures close the
 * screen only before the first successful load.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PublicAccountDetailInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PublicAccountInfo;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

public class PublicAccountListActivity extends BaseBoundActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = PublicAccountListActivity.class.getSimpleName();

    private HeaderManager mHeaderManager;
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
	private ArrayAdapter<PublicAccountDetailInfo> mAdapter;
	private ProgressBar myProgressBar;
	private ListView myListView;
	private TextView myEmpty;
	private boolean isInitialized;
	/**
	 * Backing list shared with mAdapter; onItemClick indexes it by row position, which matches
	 * because the adapter holds this same list.
	 */
	private List<PublicAccountDetailInfo> mAccountList;

	@Override
	protected void doCreate() {
		if(mApp.getLargeFontMode()){
			setContentView(R.layout.activity_public_account_list_simple);
		}
		else{
			setContentView(R.layout.activity_public_account_list);
		}

		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_public_account), mHeaderOnClickListener);
		Button btnLeft = mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

        mAccountList = new ArrayList<PublicAccountDetailInfo>();
		// Uses the platform list and empty ids, and the refresh callback switches between these
		// two views.
		myListView = (ListView)getViewById(android.R.id.list);
		mAdapter = new PublicAccountAdapter(getActivity(), R.layout.listitem_public_account, mAccountList);
		myListView.setAdapter(mAdapter);
		myListView.setOnItemClickListener(this);
		myProgressBar = getViewById(R.id.myProgressBar);
		myEmpty = getViewById(android.R.id.empty);
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doStartup() {
		// Loading runs in this hook rather than in doCreate, so it repeats each time the hook
		// runs.
		doRefresh();
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PublicAccountDetailInfo item = mAccountList.get(position);
		
		Intent intent = new Intent(getApplicationContext(), PublicAccountDetailActivity.class);
		// The detail activity reads this extra back, using -1 if it is missing.
		intent.putExtra(App.EXTRA_PUBLIC_ACCOUNT_ID, item.id);
		startActivity(intent);
	}

	public void doRefresh() {
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
			if (!isInitialized) {
				finish();
			}
			return;
		}

		// ProgressBarを表示
		myProgressBar.setVisibility(View.VISIBLE);

		// Empty bundle: the list request sends no parameters.
		Bundle params = new Bundle();
		ApiRequester.executeParallel(mApp
				, "https://api.example/service/v1/official_accounts/list"
				, BaseApiTaskWithToken.METHOD.GET
				, params
				, new ApiRequester.ApiVFinishCallback() {
					@Override
					public void callback(String json) {
						// ProgressBarを非表示
						myProgressBar.setVisibility(View.GONE);
						if (TextUtils.isEmpty(json)) {
							Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
							if (!isInitialized) {
                                finish();
                            }
							return;
						}

						PublicAccountInfo accountInfo = new Gson().fromJson(json, PublicAccountInfo.class);
						if (accountInfo != null) {
							switch (accountInfo.http_status) {
							case 200:
								isInitialized = true;
								// Clearing before addAll replaces the old rows instead of
								// appending duplicates on each refresh.
								mAccountList.clear();
								mAccountList.addAll(accountInfo.official_accounts);
								mAdapter.notifyDataSetChanged();
								break;
							default:
								// 5000 and 4030 return early and skip the visibility update below.
								// 4041 clears the list, so the empty view appears. Any other code
								// falls through with the old rows kept.
								switch (accountInfo.code) {
								case 5000:
									Toast.makeText(getApplicationContext(), getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
									if (!isInitialized) {
                                        finish();
                                    }
                                    return;
								case 4030:
									Toast.makeText(getApplicationContext(), getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
									if (!isInitialized) {
                                        finish();
                                    }
                                    return;
								case 4041:
									mAccountList.clear();
									mAdapter.notifyDataSetChanged();
									break;
								}
							}
							// For example, a 4041 response leaves zero items, so the list is
							// hidden and the empty text is shown.
							if (mAdapter.getCount() > 0) {
								myListView.setVisibility(View.VISIBLE);
								myEmpty.setVisibility(View.GONE);
							}
							else {
								myListView.setVisibility(View.GONE);
								myEmpty.setVisibility(View.VISIBLE);
							}
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
							if (!isInitialized) {
                                finish();
                            }
						}
					}
				});
	}

	/**
	 * Row adapter that inflates mResId for each row and fills it from one PublicAccountDetailInfo.
	 */
	private class PublicAccountAdapter extends ArrayAdapter<PublicAccountDetailInfo> {
		private LayoutInflater inflater;
		private int mResId;

		public PublicAccountAdapter(Context context, int resource, List<PublicAccountDetailInfo> objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
			mResId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated only when there is no recycled view. The ViewHolder stored as
			// its tag saves repeating the view lookups on reuse.
			if (convertView == null) {
				convertView = inflater.inflate(mResId, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			PublicAccountDetailInfo item = getItem(position);
			viewHolder.myAccountIcon.setImageUrl(item.thumbnail_url);
			viewHolder.myAccountName.setText(item.name);
			viewHolder.myFollowCount.setText(getString(R.string.com_publicAccountJoinedNum, item.user_num));
			// Follower count is shown only when the account allows it, the same rule as on the
			// detail screen.
			viewHolder.myFollowCount.setVisibility(item.is_display_user_num ? View.VISIBLE : View.GONE);
			viewHolder.myAccountDesctiptionHeader.setText(item.caption);
			return convertView;
		}

		class ViewHolder {
			final SmartImageView myAccountIcon;
			final TextView myAccountName;
			final TextView myFollowCount;
			final TextView myAccountDesctiptionHeader;
			/**
			 * Looks up each child view once, when a row is first inflated.
			 */
			ViewHolder(View view) {
				myAccountIcon = getViewById(view, R.id.myAccountIcon); 
				myAccountName = getViewById(view, R.id.myAccountName);
				myFollowCount = getViewById(view, R.id.myFollowCount);
				myAccountDesctiptionHeader = getViewById(view, R.id.myAccountDesctiptionHeader);
			}
		}
	};
}
