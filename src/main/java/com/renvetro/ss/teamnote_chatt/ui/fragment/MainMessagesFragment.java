/*
 * Shows the talk list through a loader cycle: doRefresh packs the account id, office mode, album
 * selection, paging flag and shown row count into a MessagesLoader, and onLoadFinished either
 * replaces or appends to mListMessage, the single list shared by the adapter and the static
 * listMessage. Loads start on each resume, when onMessageListenerSuccess is called, on scrolling
 * near the end, and after a delete. Edit mode switches the ListView to multiple choice, shows the
 * header's delete button and hides the host's footer; the ListView, not the rows, owns which
 * conversations are checked. doCreateView must run before the other hooks, since they use the
 * views and mParent it sets.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.listener.MessageListener;
import com.renvetro.ss.teamnote_chatt.listener.MessageReceiverListener;
import com.renvetro.ss.teamnote_chatt.receiver.MessageReceivedReceiver;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ScrapBookActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SecretAlbumActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.fragment.info.MessageInfo;
import com.renvetro.ss.teamnote_chatt.ui.fragment.loader.MessagesLoader;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Talk list: the latest message of each conversation, read from the local database by
 * MessagesLoader, newest first, with its unread count. A tap opens the chat; in edit mode the
 * checked conversations are deleted from the device. Hosted by MainActivity's messages tab and by
 * MessageSelectActivity, where a tap opens the conversation's scrapbook for the secret album.
 */
public class MainMessagesFragment extends BaseBoundFragment implements LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceiverListener {
    /**
     * The loader lives in the host activity's LoaderManager, so this id must not clash with
     * another loader of that activity.
     */
    private static final int LOADER_ID = 20;
    /**
     * In view mode a tap opens the conversation; in edit mode taps check rows for deletion.
     */
    private static final int MODE_VIEW = 0;
    private static final int MODE_EDIT = 1;
    /**
     * Paging starts this many rows before the end of the list.
     */
    private static final int NEXT_LOAD_POSITION = 5;

    /**
     * The conversations shown last, the same list the adapter holds.
     */
    public static List<MessageInfo> listMessage = new ArrayList<>();

