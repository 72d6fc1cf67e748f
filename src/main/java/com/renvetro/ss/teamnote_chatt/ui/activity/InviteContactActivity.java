/*
 * Shows one contact, found by the lookup URI in the starting intent, with its photo, name and a
 * sectioned list of phone numbers and email addresses, and turns a tap on an entry into an
 * invitation. A tap on a number opens an SMS composer, and a tap on an address opens a mail
 * composer, each filled with invite text. doCreate finds the views and reads the intent. doStartup
 * then sets the header buttons and calls doRefresh, which queries the contacts provider and hands
 * a flat list of section and item entities to EntityAdapter. doStartup depends on mHeaderManager
 * and mLookupUri, so it must run after doCreate. Invite mode 2 hides the email section and swaps
 * the SMS body text.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InviteContactActivity extends BaseNonboundActivity implements OnClickListener,
        OnItemClickListener {

    private static final String TAG = InviteContactActivity.class.getSimpleName();

    /**
     * Common supertype so section headers and entries can share one adapter list; the adapter
     * tells them apart with instanceof rather than with a stored type field.
     */
    static abstract class EntityBase {
    }

    static class EntitySection extends EntityBase {
        /**
         * Text shown in the section header row.
         */
        String title;
    }

    static abstract class EntityItem extends EntityBase {
        /**
         * label is the type label of the entry, such as the standard label for a phone type or the
         * custom label the user stored; text is the number or address that becomes the SMS or mail
         * recipient.
         */
        CharSequence label;
        String text;
    }

    /**
     * Marker subclass: onItemClick picks the SMS path purely by this runtime type.
     */
    static class EntityItemPhone extends EntityItem {
    }

    /**
     * Marker subclass: onItemClick picks the mail path purely by this runtime type.
     */
    static class EntityItemEmail extends EntityItem {
    }

    /**
     * Lookup URI taken from the intent data; doRefresh resolves it with Contacts.lookupContact and
     * shows nothing if that yields null.
     */
    private Uri mLookupUri;
    private static final int MODE_VIEW = 0;

    /**
     * Called once per provider row, in cursor order, with that row's columns copied into a fresh
     * ContentValues.
     */
    private interface ContactDataCallback {
        void onProcess(final ContentValues data);
    }

    static class EntityAdapter extends BaseAdapter {

        static final int VIEW_TYPE_ID_SECTION = 0;
        static final int VIEW_TYPE_ID_ITEM = 1;

        /**
         * Must equal the number of distinct ids getItemViewType returns for real entries. ListView
         * recycles a convertView only within one type, so a section layout is never handed to
         * renderItemView.
         */
        static final int VIEW_TYPE_COUNT = 2;

        final LayoutInflater inflater;
        final BaseFragmentActivity activity;
        /**
         * Never null: the constructor and setEntityList replace null with an immutable empty list,
         * which is enough because the adapter only reads it.
         */
        List<EntityBase> entityList;

        public EntityAdapter(BaseFragmentActivity activity, List<EntityBase> entityList) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            if (entityList != null) {
                this.entityList = entityList;
            } else {
                this.entityList = Collections.emptyList();
            }
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Delegates to the overload that classifies the entity object itself, so getView and
            // isEnabled use the same rule.
            return getItemViewType(getItem(position));
        }

        private int getItemViewType(Object item) {
            if (item instanceof EntitySection) {
                return VIEW_TYPE_ID_SECTION;
            } else if (item instanceof EntityItem) {
                return VIEW_TYPE_ID_ITEM;
            } else {
                return -1;
            }
        }

        @Override
        public int getCount() {
            return entityList.size();
        }

        @Override
        public Object getItem(int position) {
            return entityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick works from the position instead.
            return 0;
        }

        /**
         * Section rows return false, so a tap on a header never reaches onItemClick and shows no
         * selector.
         */
        @Override
        public boolean isEnabled(int position) {
            final int itemViewType = getItemViewType(position);
            switch (itemViewType) {
                case VIEW_TYPE_ID_ITEM:
                    return true;
                case VIEW_TYPE_ID_SECTION:
                    return false;
                default:
                    return super.isEnabled(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object item = getItem(position);
            final int itemViewType = getItemViewType(item);
            View retView = null;

            // Reusing convertView is valid here because the ListView only passes back a view
            // inflated for the same view type.
            switch (itemViewType) {
                case VIEW_TYPE_ID_SECTION: {
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.listitem_entity_section, parent,
                                false);
                    }
                    renderSectionView((EntitySection) item, convertView);
                    retView = convertView;
                    break;
                }

                case VIEW_TYPE_ID_ITEM: {
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.listitem_entity_item, parent, false);
                    }
                    renderItemView((EntityItem) item, convertView);
                    retView = convertView;
                    break;
                }

                default:
                    break;
            }
            return retView;
        }

        private void renderSectionView(EntitySection section, View componentView) {
            final TextView mText = (TextView) BaseFragmentActivity.getViewById(componentView,
                    R.id.myTitle);
            mText.setText(section.title);
        }

        private void renderItemView(EntityItem item, View componentView) {
            final TextView myLabel = (TextView) BaseFragmentActivity.getViewById(componentView,
                    R.id.myLabel);
            final TextView myText = (TextView) BaseFragmentActivity.getViewById(componentView,
                    R.id.myText);
            myLabel.setText(item.label);
            myText.setText(item.text);
        }

        /**
         * Compares by reference, so passing the same list instance again does nothing even if its
         * contents changed. A non-null list triggers notifyDataSetChanged; null becomes an empty
         * list and triggers notifyDataSetInvalidated.
         */
        public void setEntityList(List<EntityBase> entityList) {
            if (this.entityList != entityList) {
                if (entityList != null) {
                    this.entityList = entityList;
                    notifyDataSetChanged();
                } else {
                    this.entityList = Collections.emptyList();
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * Header listener that handles only the back action.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(
            this);
    private HeaderManager mHeaderManager;
    private ViewGroup myNameLayout;
    private QuickContactBadge myQuickContactBadge;
    private TextView myDisplayName;
    private ListView myListView;
    /**
     * Read from EXTRA_INVITE_MODE, defaulting to 0. Value 2 selects the other SMS body and skips
     * the email section in doRefresh.
     */
    private int mInviteMode;

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_invite_contact);
        // Header
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_invite),
                mHeaderOnClickListener);

        myNameLayout = (ViewGroup) getViewById(R.id.myNameLayout);
        myQuickContactBadge = (QuickContactBadge) getViewById(R.id.myQuickContactBadge);
        myDisplayName = (TextView) getViewById(R.id.myDisplayName);
        myListView = (ListView) getViewById(R.id.myListView);

        // Tapping anywhere in the name row is forwarded to the badge in onClick.
        myNameLayout.setOnClickListener(this);
        myListView.setOnItemClickListener(this);

        initByIntent(getIntent());
    }

    private void initByIntent(Intent intent) {
        mLookupUri = intent.getData();
        mInviteMode = intent.getIntExtra(App.EXTRA_INVITE_MODE, 0);
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doStartup() {
        // Header buttons are configured first; doRefresh then fills the badge, name and list.
        doChangeMode();
        doRefresh();
    }

    @Override
    protected void doFinalize() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myNameLayout:
                // Reuses the badge's own click handling. The badge only gets a contact URI in
                // doRefresh when a contact id was found.
                myQuickContactBadge.performClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Disabled section rows cannot be clicked, so only entry objects are expected here; the
        // instanceof checks also choose between SMS and mail.
        final Object item = parent.getItemAtPosition(position);
        if (item instanceof EntityItemPhone) {
            // smsto:xxxxxxxxxxx
            Uri smsUri = Uri.fromParts("smsto", ((EntityItemPhone) item).text, null);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
            intent.setData(smsUri);
            // Mode 2 uses the begin-invite body; every other mode uses the standard invite body.
            if (mInviteMode == 2) {
                intent.putExtra("sms_body", getString(R.string.sms_begin_invite_body));
            } else {
                intent.putExtra("sms_body", getString(R.string.sms_invite_body));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_notFoundApp_Sms,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (item instanceof EntityItemEmail) {
            final EntityItem entityItem = (EntityItem) item;
            final String appName = getString(R.string.com_appName);
            final String userId = mApp.getUserId_2();
            final String itunesUrl = getString(R.string.url_itunesConnectDetails_by_mail);
            final String googlePlayUrl = getString(R.string.url_googlePlayDetails_by_mail);
            final StringBuilder text;
            // A null or empty user id selects the template without an id. Both templates take
            // appName, googlePlayUrl and itunesUrl in that order, and the id template adds userId
            // as a fourth argument.
            if (TextUtils.isEmpty(userId)) {
                text = new StringBuilder(getString(R.string.mail_invite_text_noid, appName,
                        googlePlayUrl, itunesUrl));
            } else {
                text = new StringBuilder(getString(R.string.mail_invite_text, appName,
                        googlePlayUrl, itunesUrl, userId));
            }
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 MIME type targets apps that accept a full mail message, which
            // typically means mail clients.
            emailIntent.setType("message/rfc822");
            // Single recipient: the address of the tapped entry. CC and BCC are set to empty
            // arrays.
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{entityItem.text});
            emailIntent.putExtra(Intent.EXTRA_CC, new String[]{});
            emailIntent.putExtra(Intent.EXTRA_BCC, new String[]{});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.mail_invite_subject, appName));
            emailIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_notFoundApp_Mail,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Assigned only here, so doChangeMode always takes the MODE_VIEW branch.
     */
    private int mMode = 0;

    private void doChangeMode() {
        final Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        final Button btnRight = (Button) mHeaderManager.getBtnRight();
        switch (mMode) {
            case MODE_VIEW:
                btnLeft.setVisibility(View.VISIBLE);
                btnLeft.setText(R.string.com_back);
                // The right header button is hidden and its text cleared, leaving only the back
                // button.
                btnRight.setVisibility(View.GONE);
                btnRight.setText(null);
                break;
            default:
                break;
        }
    }

    private void doRefresh() {
        final ContentResolver mContentResolver = getContentResolver();

        // Resolves the lookup URI to the contact's current content URI. A null result returns
        // early, leaving the badge, name and list in their layout defaults.
        final Uri contactUri = Contacts.lookupContact(mContentResolver, mLookupUri);
        if (contactUri == null) {
            return;
        }
        // Contact ID
        long contactId = 0;
        // Display Name
        String displayName = "";
        // A null projection reads every column, although only _ID and DISPLAY_NAME are used.
        final Cursor contactCursor = mContentResolver.query(contactUri, null, null, null,
                null);
        try {
            if (contactCursor != null && contactCursor.moveToFirst()) {
                final int columnId = contactCursor.getColumnIndex(Contacts._ID);
                final int columnDisplayName = contactCursor
                        .getColumnIndex(Contacts.DISPLAY_NAME);
                contactId = contactCursor.getLong(columnId);
                displayName = contactCursor.getString(columnDisplayName);
            }

        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }

        if (contactId > 0) {

            // Returns null when the contact has no photo, which leads to the default contact
            // picture below.
            final InputStream stream = Contacts.openContactPhotoInputStream(mContentResolver,
                    contactUri);
            Bitmap bitmap = null;
            if (stream != null) {
                final Options options = new Options();
                options.inPurgeable = true;
                // ARGB_4444 uses 2 bytes per pixel instead of the 4 bytes of ARGB_8888. For
                // example, a 96x96 photo takes 18,432 bytes instead of 36,864.
                options.inPreferredConfig = Config.ARGB_4444;
                try {
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                } finally {
                    try {
                        // A failure to close is ignored because decoding has already finished,
                        // with either a bitmap or null.
                        stream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            myQuickContactBadge.setMode(ContactsContract.QuickContact.MODE_SMALL);
            myQuickContactBadge.assignContactUri(contactUri);
            if (bitmap != null) {
                myQuickContactBadge.setImageBitmap(bitmap);
            } else {
                myQuickContactBadge.setImageResource(R.drawable.ic_contact_picture);
            }
            myDisplayName.setText(displayName);

            // Rows are ordered as the SMS header, then the numbers, then the mail header, then the
            // addresses, and a kind with no data gets no header. For example, two numbers and one
            // address give five rows: header, number, number, header, address.
            final List<EntityBase> entityList = new ArrayList<EntityBase>();
            final List<EntityItemPhone> phoneNumberList = getPhoneNumberData(contactId);
            if (phoneNumberList.size() > 0) {
                final EntitySection entitySection = new EntitySection();
                entitySection.title = getString(R.string.com_inviteBySms);
                entityList.add(entitySection);
                entityList.addAll(phoneNumberList);
            }
            // The entries were already copied into entityList by addAll, so clearing the source
            // list leaves the displayed rows intact.
            phoneNumberList.clear();

            // 新しい友達の箱には表示しない
            if (mInviteMode != 2) {
                final List<EntityItemEmail> emailAddressList = getEmailAddressData(contactId);
                if (emailAddressList.size() > 0) {
                    final EntitySection entitySection = new EntitySection();
                    entitySection.title = getString(R.string.com_inviteByMail);
                    entityList.add(entitySection);
                    entityList.addAll(emailAddressList);
                }
                emailAddressList.clear();
            }

            // The first refresh creates the adapter and later refreshes reuse it. Each refresh
            // builds a new list instance, so setEntityList always sees a different reference and
            // notifies the ListView.
            final EntityAdapter adapter = (EntityAdapter) myListView.getAdapter();
            if (adapter != null) {
                adapter.setEntityList(entityList);
            } else {
                final EntityAdapter newAdapter = new EntityAdapter(getActivity(), entityList);
                myListView.setAdapter(newAdapter);
            }
        }
    }

    /**
     * 連絡先データの抽出.
     *
     * @param contentUri 電話番号:{@link android.provider.ContactsContract.CommonDataKinds.Phone#CONTENT_URI Phone.CONTENT_URI}<br/>
     *                   メールアドレス:{@link android.provider.ContactsContract.CommonDataKinds.Email#CONTENT_URI Email.CONTENT_URI}
     * @param key        電話番号:{@link android.provider.ContactsContract.CommonDataKinds.Phone#NUMBER Phone.NUMBER}<br/>
     *                   メールアドレス:{@link android.provider.ContactsContract.CommonDataKinds.Email#ADDRESS Email.ADDRESS}
     */
    private List<String> getContactDataList(Uri contentUri, String key, long contactId) {
        // Collects one string column per data row of the contact, sorted ascending by that column.
        // A null value in the column is kept as a null element.
        final List<String> list = new ArrayList<String>();

        final String[] projection = new String[]{key};

        // The CONTACT_ID column name is shared by phone and email data rows, so this filter works
        // for both content URIs.
        final String selection = String.format("%s = ?",
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        // The contact id is passed as a bound argument instead of being formatted into the
        // selection string.
        final String[] selectionArgs = new String[]{String.valueOf(contactId)};

        final String sortOrder = String.format("%s ASC", key);

        final Cursor cursor = getContentResolver().query(contentUri, projection, selection,
                selectionArgs, sortOrder);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The column index is looked up once before the loop, because all rows share the
                // same projection.
                final int columnIndex = cursor.getColumnIndex(key);
                do {
                    final String value = cursor.getString(columnIndex);
                    list.add(value);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 電話番号リストの取得.
     */
    private List<String> getPhoneNumberList(long contactId) {
        final Uri contentUri = Phone.CONTENT_URI;
        final String key = Phone.NUMBER;

        return getContactDataList(contentUri, key, contactId);
    }

    /**
     * Eメールリストの取得.
     */
    private List<String> getEmailAddressList(long contactId) {
        final Uri contentUri = Email.CONTENT_URI;
        final String key = Email.ADDRESS;

        return getContactDataList(contentUri, key, contactId);
    }

    /**
     * 連絡先データの抽出.
     *
     * @param contentUri 電話番号:{@link android.provider.ContactsContract.CommonDataKinds.Phone#CONTENT_URI Phone.CONTENT_URI}<br/>
     *                   メールアドレス:{@link android.provider.ContactsContract.CommonDataKinds.Email#CONTENT_URI Email.CONTENT_URI}
     */
    private void getContactData(Uri contentUri, long contactId, ContactDataCallback callback) {

        final String selection = String.format("%s = ?",
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        final String[] selectionArgs = new String[]{String.valueOf(contactId)};

        final String sortOrder = String.format("%s ASC",
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

        // A null projection fetches every column, so a callback can read TYPE, NUMBER or ADDRESS,
        // and LABEL from the same row.
        final Cursor cursor = getContentResolver().query(contentUri, null, selection, selectionArgs,
                sortOrder);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // A new ContentValues is created for each row, so a callback may keep it
                    // without later rows overwriting it.
                    final ContentValues data = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, data);
                    callback.onProcess(data);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 電話番号のデータリストの取得.
     */
    private List<EntityItemPhone> getPhoneNumberData(long contactId) {
        final Uri contentUri = Phone.CONTENT_URI;
        final List<EntityItemPhone> list = new ArrayList<EntityItemPhone>();
        final Resources res = getResources();

        getContactData(contentUri, contactId, new ContactDataCallback() {
            @Override
            public void onProcess(ContentValues data) {
                // getAsInteger yields null when the column is missing or cannot be converted; the
                // label then becomes an empty string.
                final Integer type = data.getAsInteger(Phone.TYPE);
                final String number = data.getAsString(Phone.NUMBER);
                final String label = data.getAsString(Phone.LABEL);
                // getTypeLabel returns the stored custom label for TYPE_CUSTOM and the localized
                // standard label otherwise; for example, type 2 (TYPE_MOBILE) gives the mobile
                // label.
                final CharSequence labelString = (type != null) ? Phone.getTypeLabel(res,
                        type.intValue(), label) : "";
                final EntityItemPhone entityItemPhone = new EntityItemPhone();
                entityItemPhone.label = labelString;
                entityItemPhone.text = number;
                list.add(entityItemPhone);
            }
        });
        return list;
    }

    /**
     * Eメールのデータリストの取得.
     */
    private List<EntityItemEmail> getEmailAddressData(long contactId) {
        final Uri contentUri = Email.CONTENT_URI;
        final List<EntityItemEmail> list = new ArrayList<EntityItemEmail>();
        final Resources res = getResources();

        getContactData(contentUri, contactId, new ContactDataCallback() {
            @Override
            public void onProcess(ContentValues data) {
                final Integer type = data.getAsInteger(Email.TYPE);
                final String number = data.getAsString(Email.ADDRESS);
                final String label = data.getAsString(Email.LABEL);
                // Same label rule as for phones, using the email type constants and the address
                // column as the entry text.
                final CharSequence labelString = (type != null) ? Email.getTypeLabel(res,
                        type.intValue(), label) : "";
                final EntityItemEmail entityItemPhone = new EntityItemEmail();
                entityItemPhone.label = labelString;
                entityItemPhone.text = number;
                list.add(entityItemPhone);
            }
        });
        return list;
    }

}
