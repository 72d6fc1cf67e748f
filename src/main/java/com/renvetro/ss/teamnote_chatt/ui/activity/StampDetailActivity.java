/*
 * Shows one stamp pack's details and lets the user buy or download it. Each refresh starts two
 * independent async requests: a coin balance fetch through CoinHelper and a server pack lookup in
 * a background loader. They can finish in either order, so the two "finished" flags and the shared
 * mStampCoin and mUserCoin fields let whichever callback runs second write the combined coin text.
 * The download button goes through confirmation dialogs chosen by the pack's object type, then
 * hands off to StampManager; download progress comes back as local broadcasts filtered by pack
 * code. A successful coin purchase or coin use reruns the whole refresh.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity.Entry;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity.PackResult;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.UserCashInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper.COIN_USAGE_STATUS;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper.CoinUsageCallBack;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper.UserCashCallBack;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.DateUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own listener for the buy and download buttons and for taps on grid cells.
 */
public class StampDetailActivity extends BaseBoundActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = StampDetailActivity.class.getSimpleName();
    /**
     * There is only one loader id, so doRefresh restarts the same loader rather than adding a
     * second one.
     */
    private static final int LOADER_ID = 0;
    /**
     * The pack code taken from the launching intent; it goes to the loader, the download and the
     * preview screen, and is compared against the code carried by each progress broadcast.
     */
    private String mCode;
    private HeaderManager mHeaderManager;
    private StampManager mStampManager;
    private SmartImageView myThumb;
    private ImageView mySoundCheck;
    private TextView myTypeText;
    private TextView myEexpiryDateText;
    private TextView myName;
    private Button myBuyButton;
    private Button myDownloadButton;
    private ProgressBar myDownloadProgress;
    private GridView myGrid;
    private ViewGroup myCoinLayout;
    private TextView myText;
    private TextView myCopy;
    private TextView myCoin;
    private LoaderManager mLoaderManager;
    private StampDetailLoaderCallbacks mStampDetailLoaderCallbacks;
    private FrameLayout myProgressBar;
    /**
     * The same list instance backs mAdapter, so onLoadFinished clears and refills it in place
     * instead of replacing it.
     */
    private List<Entry> mList;
    private StampDetailGridAdapter mAdapter;
    /**
     * The pack's object_value map; for object type 1 its "id" entry is parsed into the public
     * account id.
     */
    private Map<String, Object> mStampTypeValueMap;
    /**
     * Set from the server's is_download flag, where only 1 counts as true; together with
     * isDownloadLimited and mStampType it picks which dialog onClick shows.
     */
    private boolean isDownload;
    private boolean isDownloadLimited;
    /**
     * Holds limited_date, reformatted for Japanese; it stays null until a response carries a
     * non-empty date.
     */
    private String mLimitedDate;
    /**
     * The pack's object_type; a value of 0 or less downloads directly, while 1 means the pack is
     * tied to a public account.
     */
    private int mStampType;
    /**
     * Uses default-locale grouping, e.g. 12000 formats as "12,000" under an English locale.
     */
    private NumberFormat mNumberFormat = NumberFormat.getNumberInstance();
    /**
     * The pack's charge_amount; any value above 0 marks the pack as paid.
     */
    private long mStampCoin;
    /**
     * Read by the grid adapter for every cell, so it must be set before notifyDataSetChanged
     * redraws the cells.
     */
    private boolean isSound;
    private CoinHelper mCoinHelper;
    /**
     * True while a coin use request is pending; both the purchase callback and onActivityResult
     * for request 333 reset it.
     */
    private boolean isPurchaseExecuting;
    /**
     * The formatted coin balance, or "-" when the balance request failed.
     */
    private String mUserCoin;
    private boolean isStampDetailApiFinished;
    private boolean isUserCashApiFinished;
    /**
     * The last successful load result; executePurchaseStamp reads its code, name and charge
     * amount, so buying requires a completed load.
     */
    private PackResult mPackResult;

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_stamp_detail);

        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(),
                    R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
                    .show();
            finish();
        }

        // Loaders are obtained from the activity, so the loader and its result survive
        // configuration changes.
        mLoaderManager = getActivity().getSupportLoaderManager();
        mStampDetailLoaderCallbacks = new StampDetailLoaderCallbacks();
        mStampManager = new StampManager(getApplicationContext());
        mList = new ArrayList<Entry>();
        // The header's left button is shown and relabelled as back; mHeaderOnClickListener routes
        // it to the same path as the system back key.
        mHeaderManager = new HeaderManager(this, null,
                getString(R.string.title_stamp_detail), mHeaderOnClickListener);
        mHeaderManager.getBtnLeft().setVisibility(View.VISIBLE);
        ((Button) mHeaderManager.getBtnLeft())
                .setText(getString(R.string.com_back));
        myThumb = (SmartImageView) getViewById(R.id.myThumb);
        mySoundCheck = (ImageView) getViewById(R.id.mySoundCheck);
        myTypeText = (TextView) getViewById(R.id.myTypeText);
        myEexpiryDateText = (TextView) getViewById(R.id.myEexpiryDateText);
        // This view shows the pack name, and doDownload sends its current text along with the
        // code.
        myName = (TextView) getViewById(R.id.edtFirstNameJP);
        myBuyButton = (Button) getViewById(R.id.myBuyButton);
        myBuyButton.setOnClickListener(this);
        myDownloadButton = (Button) getViewById(R.id.myDownloadButton);
        myDownloadButton.setOnClickListener(this);
        myGrid = (GridView) getViewById(R.id.myGrid);
        // The adapter wraps mList directly, so later changes to the list only appear after
        // notifyDataSetChanged.
        mAdapter = new StampDetailGridAdapter(getApplicationContext(),
                R.layout.griditem_stamp_detail, mList);
        myGrid.setAdapter(mAdapter);
        myGrid.setOnItemClickListener(this);
        myCoinLayout = (ViewGroup) getViewById(R.id.myCoinLayout);
        myText = (TextView) getViewById(R.id.myText);
        myCopy = (TextView) getViewById(R.id.myCopy);
        myText = (TextView) getViewById(R.id.myText);
        myCoin = (TextView) getViewById(R.id.myCoin);
        myDownloadProgress = (ProgressBar) getViewById(R.id.myDownloadProgress);
        myProgressBar = (FrameLayout) getViewById(R.id.myProgressBar);
        // CoinHelper receives the full-screen progress overlay; the balance callback and
        // onLoadFinished each hide it.
        mCoinHelper = new CoinHelper(this, myProgressBar);
        isPurchaseExecuting = false;
        // The receiver listens for ACTION_DOWNLOAD_UPDATED and is unregistered in doDestroy, which
        // keeps registration and removal paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.ACTION_DOWNLOAD_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mProgressUpdateReceiver, intentFilter);
        // Reads the pack code that doRefresh later passes to the loader.
        handleIntent(getIntent());
    }

    @Override
    protected void doStartup() {
        // Do nothing.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces mCode and reloads nothing, so the new code takes effect on the next
        // doRefresh.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A null intent leaves the previous mCode unchanged.
        if (intent != null) {
            mCode = intent.getStringExtra(Intents.INTENT_KEY_CODE);
        }
    }

    @Override
    protected void doInitialize() {
        // Each initialize pass reruns both the balance request and the pack load.
        doRefresh();
    }

    @Override
    protected void doFinalize() {
        // Do nothing.
    }

    @Override
    protected void doDestroy() {
        // Cancels CoinHelper first, then removes the receiver registered in doCreate so no more
        // progress broadcasts reach this activity.
        mCoinHelper.cancel();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                mProgressUpdateReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 333: coin purchase request
        if (requestCode == 333) {
            // The purchase flag is cleared before CoinHelper handles the result; any other request
            // code is ignored.
            isPurchaseExecuting = false;
            mCoinHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void doRefresh() {
        // Starts the balance request before the loader; the order does not matter because each
        // callback checks whether the other has already finished.
        executeUserCash();
        Bundle bundle = new Bundle();
        bundle.putString(StampDetailLoader.BUNDLE_KEY_CODE, mCode);

        // Restart Loader or Initiate Loader
        if (mLoaderManager.<PackResult> getLoader(LOADER_ID) != null) {
            mLoaderManager.restartLoader(LOADER_ID, bundle,
                    mStampDetailLoaderCallbacks);
        } else {
            mLoaderManager.initLoader(LOADER_ID, bundle,
                    mStampDetailLoaderCallbacks);
        }
    }

    /**
     * A static nested class, so it holds no reference to the activity; the pack code reaches it
     * only through the bundle.
     */
    private static class StampDetailLoader extends
            AsyncLoader<StampEntity.PackResult> {
        private static final String BUNDLE_KEY_CODE = "BUNDLE_KEY_CODE";
        Bundle bundle;

        App mApp;

        public StampDetailLoader(Context context, Bundle bundle, App app) {
            super(context);

            this.bundle = bundle;
            mApp = app;
        }

        @Override
        public PackResult loadInBackground() {
            String code = bundle.getString(BUNDLE_KEY_CODE);
            App app = (App) getContext().getApplicationContext();
            // Common API parameters come first, and the request-specific keys are then added on
            // top of them.
            Bundle params = new Bundle();
            params.putAll(CtxUtil.getCommonApiParam(app));
            params.putString("mode", "info");
            params.putString("object", "pack");
            params.putString("code", code);
            params.putString("llang", Locale.getDefault().getLanguage());
            params.putString("username", app.getUsername());
            params.putString("password", app.getPassword());
            String url = "https://chat.example/api/001/stamp.php";
            // An empty response leaves a new PackResult whose status is never "ok", so
            // onLoadFinished treats it as a failure.
            String res = RemoteContents.post(url, params);
            PackResult result = new PackResult();
            if (!TextUtils.isEmpty(res)) {
                Gson gson = new Gson();
                result = gson.fromJson(res, PackResult.class);
            }
            // A stored local row overrides the server status. For example, server version 3
            // against stored version 2 gives status 0, and the download is offered again; equal
            // versions copy the stored status. With no local row the server's status stays.
            if (result != null && result.pack != null && "ok".equals(result.status)) {
                DbHelper helper = DbHelper.getInstance(app);
                DbStampPack stampPack = DbStampPack.getStampPack(helper.getReadableDatabase(), result.pack.code);
                if (stampPack != null) {
                    if (result.pack.version != stampPack.version) {
                        result.pack.status = 0;
                    } else {
                        result.pack.status = stampPack.status;
                    }
                }
            }
            // The early returns pass a null result, or a result with no pack, straight to
            // onLoadFinished.
            if (result == null) {
                return result;
            }
            if (result.pack == null) {
                return result;
            }
            // isSound is only assigned when entries exist. For example, code "o5" gives true and
            // "k5" gives false; with no entries the parsed value is left as it is.
            if (result.entries == null || result.entries.size() < 1) {
                // Do nothing.
            } else {
                // Codes starting with "o" are sound stamps
                if (code.substring(0, 1).equals("o")) {
                    result.pack.isSound = true;
                } else {
                    result.pack.isSound = false;
                }
            }
            
            return result;
        }
    }

    @Override
    public void onClick(View v) {
        // For mStampType above 0: when neither flag is set, the type confirmation appears; when
        // only isDownload is set, the availability date confirmation appears; when
        // isDownloadLimited is set, nothing happens. Types of 0 or less download at once.
        if (v.getId() == R.id.myDownloadButton) {
            if (mStampType > 0) {
                if (!isDownloadLimited && !isDownload) {
                    conditionAlertDialog();
                } else if (!isDownloadLimited && isDownload) {
                    conditionAvailableConfirmDialog();
                }
            } else {
                doDownload();
            }
        } else if (v.getId() == R.id.myBuyButton) {
            // Buying spends coins through CoinHelper; the buy button is only shown after a load
            // has stored mPackResult.
            executePurchaseStamp();
        }
    }

    private void conditionAlertDialog() {
        // For any type other than 1 the message stays empty, and the positive button only
        // dismisses the dialog.
        String message = "";
        if (mStampType == 1) {
            message = getString(R.string.msg_stamp_public_account_add_confirm);
        }

        new CustomAlertDialog.Builder(getActivity()).setCancelable(true)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Requires "id" to be a String of digits, e.g. "42" opens the account with
                        // id 42; another value type or format throws.
                        if (mStampType == 1) {
                            Intent intent = new Intent(
                                    getApplicationContext(),
                                    PublicAccountDetailActivity.class);
                            intent.putExtra(
                                    App.EXTRA_PUBLIC_ACCOUNT_ID,
                                    Integer.valueOf((String) mStampTypeValueMap
                                            .get("id")));
                            startActivity(intent);
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, null).create().show();
    }

    private void conditionAvailableConfirmDialog() {
        // Asks the user to accept the availability date in mLimitedDate before downloading.
        new CustomAlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setMessage(
                        getString(R.string.msg_confirm_stamp_available_date,
                                mLimitedDate))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDownload();
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    private void doDownload() {
        // Disables the button and shows progress before starting; progress broadcasts then drive
        // both, and a -1 status re-enables the button.
        myDownloadButton.setEnabled(false);
        myDownloadProgress.setVisibility(View.VISIBLE);
        mStampManager.download(mCode, myName.getText().toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // pos indexes mList, the same list the adapter displays, so the tapped cell and the entry
        // always match.
        Entry entry = mList.get(pos);
        Intent intent = new Intent(getApplicationContext(),
                StampPreviewActivity.class);
        intent.putExtra(Intents.INTENT_KEY_CODE, mCode);
        intent.putExtra(Intents.INTENT_KEY_KEY, entry.key);
        intent.putExtra(Intents.INTENT_KEY_IMAGE_URL, entry.image_url);
        intent.putExtra(Intents.INTENT_KEY_IMAGE_FILE_NAME, entry.image);
        intent.putExtra(Intents.INTENT_KEY_DENSITY, entry.density);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        doBackPressed();
    }

    private void doBackPressed() {
        // When mApp reports this activity as the task root, MainActivity is opened on the
        // contacts_group tab with the first flag set before this activity finishes; otherwise it
        // only finishes.
        if (mApp.isRootActivity(StampDetailActivity.class)) {
            Intent intent = new Intent(getApplicationContext(),
                    MainActivity.class);
            // CLEAR_TOP removes any activities stacked above an existing MainActivity instead of
            // creating a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra(App.EXTRA_TAB, "contacts_group");
            intent.putExtra(App.EXTRA_FIRST, true);
            startActivity(intent);
        }
        finish();

    }

    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BaseHeaderOnClickListener() {
        @Override
        public void onClickBtnLeft(View v) {
            doBackPressed();
        }

        @Override
        public void onClickBtnRight(View v) {
        }
    };

    private class StampDetailLoaderCallbacks implements
            LoaderCallbacks<StampEntity.PackResult> {

        @Override
        public Loader<StampEntity.PackResult> onCreateLoader(int id,
                Bundle args) {

            // Logs the callback name by reading the top stack frame of a new Throwable.
            Log.d("loader", getClass().getSimpleName() + "#"
                    + new Throwable().getStackTrace()[0].getMethodName());
            // args is the bundle from doRefresh that carries the pack code.
            return new StampDetailLoader(getActivity(), args, mApp);
        }

        @Override
        public void onLoadFinished(Loader<PackResult> loader,
                PackResult result) {

            Log.d("loader", getClass().getSimpleName() + "#"
                    + new Throwable().getStackTrace()[0].getMethodName());
            myProgressBar.setVisibility(View.INVISIBLE);

            // Only a status of "ok" is treated as success; a null result, an empty response or any
            // other status shows the network toast and closes the screen.
            if (result != null && "ok".equals(result.status)) {
                isStampDetailApiFinished = true;
                mPackResult = result;
                myName.setText(result.pack.name);

                myText.setText(result.pack.text);
                myCopy.setText(result.pack.copy);

                myThumb.setImageUrl(result.pack.thumb_url);

                mStampCoin = result.pack.charge_amount;
                mStampTypeValueMap = result.pack.object_value;
                // Only the value 1 counts as true; 0 or any other value gives false.
                isDownload = result.pack.is_download == 1 ? true : false;
                isDownloadLimited = result.pack.is_download_limited == 1 ? true
                        : false;
                // A limited pack disables the button here; the status branch below can still
                // change its text and visibility.
                if (isDownloadLimited) {
                    myDownloadButton.setEnabled(false);
                } else {
                    myDownloadButton.setEnabled(true);
                }

                mStampType = result.pack.object_type;
                // Japanese locales rewrite "yyyy/MM/dd" into the Japanese date pattern; other
                // languages show the server string as sent. An empty date keeps the earlier
                // mLimitedDate.
                if (!TextUtils.isEmpty(result.pack.limited_date)) {
                    Locale locale = Locale.getDefault();
                    locale.getLanguage();
                    if ("ja".equals(locale.getLanguage())) {
                        // locale dependence
                        mLimitedDate = DateUtil.formatDate(
                                result.pack.limited_date, "yyyy/MM/dd",
                                "yyyy年MM月dd日");
                    } else {
                        mLimitedDate = result.pack.limited_date;
                    }
                }

                // Defaults to the "no limit" text. Only free packs of type 1 replace it with the
                // validity period, e.g. validity_period 30 puts "30" into the days string.
                String limitDateText = "";
                limitDateText = getString(R.string.com_limit_date,
                        getString(R.string.com_no_limit_date));
                // For a paid pack, the balance part is "-" until executeUserCash has finished;
                // that callback then rewrites this text with the real balance.
                if (mStampCoin > 0) {
                    myTypeText.setText(R.string.com_pay);
                    myCoinLayout.setVisibility(View.VISIBLE);
                    if (isUserCashApiFinished) {
                        myCoin.setText(getString(R.string.com_coin_disp,
                                mNumberFormat.format(mStampCoin), mUserCoin));
                    } else {
                        myCoin.setText(getString(R.string.com_coin_disp,
                                mNumberFormat.format(mStampCoin), "-"));
                    }

                } else {
                    myTypeText.setText(R.string.com_free);

                    if (mStampType == 1) {
                        myTypeText.setText(R.string.com_public);
                        String strDays = getString(R.string.com_days,
                                Integer.valueOf(result.pack.validity_period));
                        limitDateText = getString(R.string.com_limit_date,
                                strDays);
                    }

                    myCoinLayout.setVisibility(View.GONE);
                }

                myEexpiryDateText.setText(limitDateText);

                // Status 1 means already downloaded. Otherwise the local table decides: a paid
                // pack with no stored row shows Buy, a paid pack with a row shows Download, and a
                // free pack always shows Download.
                if (result.pack.status == 1) {
                    myDownloadButton.setText(getString(R.string.com_downloaded));
                    myDownloadButton.setEnabled(false);
                } else {

                    DbHelper dbHelper = DbHelper
                            .getInstance(getApplicationContext());
                    DbStampPack stampPack = DbStampPack.getStampPack(
                            dbHelper.getReadableDatabase(), result.pack.code);

                    if (result.pack.charge_amount > 0) {
                        if (stampPack == null) {
                            myBuyButton.setVisibility(View.VISIBLE);
                            myDownloadButton.setVisibility(View.GONE);
                        } else {
                            myBuyButton.setVisibility(View.GONE);
                            myDownloadButton
                                    .setText(getString(R.string.com_download));
                            myDownloadButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        myDownloadButton
                                .setText(getString(R.string.com_download));
                        myDownloadButton.setVisibility(View.VISIBLE);
                        myBuyButton.setVisibility(View.GONE);
                    }
                }
                // Refills the shared list in place and notifies the adapter, so the grid redraws
                // from the new entries.
                mList.clear();
                if (result.entries != null) {
                    mList.addAll(result.entries);
                }
                mAdapter.notifyDataSetChanged();

                // isSound and the sound badge are only updated when entries exist, which mirrors
                // the loader's rule.
                if (result.entries == null || result.entries.size() <= 0) {
                    // Do nothing.
                } else {
                    if (result.pack.isSound) {
                        isSound = true;
                        mySoundCheck.setVisibility(View.VISIBLE);
                    } else {
                        isSound = false;
                    }
                }
                isStampDetailApiFinished = true;
            } else {
                myProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(),
                        R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<PackResult> loader) {
            Log.d("loader", getClass().getSimpleName() + "#"
                    + new Throwable().getStackTrace()[0].getMethodName());
        }
    }

    private class StampDetailGridAdapter extends ArrayAdapter<Entry> {

        private LayoutInflater inflater;

        /**
         * The layout inflated for each new cell.
         */
        private int mResId;

        /**
         * Caches the cell's child views in the view tag so recycled cells skip the lookups.
         */
        class ViewHolder {

            final SmartImageView myImage;
            final ImageView myPlayImage;
            final ImageView mySoundCheck;

            ViewHolder(View parent) {
                myImage = (SmartImageView) getViewById(parent, R.id.myImage);
                myPlayImage = (ImageView) getViewById(parent, R.id.myPlayImage);
                mySoundCheck = (ImageView) getViewById(parent,
                        R.id.mySoundCheck);
            }
        }

        public StampDetailGridAdapter(Context context, int resource,
                List<Entry> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            mResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final Entry item = getItem(position);
            ViewHolder holder;
            // Inflates and tags a holder only for new cells; recycled views reuse the holder
            // stored in their tag.
            if (view == null) {
                view = inflater.inflate(mResId, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Any file name containing ".gif" shows the play overlay, e.g. "a.gif" shows it and
            // "a.png" hides it.
            if (item.image.indexOf(".gif") > -1) {
                holder.myPlayImage.setVisibility(View.VISIBLE);
            } else {
                holder.myPlayImage.setVisibility(View.GONE);
            }

            // Reads the activity's isSound, so every cell shows or hides the sound badge together.
            if (isSound) {
                holder.mySoundCheck.setVisibility(View.VISIBLE);
            } else {
                holder.mySoundCheck.setVisibility(View.GONE);
            }
            // Loads the thumbnail over a blank background; the completion flag becomes the entry's
            // isEnabled, so a cell whose image fails to load cannot be tapped.
            holder.myImage.setImageUrl(item.thumb_url,
                    R.drawable.background_none,
                    new SmartImageTask.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean b) {
                            item.isEnabled = b;
                        }
                    });
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            final Entry item = getItem(position);
            return item.isEnabled;
        }

        /**
         * Returning false makes the grid ask isEnabled for each position instead of treating every
         * cell as tappable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * Updates the download controls from progress broadcasts: status 1 shows progress, 2 marks the
     * pack as downloaded, and -1 restores the download button. Missing extras default to 0, which
     * the switch ignores.
     */
    private BroadcastReceiver mProgressUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra(Intents.INTENT_KEY_PROGRESS, 0);
            String stampCode = intent.getStringExtra(Intents.INTENT_KEY_STAMP_CODE);
            int downloadStatus = intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS,
                    0);
            // Broadcasts for other pack codes are ignored.
            if (mCode.equals(stampCode)) {
                switch (downloadStatus) {
                case 1:
                    myDownloadButton
                            .setText(getString(R.string.com_downloading));
                    myDownloadProgress.setVisibility(View.VISIBLE);
                    myDownloadProgress.setProgress(progress);
                    myDownloadButton.setEnabled(false);
                    break;
                case 2:
                    myDownloadButton
                            .setText(getString(R.string.com_downloaded));
                    myDownloadProgress.setVisibility(View.INVISIBLE);
                    myDownloadButton.setEnabled(false);
                    break;
                case -1:
                    myDownloadProgress.setVisibility(View.INVISIBLE);
                    myDownloadButton.setText(getString(R.string.com_download));
                    myDownloadButton.setEnabled(true);
                    break;

                default:
                    break;
                }
            }
        }
    };

    /**
     * isUserCashApiFinished is set even on failure. The "-" placeholder is stored on failure
     * whether or not the pack detail has arrived.
     */
    private void executeUserCash() {
        mCoinHelper.executeUserCash(new UserCashCallBack() {
            @Override
            public void onFinishExecute(COIN_USAGE_STATUS status,
                    UserCashInfo userCash) {
                isUserCashApiFinished = true;
                // The coin text is written here only if the pack detail has already arrived;
                // otherwise onLoadFinished builds it later from mUserCoin.
                if (status == COIN_USAGE_STATUS.SUCCESS) {

                    mUserCoin = mNumberFormat.format(userCash.amount);
                    if (isStampDetailApiFinished) {
                        myCoin.setText(getString(R.string.com_coin_disp,
                                mNumberFormat.format(mStampCoin), mUserCoin));
                    }
                } else {
                    mUserCoin = "-";
                    if (isStampDetailApiFinished) {
                        myCoin.setText(getString(R.string.com_coin_disp,
                                mNumberFormat.format(mStampCoin), mUserCoin));
                    }
                }

                // Hides the overlay on success and on failure alike.
                myProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void executePurchaseStamp() {
        // When offline, a toast is shown and the method returns before isPurchaseExecuting is set.
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_networkDisconnected),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        isPurchaseExecuting = true;
        // Sends the pack code, a label made of the stickers string plus the pack name, and the
        // pack's charge amount; mPackResult must already hold a successful load.
        mCoinHelper.executeUseCoin(1,
                mPackResult.pack.code,
                getString(R.string.com_stickers) + mPackResult.pack.name,
                mPackResult.pack.charge_amount, new CoinUsageCallBack() {
                    @Override
                    public void onFinishExecute(COIN_USAGE_STATUS status) {
                        isPurchaseExecuting = false;

                        // After coins are bought the screen only refreshes. After coins are spent
                        // the pack is first saved locally, so on reload the stored row makes
                        // onLoadFinished show Download instead of Buy. Each error status shows its
                        // own toast, and any other status does nothing.
                        if (status == COIN_USAGE_STATUS.SUCCESS_COIN_PURCHASED) {

                            doRefresh();

                        } else if (status == COIN_USAGE_STATUS.SUCCESS_COIN_USED) {
                            mStampManager.savePurhcasedPack(
                                    mPackResult.pack.code,
                                    1);
                            doRefresh();

                        } else if (status == COIN_USAGE_STATUS.INSUFFICIENT_COIN) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.msg_err_coin_use_insufficient_error),
                                    Toast.LENGTH_SHORT).show();

                        } else if (status == COIN_USAGE_STATUS.DUPLICATE_ERROR) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_err_purchase_duplicate),
                                    Toast.LENGTH_SHORT).show();

                        } else if (status == COIN_USAGE_STATUS.NOITEM_ERROR) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_err_coin_use_noitem_error),
                                    Toast.LENGTH_SHORT).show();

                        } else if (status == COIN_USAGE_STATUS.NETWORK_ERROR) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_networkDisconnected),
                                    Toast.LENGTH_SHORT).show();

                        } else if (status == COIN_USAGE_STATUS.SERVER_ERROR) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_err_server_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