    /**
     * The host activity, cast from getParent in doCreateView; a host that does not implement
     * MessageListener throws ClassCastException there.
     */
    private MessageListener mParent;
    private HeaderManager mHeaderManager;
    private ListView myListView;
    private TextView myEmpty;
    private Button myDeleteBtn;
    private MessageAdapter mListAdapter;
    /**
     * Edited in place by onLoadFinished so the adapter, built on this same object, sees each
     * change.
     */
    private List<MessageInfo> mListMessage = new ArrayList<>();
    private int mMode = MODE_VIEW;
    /**
     * True from doRefresh until onLoadFinished, which keeps scrolling from starting a second load
     * meanwhile.
     */
    private boolean mIsLoading = false;
    /**
     * Set by onLoadFinished; scrolling pages only while the last load suggested more rows exist.
     */
    private boolean mHasNextBlock = false;
    /**
     * Registered in doInitialize and removed in doFinalize, so it listens only between resume and
     * pause.
     */
    private final MessageReceivedReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(this);

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_main_messages, container, false);
        mParent = (MessageListener) getParent();
        mHeaderManager = new HeaderManager(getActivity(), view, getString(R.string.tab_messages), new HeaderManager.BaseHeaderOnClickListener() {
            @Override
            public void onClickBtnLeft(View v) {
                // The left button first leaves edit mode; only in view mode does it open the
                // drawer.
                if (!doCancel()) {
                    mParent.toggleLeftDrawer();
                }
            }

            @Override
            public void onClickBtnRight(View v) {
                doConfirmDelete();
            }
        });
        myListView = getViewById(view, R.id.myListView);
        myEmpty = getViewById(view, R.id.myEmpty);
        // The delete button is the header's right button, whose visibility and text doChangeMode
        // sets.
        myDeleteBtn = mHeaderManager.getBtnRight();

        // A new list each time the view is created; the adapter and the static listMessage both
        // point at it.
        mListMessage = new ArrayList<>();
        listMessage = mListMessage;
        mListAdapter = new MessageAdapter(getActivity(), mListMessage);
        myListView.setAdapter(mListAdapter);
        myListView.setItemsCanFocus(false);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // In edit mode a tap only toggles the row's check, which the ListView handles.
                if (mMode == MODE_VIEW) {
                    doOpen(mListAdapter.getItem(position));
                } else {
                    // Redraws the rows so each check box follows the ListView's checked state
                    // after the tap.
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });
        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 30 rows, first visible 17, 8 visible gives 30 - 5 = 25 <= 25, so the
                // next block loads once the last five rows come into view; a total of 0 never
                // pages.
                if (mHasNextBlock && !mIsLoading && 0 < totalItemCount
                        && totalItemCount - NEXT_LOAD_POSITION <= firstVisibleItem + visibleItemCount) {
                    doRefresh(true);
                }
            }
        });
        return view;
    }

    @Override
    protected void doInitialize() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_MESSAGE_RECEIVED);
        filter.addAction(App.ACTION_MESSAGE_UPDATED);
        filter.addAction(App.ACTION_CONTACT_UPDATED);
        // Receiving only while resumed, the fragment misses broadcasts sent while paused; the full
        // reload in doStartup reads the database again on resume.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceivedReceiver, filter);
    }

    @Override
    protected void doStartup() {
        // The host's edit flag is read once and then cleared, as the contacts tab does.
        boolean isEdit = (mParent instanceof MainActivity) && ((MainActivity) mParent).isEditMessageMode();
        doChangeMode(isEdit ? MODE_EDIT : MODE_VIEW);
        if (mParent instanceof MainActivity) {
            ((MainActivity) mParent).setEditMessageMode(false);
        }
        // Each resume reloads as a full refresh, not as a next block.
        doRefresh(false);
    }

    @Override
    protected void doFinalize() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);
    }

    @Override
    public void onMessageListenerSuccess() {
        doRefresh(false);
    }

    /**
     * Returns true when it left edit mode, false when already in view mode.
     */
    public boolean doCancel() {
        if (mMode == MODE_EDIT) {
            doChangeMode(MODE_VIEW);
            return true;
        }
        return false;
    }

    /**
     * Stops the animated emoticons of the rows when the tab is left.
     */
    public void clearAnimation() {
        if (myListView != null) {
            myListView.clearAnimation();
            for (int i = 0; i < myListView.getChildCount(); i++) {
                myListView.getChildAt(i).clearAnimation();
            }
        }
    }

    private boolean isAlbumSelect() {
        // Album selection holds when the host's getFrom equals SecretAlbumActivity's simple name;
        // it changes both what doOpen opens and what the loader is asked for.
        return SecretAlbumActivity.class.getSimpleName().equals(mParent.getFrom());
    }

    private void doChangeMode(int mode) {
        mMode = mode;
        // Clearing choices first means every mode change starts with no row checked, including a
        // return to edit mode.
        myListView.clearChoices();
        myListView.setChoiceMode(mode == MODE_EDIT ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
        myDeleteBtn.setVisibility(mode == MODE_EDIT ? View.VISIBLE : View.INVISIBLE);
        myDeleteBtn.setText(R.string.com_delete);
        ((TextView) mHeaderManager.getBtnLeft()).setText(mode == MODE_EDIT ? R.string.com_cancel : R.string.com_menu);
        // The host's footer is hidden while editing and shown again in view mode.
        mParent.setFooterVisible(mode == MODE_VIEW);
        mListAdapter.notifyDataSetChanged();
    }

    private void doRefresh(boolean nextBlock) {
        // The loader manager belongs to the activity, so nothing starts while the fragment is
        // detached.
        if (getActivity() == null) {
            return;
        }
        mIsLoading = true;
        Bundle args = new Bundle();
        args.putLong(MessagesLoader.KEY_AID, mApp.getAID());
        args.putBoolean(MessagesLoader.KEY_BIZ, "office".equals(mApp.getAppMode()));
        args.putBoolean(MessagesLoader.KEY_FTALBUM, isAlbumSelect());
        args.putBoolean(MessagesLoader.KEY_NEXT_BLOCK, nextBlock);
        // Passes how many rows are already shown, taken before any clearing in onLoadFinished.
        args.putInt(MessagesLoader.KEY_CURRENT_DISP_COUNT, mListAdapter.getCount());
        LoaderManager lm = getActivity().getSupportLoaderManager();
        // restartLoader replaces an existing loader so these new args apply; initLoader would hand
        // back the old loader with its old args.
        if (lm.getLoader(LOADER_ID) != null) {
            lm.restartLoader(LOADER_ID, args, this);
        } else {
            lm.initLoader(LOADER_ID, args, this);
        }
    }

    private void doOpen(MessageInfo info) {
        if (info == null) {
            return;
        }
        Intent intent;
        // Conversation key precedence is party, then group, then user, in both the album and the
        // chat branches.
        if (isAlbumSelect()) {
            intent = new Intent(getApplicationContext(), ScrapBookActivity.class);
            intent.putExtra(App.EXTRA_FROM, SecretAlbumActivity.class.getSimpleName());
            intent.putExtra("aid", mApp.getAID());
            intent.putExtra("biz", false);
            if (!TextUtils.isEmpty(info.party)) {
                intent.putExtra("party", info.party);
            } else if (!TextUtils.isEmpty(info.group)) {
                intent.putExtra("group", info.group);
            } else {
                intent.putExtra("user", info.user);
            }
        } else if (!TextUtils.isEmpty(info.party)) {
            intent = new Intent(getApplicationContext(), ChatActivity.class);
            intent.putExtra(App.EXTRA_PARTY, info.party);
        } else if (!TextUtils.isEmpty(info.group)) {
            intent = new Intent(getApplicationContext(), ChatActivity.class);
            intent.putExtra(App.EXTRA_GROUP, info.group);
        } else {
            // A one-to-one chat gets its intent from the App rather than building it here.
            intent = mApp.getChatIntent(info.user);
        }
        startActivity(intent);
    }

    private void doConfirmDelete() {
        // Checked state is read from the ListView by position; the adapter only mirrors it in its
        // check boxes.
        final List<MessageInfo> targets = new ArrayList<>();
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                targets.add(mListAdapter.getItem(i));
            }
        }
        // With nothing checked, the delete button just leaves edit mode without asking.
        if (targets.isEmpty()) {
            doCancel();
            return;
        }
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.msg_confirm_message_local_delete))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDelete(targets);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Deletes the conversations' messages and their talk-list rows from the device.
     */
    private void doDelete(List<MessageInfo> targets) {
        // Both DbExchange and DbLatestMessage rows are deleted for each conversation, keyed by the
        // same party, group, user precedence as doOpen.
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        final long aid = mApp.getAID();
        // biz is derived as in doRefresh, so deletes hit rows of the same mode the list was loaded
        // from.
        final boolean biz = "office".equals(mApp.getAppMode());
        for (MessageInfo info : targets) {
            if (!TextUtils.isEmpty(info.party)) {
                DbExchange.deleteByParty(db, aid, info.party, biz);
                DbLatestMessage.deleteByParty(db, aid, info.party, biz);
            } else if (!TextUtils.isEmpty(info.group)) {
                DbExchange.deleteByGroup(db, aid, info.group, biz);
                DbLatestMessage.deleteByGroup(db, aid, info.group, biz);
            } else {
                DbExchange.deleteByUser(db, aid, info.user, biz);
                DbLatestMessage.deleteByUser(db, aid, info.user, biz);
            }
        }
        // Leaving edit mode clears the checks before the reload, so old positions are not left
        // checked on the new rows.
        doChangeMode(MODE_VIEW);
        doRefresh(false);
    }

    @Override
    public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
        return new MessagesLoader(getActivity(), args);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {
        mIsLoading = false;
        List<MessageInfo> infoList = (List<MessageInfo>) data.get(MessagesLoader.KEY_INFO_LIST);
        boolean nextBlock = Boolean.TRUE.equals(data.get(MessagesLoader.KEY_NEXT_BLOCK));
        // A full refresh empties the list first; a next block appends to what is shown.
        if (!nextBlock) {
            mListMessage.clear();
        }
        mListMessage.addAll(infoList);
        listMessage = mListMessage;
        // Example: with ONCE_LOAD_COUNT rows or more, paging goes on only while the block just
        // loaded was non-empty; an empty block stops it even with many rows shown.
        mHasNextBlock = !infoList.isEmpty() && MessagesLoader.ONCE_LOAD_COUNT <= mListMessage.size();
        mListAdapter.notifyDataSetChanged();
        myEmpty.setVisibility(mListMessage.isEmpty() ? View.VISIBLE : View.GONE);
        // Tells the host after every load, whether full or next block.
        mParent.doRefresh();
    }

    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {
    }

    /**
     * One row a conversation: name (party members' names for a party), latest message, time and
     * unread count, with a check box in edit mode.
     */
    private class MessageAdapter extends ArrayAdapter<MessageInfo> {
        MessageAdapter(Context context, List<MessageInfo> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is set on each call, including clearing the
            // time and hiding the badge and check box.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_message, parent, false);
            }
            MessageInfo info = getItem(position);
            TextView myName = getViewById(view, R.id.myName);
            TextView myBody = getViewById(view, R.id.myBody);
            TextView myDatetime = getViewById(view, R.id.myDatetime);
            TextView myUnread = getViewById(view, R.id.myUnread);
            CheckBox myCheck = getViewById(view, R.id.myCheck);

            String name = info.name;
            // With no name, the member names are joined with ", "; with neither, the name shows
            // empty.
            if (TextUtils.isEmpty(name) && info.epnames != null) {
                name = TextUtils.join(", ", info.epnames);
            }
            myName.setText(name);
            // Releases the spans a reused row still holds (its text is kept spannable for this), so
            // that an emoji's frame loop ends.
            ViewUtil.cleanupView(myBody);
            SpannableStringBuilder body = new SpannableStringBuilder();
            if (info.body != null) {
                ChatInfo.BodyFactory.create(info.body).outputMessage(body, getContext(), myBody);
            }
            myBody.setText(body, TextView.BufferType.SPANNABLE);
            // Today's messages show the time, older ones the date, each in the device's format.
            if (info.datetime != null) {
                myDatetime.setText(DateUtils.isToday(info.datetime.getTime())
                        ? DateFormat.getTimeFormat(getContext()).format(info.datetime)
                        : DateFormat.getDateFormat(getContext()).format(info.datetime));
            } else {
                myDatetime.setText(null);
            }
            myUnread.setText(String.valueOf(info.unread));
            // A count of 0 or below hides the badge.
            myUnread.setVisibility(0 < info.unread ? View.VISIBLE : View.GONE);
            myCheck.setVisibility(mMode == MODE_EDIT ? View.VISIBLE : View.GONE);
            // The check box reflects the ListView's choice state for this position.
            myCheck.setChecked(myListView.isItemChecked(position));
            return view;
        }
    }
}
