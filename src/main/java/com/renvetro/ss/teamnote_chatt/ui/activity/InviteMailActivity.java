/*
 * Lists every email address from the device contacts and, when the finish button is pressed, opens
 * a mail app with the checked addresses as BCC and an invitation subject and body. doCreate picks
 * the layout, reads the invite mode from the launching intent and sets up the list. doStartup sets
 * the header buttons through doChangeMode and starts the contacts loader through doRefresh.
 * onLoadFinished puts the cursor into ListViewAdapter and switches between the progress, list and
 * empty views. In SMS mode rows have no checkboxes, and tapping a row opens the contact invite
 * screen for that contact instead. Before the mail is sent, doComplete stores each chosen address
 * as a SHA-1 hash with a send count in the invite database.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbInviteHelper;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.EncDec;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

public class InviteMailActivity extends BaseNonboundActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = InviteMailActivity.class.getSimpleName();

    /**
     * Invite modes read from App.EXTRA_INVITE_MODE. In doComplete, any mode other than MODE_MAIL
     * gets the fixed begin-invite body instead of the body with store links and user id.
     */
    public static final int MODE_MAIL = 0x00000000;
    public static final int MODE_BEGIN_MAIL = 0x00000001;
    public static final int MODE_BEGIN_SMS = 0x00000002;

    /**
     * The one loader this screen uses; doRefresh checks whether it already exists to choose
     * between initLoader and restartLoader.
     */
    private static final int LOADER_ID = 0;

    // Manager
    private HeaderManager mHeaderManager;
    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

    /**
     * Shares the value 2 with MODE_BEGIN_SMS, but it is only ever compared with mMode and never
     * with mInviteMode.
     */
    private static final int MODE_SELECT = 0x00000002;

    // UI
    private ListView myListView;
    private CursorAdapter mAdapter;
    private ProgressBar myProgressBar;
    private ViewGroup myEmpty;

    /**
     * Screen state read by doChangeMode and bindView; only MODE_SELECT shows the header buttons
     * and the row checkboxes.
     */
    private int mMode = MODE_SELECT;
    /**
     * Set once in doCreate. It chooses the title, whether rows are checkable or tappable, whether
     * a missing user id closes the screen, and which mail body is used.
     */
    private int mInviteMode = MODE_MAIL;

    private DbInviteHelper mDbInviteHelper;

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doCreate() {
        // The large-font layout is another file, so it must define the same view ids that are
        // looked up below.
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_invite_mail_simple);
        } else {
            setContentView(R.layout.activity_invite_mail);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, the screen falls back to plain mail invites.
            mInviteMode = intent.getIntExtra(App.EXTRA_INVITE_MODE, MODE_MAIL);
        }

        String customTitle = getString(R.string.title_invite_mail);
        if (mInviteMode == MODE_BEGIN_SMS) {
           customTitle = getString(R.string.title_invite_sms);
        }

        // Header
        mHeaderManager = new HeaderManager(this, null, customTitle, mHeaderOnClickListener);

        // DB
        mDbInviteHelper = DbInviteHelper.getInstance(getApplicationContext());

        // UI
        myListView = (ListView) getViewById(R.id.myListView);
        myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
        myEmpty = (ViewGroup) getViewById(R.id.myEmpty);

        // Starts with no cursor until the loader delivers one. Flag value 2 is
        // CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
        mAdapter = new ListViewAdapter(this, null, 2);
        // モードがSMSの場合は選択出来なくする
        if (mInviteMode != MODE_BEGIN_SMS) {
            // With multiple choice, the ListView itself keeps track of the checked positions that
            // doComplete reads; the row checkboxes only mirror that state.
            myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns the adapter's cursor already moved to this position, so the
                    // lookup key read here is the key of the tapped row.
                    Cursor cursor = (Cursor) mAdapter.getItem(position);
                    String key = cursor.getString(cursor.getColumnIndex(Email.LOOKUP_KEY));
                    Intent invite_contact = mApp.getInviteContactIntent(key);
                    invite_contact.putExtra(App.EXTRA_INVITE_MODE, mInviteMode);
                    startActivity(invite_contact);
                }
            });
        }
        myListView.setAdapter(mAdapter);

        // Only the spinner is shown until onLoadFinished decides between the list and the empty
        // view.
        myProgressBar.setVisibility(View.VISIBLE);
        myListView.setVisibility(View.INVISIBLE);
        myEmpty.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void doStartup() {
        // The mail body contains the user id, so without one only SMS mode can go on. finish()
        // does not return here, so the mode and loader setup below still run while the activity
        // closes.
        if (TextUtils.isEmpty(mApp.getUserId_2()) && mInviteMode != MODE_BEGIN_SMS) {
            Toast.makeText(getApplicationContext(), R.string.msg_err_cannotInviteByMail, Toast.LENGTH_SHORT).show();
            finish();
        }

        // モード変更
        doChangeMode();

        // 更新
        doRefresh();

        // This must come after doChangeMode, which makes the right button visible. In SMS mode,
        // invites go out by tapping a row, not through the finish button.
        if (mInviteMode == MODE_BEGIN_SMS) {
            Button btnRight = (Button) mHeaderManager.getBtnRight();
            btnRight.setVisibility(View.GONE);
        }
    }

    @Override
    protected void doFinalize() {
    }

    /**
     * ローダーの作成.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Element 0 of a new Throwable's stack trace is the current method, so the log shows the
        // class and method name.
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // A null selection returns every email row, so a contact with two addresses gives two list
        // rows. Rows are sorted by display name in the device's locale.
        Uri uri = Email.CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        String[] projection = new String[] {
                Email._ID,
                Email.CONTACT_ID,
                Email.DISPLAY_NAME,
                Email.ADDRESS,
                Email.TYPE,
                Email.LABEL,
                Email.LOOKUP_KEY

        };
        // CursorLoader runs the contacts query off the main thread and hands the cursor to
        // onLoadFinished.
        return new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * ローダーの終了後.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(cursor);
        myProgressBar.setVisibility(View.INVISIBLE);
        // With no email rows, the list is hidden and the empty view is shown instead.
        if (mAdapter.getCount() > 0) {
            myListView.setVisibility(View.VISIBLE);
            myListView.invalidateViews();
            myEmpty.setVisibility(View.INVISIBLE);
        } else {
            myListView.setVisibility(View.INVISIBLE);
            myEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ローダーのリセット.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
    }

    private void doChangeMode(int mode) {
        mMode = mode;
        doChangeMode();
    }

    /**
     * モード変更
     */
    private void doChangeMode() {
        // The header's left button goes back and the right button finishes; HeaderOnClickListener
        // maps these to doBack and doComplete.
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        Button btnRight = (Button) mHeaderManager.getBtnRight();
        switch (mMode) {
        case MODE_SELECT:
            // ヘッダ
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setText(R.string.com_back);
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(R.string.com_finish);

            // 更新
            myListView.invalidateViews();
            break;
        default:
            break;
        }
    }

    /**
     * 更新.
     */
    private void doRefresh() {
        Bundle bundle = new Bundle();
        // A loader that already exists (for example when doStartup runs again) is restarted to
        // query again; otherwise it is created. The empty bundle is not read by onCreateLoader.
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader != null) {
            getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
        } else {
            getSupportLoaderManager().initLoader(LOADER_ID, bundle, this);
        }
    }

    /**
     * 戻る.
     */
    private void doBack() {
        finish();
    }

    /**
     * 完了.
     */
    private void doComplete() {
        ArrayList<String> bccList = new ArrayList<String>();
        Cursor cursor = mAdapter.getCursor();
        // The loader has not delivered yet, so nothing can be checked and the button does nothing.
        if (cursor == null) {
            return;
        }
        int columnAddress = cursor.getColumnIndex(Email.ADDRESS);
        // Checked list positions are used directly as cursor positions. For example, if rows 0 and
        // 3 are checked, the cursor moves to 0 and then 3 and those two addresses become the BCC
        // list.
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                Logger.dbg("isItemChecked", "checked:" + i);
                cursor.moveToPosition(i);
                String address = cursor.getString(columnAddress);
                Logger.dbg("", "mail:" + address);
                bccList.add(address);
            }
        }

        // With nothing checked, no database write is made and no mail intent is sent.
        if (bccList.size() > 0) {
            String appName = getString(R.string.com_appName);
            String userId = mApp.getUserId_2();
            String googlePlayUrl = getString(R.string.url_googlePlayDetails_by_mail);
            String itunesConnectUrl = getString(R.string.url_itunesConnectDetails_by_mail);
            try {
                // DB
                boolean success = true;
                SQLiteDatabase db_invite = mDbInviteHelper.getWritableDatabase();
                db_invite.beginTransaction();
                try {
                    // Blank addresses are skipped. Each other address is trimmed and hashed. A
                    // known hash has its freq raised by one, and the update must touch exactly one
                    // row. A new hash is inserted with freq 1; insert returns -1 on error. For
                    // example, the first invite to an address stores (hash, 1) and a second one
                    // makes it (hash, 2). Any failure stops the loop.
                    for (String addr : bccList) {
                        if (TextUtils.isEmpty(addr)) {
                            continue;
                        }
                        String hash = EncDec.encSHA1(addr.trim());
                        long count = DatabaseUtils.longForQuery(db_invite, "SELECT COUNT(*) FROM mail WHERE hash = ?", new String[] { hash });
                        if (0 < count) {
                            ContentValues values = new ContentValues();
                            long freq = DatabaseUtils.longForQuery(db_invite, "SELECT freq FROM mail WHERE hash = ?", new String[] { hash });
                            values.put("freq", freq + 1);
                            long result = db_invite.update("mail", values, "hash = ?",
                                    new String[] { hash });
                            if (result == 1) {
                                continue;
                            }
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("hash", hash);
                            values.put("freq", 1);
                            long result = db_invite.insert("mail", null, values);
                            if (0 <= result) {
                                continue;
                            }
                        }
                        success = false;
                        break;
                    }
                    // endTransaction in the finally block commits only if this was called, so one
                    // failed address rolls back every change in this batch. The mail is sent
                    // whether or not the commit happened.
                    if (success) {
                        db_invite.setTransactionSuccessful();
                    }
                } finally {
                    db_invite.endTransaction();
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that send email.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_BCC, bccList.toArray(new String[bccList.size()]));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_invite_subject, appName));
                // Plain mail invites format the app name, both store links and the user id into
                // the body. The begin modes use a fixed text.
                if (mInviteMode == MODE_MAIL) {
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_invite_text, appName, googlePlayUrl, itunesConnectUrl, userId));
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_begin_invite_text));
                }
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_notFoundApp_Mail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // -----------------------------------------------------
    // ListView
    // -----------------------------------------------------

    private class ListViewAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        public ListViewAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The position is captured for the checkbox listener. Rows are recycled, so the
            // listener is replaced on every bind to point at the current position.
            final int position = cursor.getPosition();
            final View parent = myListView;

            CheckBox check = (CheckBox) getViewById(view, R.id.myCheck);
            SmartImageView avatar = (SmartImageView) getViewById(view, R.id.myAvatar);
            TextView first = (TextView) getViewById(view, R.id.edtFirstNameJP);
            TextView second = (TextView) getViewById(view, R.id.myMail);
            TextView kind = (TextView) getViewById(view, R.id.myKind);

            int columnDisplayName = cursor.getColumnIndex(Email.DISPLAY_NAME);
            int columnAddress = cursor.getColumnIndex(Email.ADDRESS);
            int columnType = cursor.getColumnIndex(Email.TYPE);
            int columnLabel = cursor.getColumnIndex(Email.LABEL);

            // The listener is set before setChecked below, so setChecked fires the new listener
            // and writes the same state back to the ListView, not an older position's.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ListView listView = (ListView) parent;
                    listView.setItemChecked(position, isChecked);
                }
            });
            // Checkboxes appear only in select mode and never for SMS, which uses row taps
            // instead.
            check.setVisibility(mMode == MODE_SELECT && mInviteMode != MODE_BEGIN_SMS ? View.VISIBLE : View.GONE);
            check.setChecked(myListView.isItemChecked(position));
            first.setText(cursor.getString(columnDisplayName));
            second.setText(cursor.getString(columnAddress));
            // TYPE can be null, and then the kind text is empty. For a custom type, getTypeLabel
            // uses the stored LABEL.
            Integer type = null;
            if (!cursor.isNull(columnType)) {
                type = cursor.getInt(columnType);
            }
            String label = cursor.getString(columnLabel);
            kind.setText(type != null ? Email.getTypeLabel(getResources(), type, label) : "");

            // avatar
            long id = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
            // The tag holds the contact id of the image already requested. The image loads again
            // only when a recycled row shows a different contact; the id is boxed as a Long, so
            // equals compares Long with Long.
            Object tag = avatar.getTag();
            if (tag == null || !tag.equals(id)) {
                avatar.setTag(id);
                // The theme's default user image is passed alongside the contact id.
                avatar.setImageContact(id,
                        ThemeUtil.getUserDefault(mApp.getThemeId(), null));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = this.inflater.inflate(R.layout.listitem_invite_mail, parent, false);
            // getAppMode must not return null here, because equals is called on its result.
            if (mApp.getAppMode().equals("office")) {
                view.setBackgroundResource(R.drawable.selector_listitem_background_office);
            }

            bindView(view, context, cursor);

            return view;
        }
    }

    // ---------------------------------------------------------
    // UI Event Methods
    // ---------------------------------------------------------

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View v) {
            doBack();
        }

        @Override
        public void onClickBtnRight(View v) {
            doComplete();
        }
    }
}
