/*
 * Shows the user's coin balance and a paged list of coin usage entries, each with a date, a name
 * and an amount. doCreate sets up the header and a list footer, then, when online, requests the
 * balance through CoinHelper and the first history page through executeHistoryList. Pages are
 * appended to mList, which ItemListAdapter renders. mLastId is sent back as last_id to fetch the
 * next page, and mNextCount decides whether the footer stays. Footer taps are ignored while a page
 * is loading, and an unparsable or unsuccessful response closes the screen.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.CoinUsageHistoryInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.CoinUsageHistoryItemInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.UserCashInfo;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper;
import com.renvetro.ss.teamnote_chatt.util.DateUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CoinUsageHistoryActivity extends BaseNonboundActivity {
    private static final String TAG = CoinUsageHistoryActivity.class.getSimpleName();

    private HeaderManager      mHeaderManager;
    private HeaderManager.BaseHeaderOnClickListener
                               mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
    private TextView           myCoin;
    private TextView           myCoinSub;
    private TextView           myEmpty;
    private ListView           myItemList;
    private ProgressBar        mProgressBar;
    private ViewGroup          mFooterView;
    private TextView           myFooterText;
    private ProgressBar        myFooterProgress;
    private ArrayAdapter<CoinUsageHistoryItemInfo>
                               mAdapter;
    private List<CoinUsageHistoryItemInfo>
                               mList;

    /**
     * Holds next_count from the latest successful page; its value is shown in the footer, and 0
     * ends paging by removing the footer.
     */
    private long               mNextCount;
    /**
     * Holds the id of the last row received so far and is sent as last_id; while it is 0 the
     * request carries no last_id, so the first page is returned.
     */
    private int                mLastId;
    private CoinHelper         mCoinHelper;
    private NumberFormat       mNumberFormat          = NumberFormat.getNumberInstance();
    private Gson               mGson                  = new Gson();

    @Override
    protected void doCreate() {
        // The large-font layout must expose the same view ids as the normal one, because the
        // lookups below are shared.
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_coin_usage_history_simple);

        } else {
            setContentView(R.layout.activity_coin_usage_history);
        }
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_coin_usage_history), mHeaderOnClickListener);
        Button myBtnLeft = (Button) mHeaderManager.getBtnLeft();
        myBtnLeft.setVisibility(View.VISIBLE);
        myBtnLeft.setText(R.string.com_back);
        myCoin = (TextView) getViewById(R.id.myCoin);
        myCoinSub = (TextView) getViewById(R.id.myCoinSub);
        myItemList = (ListView) getViewById(R.id.myItemList);
        myEmpty = (TextView) getViewById(R.id.myEmpty);
        mProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);

        // Inflated without a parent and kept hidden until a page returns rows.
        mFooterView = (ViewGroup) getLayoutInflater().inflate(R.layout.listitem_footer, null);
        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeHistoryList();
            }
        });
        myFooterText = (TextView) mFooterView.findViewById(R.id.myFooterText);
        myFooterText.setText(getString(R.string.com_next_block, "-"));
        mFooterView.setVisibility(View.GONE);
        myFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.myFooterProgress);
        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A visible footer spinner means a request is already in flight; without this
                // check, a second tap would send the same last_id again and append duplicate rows.
                if (myFooterProgress.getVisibility() == View.VISIBLE) {
                    return;
                }
                showFooterProgress();
                executeHistoryList();
            }
        });

        mList = new ArrayList<CoinUsageHistoryItemInfo>();
        // The footer is added before setAdapter, which older Android versions require for list
        // footers.
        myItemList.addFooterView(mFooterView);

        // The adapter is backed by mList, so appending to mList and notifying the adapter is
        // enough to update the list.
        mAdapter = new ItemListAdapter(getApplicationContext(), R.layout.listitem_coin_usage_history, mList);
        myItemList.setAdapter(mAdapter);

        mCoinHelper = new CoinHelper(this, mProgressBar);

        // mList is always empty at this point, so with no network the activity finishes without
        // issuing either request.
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
            if (mList.size() == 0) {
                finish();
            }
            return;
        } else {
            executeUserCash();
            executeHistoryList();
        }

    }

    @Override
    protected void doDestroy() {
        // Only the CoinHelper balance request is cancelled here.
        mCoinHelper.cancel();
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doFinalize() {
    }

    private void executeUserCash() {
        mCoinHelper.executeUserCash(new CoinHelper.UserCashCallBack() {

            @Override
            public void onFinishExecute(CoinHelper.COIN_USAGE_STATUS status, UserCashInfo info) {
                if (status == CoinHelper.COIN_USAGE_STATUS.SUCCESS) {
                    // Example: amount 2500 and amount_sub 0 display as "2,500" and "(0)" in an
                    // English locale.
                    myCoin.setText(mNumberFormat.format(info.amount));
                    myCoinSub.setText("(" + mNumberFormat.format(info.amount_sub) + ")");

                } else {
                    Logger.dbg(TAG, "API_ERROR Failed to Get user cash");
                }

            }
        });
    }

    private void executeHistoryList() {
        Bundle params = new Bundle();
        if (mLastId != 0) {
            params.putInt("last_id", mLastId);
        }
        // The callback receives the raw response body, and an empty result is treated as a
        // failure.
        ApiRequester.executeParallel(mApp, "https://service.example/service/v1/users/use_history",
                BaseApiTaskWithToken.METHOD.GET, params, new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String result) {
                boolean isSuccess = false;
                // Hiding the footer spinner first also re-enables footer taps, because the click
                // guard checks the spinner's visibility.
                hideFooterProgress();
                if (!TextUtils.isEmpty(result)) {
                    CoinUsageHistoryInfo info = null;
                    try {
                        // Malformed JSON makes Gson throw a JsonParseException subclass, which is
                        // caught here; info stays null and the code falls into the failure branch.
                        info = mGson.fromJson(result, CoinUsageHistoryInfo.class);
                    } catch (JsonParseException e) {
                        Logger.dbg(TAG, "API_ERROR Failed to parse item List");
                    }
                    if (info != null && info.http_status == 200) {
                        isSuccess = true;
                        mNextCount = info.next_count;

                        if (info.history != null && info.history.size() > 0) {
                            // The footer becomes visible only when this page has rows. A page with
                            // no rows but a nonzero next_count updates the footer text without
                            // changing its visibility.
                            mFooterView.setVisibility(View.VISIBLE);
                            mList.addAll(info.history);
                            // Example: rows with ids 80, 79 and 77 set mLastId to 77, so the next
                            // request sends last_id=77.
                            mLastId = info.history.get(info.history.size() - 1).id;
                            mAdapter.notifyDataSetChanged();
                        }

                        // For example, a next_count of 5 shows "5" through com_next_block, while 0
                        // removes the footer for the rest of this screen.
                        if (mNextCount == 0) {
                            removeFooter();
                        } else {
                            myFooterText.setText(getString(R.string.com_next_block, String.valueOf(mNextCount)));
                        }

                        // The footer is not counted by the adapter, so the empty message shows
                        // only when mList has no rows.
                        if (mAdapter.getCount() == 0) {
                            myEmpty.setVisibility(View.VISIBLE);
                        } else {
                            myEmpty.setVisibility(View.GONE);
                        }
                    }

                }
                // Any failure, on the first page or a later one, closes the activity after the
                // network message, which drops rows already loaded.
                if (!isSuccess) {
                    Logger.dbg(TAG, "API_ERROR Failed to Get item List : " + result);
                    hideProgressBar();
                    Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                    finish();
                }

            }

        });

    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    // フッターをProgressに差し替え
    private void showFooterProgress() {
        myFooterText.setVisibility(View.GONE);
        myFooterProgress.setVisibility(View.VISIBLE);
    }

    // フッターをProgressをテキストに差し替え
    private void hideFooterProgress() {
        myFooterText.setVisibility(View.VISIBLE);
        myFooterProgress.setVisibility(View.GONE);
    }

    // フッター削除
    private void removeFooter() {
        myItemList.removeFooterView(mFooterView);
    }

    /**
     * The adapter renders rows straight from the activity's mList.
     */
    private class ItemListAdapter extends ArrayAdapter<CoinUsageHistoryItemInfo> {
        private LayoutInflater     inflater;
        private int                mResId;
        private NumberFormat       mNumberFormat = NumberFormat.getNumberInstance();

        public ItemListAdapter(Context context, int mResId, List<CoinUsageHistoryItemInfo> list) {
            super(context, mResId, list);
            this.inflater = LayoutInflater.from(context);
            this.mResId = mResId;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            CoinUsageHistoryItemInfo item = getItem(position);
            ViewHolder holder;
            // A new row inflates the layout and caches its views in the tag; a recycled row reuses
            // that holder, so all three fields are rewritten on every call.
            if (view == null) {
                view = inflater.inflate(mResId, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The UTC server time "yyyy-MM-dd HH:mm:ss" is shown in local time, with the date on
            // the first line and the time on the second.
            holder.myDate.setText(DateUtil.getLocalStringFromUtcString(item.date, "yyyy-MM-dd HH:mm:ss",
                    "yyyy/MM/dd\nHH:mm:ss"));
            holder.myName.setText(item.name);
            // The amount uses locale grouping, e.g. 1000 is shown as "1,000" in an English locale.
            holder.myAmount.setText(mNumberFormat.format(item.amount));
            return view;
        }

        class ViewHolder {
            final TextView myDate;
            final TextView myName;
            final TextView myAmount;

            ViewHolder(View rootView) {
                // The view lookups go through BaseFragmentActivity's static helper, scoped to this
                // row's root view.
                myDate = (TextView) BaseFragmentActivity.getViewById(rootView, R.id.myDate);
                myName = (TextView) BaseFragmentActivity.getViewById(rootView, R.id.edtFirstNameJP);
                myAmount = (TextView) BaseFragmentActivity.getViewById(rootView, R.id.myAmount);
            }
        }
    }
}
