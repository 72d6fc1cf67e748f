/*
 * Lets the user pick contacts by email address and hands them to a mail app. A loader queries
 * every email row from the contacts provider, sorted by name. A CursorAdapter shows each row with
 * a checkbox tied to the ListView's multiple-choice state, and Done collects the checked addresses
 * into a BCC list for a mail intent. Attachments come from the intent: a URI_LIST extra for
 * several images, or the intent data for one file, which is deleted when the activity is
 * destroyed. The loader is started or restarted on every resume, so the list reloads whenever the
 * screen returns.
 */
package library.socialshare.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.util.ArrayList;

import library.socialshare.R;

public class ShareContactListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/** ログ出力用TAG */
	private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
	
	private static final String TAG_LOADER = "loader";
	private static final int LOADER_ID = 0;
	
	private ListView myListView;
	private ProgressBar myProgressBar;
	private ViewGroup myEmpty;

	private CursorAdapter mAdapter;
	private ArrayList<Uri> uriList;
	/**
	 * Single attachment taken from the intent data. This screen treats it as its own and deletes
	 * it in onDestroy.
	 */
	private Uri mFileUri;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.socialshare_activity_share_contactlist);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = getWindow();
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.setStatusBarColor(Color.BLACK);
        }
        
        uriList = getIntent().getParcelableArrayListExtra("URI_LIST");
        
        mFileUri = getIntent().getData();
        
        myListView = (ListView) findViewById(R.id.myListView);
        myProgressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        myEmpty = (ViewGroup) findViewById(R.id.myEmpty);
        
    	// Starts with no cursor; onLoadFinished swaps one in. Flag 2 is
    	// CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
    	mAdapter = new ListViewAdapter(this, null, 2);
        myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        myListView.setAdapter(mAdapter);
        
        findViewById(R.id.myBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        findViewById(R.id.myDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDone();
			}
		});
        
        // Only the spinner shows until the first load finishes and chooses between the list and
        // the empty view.
        myProgressBar.setVisibility(View.VISIBLE);
        myListView.setVisibility(View.INVISIBLE);
        myEmpty.setVisibility(View.INVISIBLE);
    }

	@Override
	protected void onResume() {
		super.onResume();
		doRefresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The attached file is removed once the screen goes away, whether or not a mail was sent.
		if (mFileUri != null) {
			File file = new File(mFileUri.getPath());
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(TAG_LOADER, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

		//表示したい情報を取得するためのURI
		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		//取得したい列名をString配列で指定
		//_IDはCursorAdapterの仕様上取得必須
		//_IDは重複するケースがあるのでCONTACT_IDも取得すると便利
		String[] projection = {
				ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL,
	    };
		//絞り込みを行わない場合はnull可
		String selection = null;
		String selectionArgs[] = null;
		//並び順を指定する場合
		String sortOrder = ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		//クエリを実行
		return new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.d(TAG_LOADER, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
		// A null or empty result leaves the adapter's previous cursor in place, so the visibility
		// check below uses whatever rows the adapter already holds.
		if ((data != null) && (data.getCount() > 0)) {
            mAdapter.swapCursor(data);
        }
		
		myProgressBar.setVisibility(View.INVISIBLE);
		
		// Done is hidden along with the list, so doDone runs only when rows exist.
		if (mAdapter.getCount() > 0) {
			myListView.setVisibility(View.VISIBLE);
			myListView.invalidateViews();
			myEmpty.setVisibility(View.INVISIBLE);
			findViewById(R.id.myDone).setVisibility(View.VISIBLE);
		} else {
			myListView.setVisibility(View.INVISIBLE);
			myEmpty.setVisibility(View.VISIBLE);
			findViewById(R.id.myDone).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG_LOADER, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
	}

	private void doRefresh() {
		//loaderを再開
		Bundle args = new Bundle();
		// The first resume creates the loader; later resumes restart it so the contacts are
		// queried again.
		Loader<Cursor> mLoader = getSupportLoaderManager().getLoader(LOADER_ID);
        if (mLoader != null) {
        	getSupportLoaderManager().restartLoader(LOADER_ID, args, this);
        } else {
        	getSupportLoaderManager().initLoader(LOADER_ID, args, this);
        }
	}

	private void doDone() {
		ArrayList<String> cs = new ArrayList<String>();
		Cursor cursor = mAdapter.getCursor();
		if (cursor == null) {
			return;
		}
		// DATA names the same column as ADDRESS in the projection. List positions map one to one
		// to cursor rows, so a checked position i is read after moveToPosition(i).
		int dataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
		for (int i = 0; i < myListView.getCount(); i++) {
			if (myListView.isItemChecked(i)) {
				Log.d("isItemChecked", "checked:" + i);
				cursor.moveToPosition(i);
				String mail = cursor.getString(dataIndex);
				Log.d("", "mail:" + mail);
				cs.add(mail);
			}
		}

		// Nothing is launched when no row is checked.
		if (cs.size() > 0) {
			String appName = getString(R.string.socialshare_com_appName);
			// Empty string when no usr_id preference has been stored.
			String myUsrId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("usr_id", "");
			String googleplayUrl = getString(R.string.socialshare_url_googlePlayDetails_by_mail);
			String itunesConnectUrl = getString(R.string.socialshare_url_itunesConnectDetails_by_mail);
			
			try {
				Intent intent = new Intent();
				// The rfc822 type limits the handlers to mail apps; if none exists, the
				// ActivityNotFoundException below shows a toast.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_BCC, cs.toArray(new String[cs.size()]));

				// 本文に画像を付ける
				if (uriList != null) {
					// Every path in uriList must exist for the mail to be sent; the whole list is
					// then attached with ACTION_SEND_MULTIPLE.
					for (Uri uriItem : uriList) {
						File file = new File(uriItem.getPath());
						if (!file.exists()) {
							return;
						}
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.socialshare_mail_image, appName));
						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.socialshare_mail_image, appName));

						intent.setAction(Intent.ACTION_SEND_MULTIPLE);
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
					}
				}
	            // When the single file exists, this block overwrites the subject, text, action and
	            // stream set above, so a mail carries either the list or this one file. Its text
	            // is filled with the app name, both store links and the user id.
	            if (mFileUri != null) {
	                File file = new File(mFileUri.getPath());
	                if (file.exists()) {
	                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.socialshare_mail_image_subject, appName));
	                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.socialshare_mail_image_text, appName, googleplayUrl, itunesConnectUrl, myUsrId));
	                    
	                    intent.setAction(Intent.ACTION_SEND);
	                    intent.putExtra(Intent.EXTRA_STREAM, mFileUri);
	                }
	            }
	            
	            startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), R.string.socialshare_msg_err_notFoundApp_Mail, Toast.LENGTH_SHORT).show();
			}
		}
	}


	private class ListViewAdapter extends CursorAdapter {

		private LayoutInflater inflater;

		public ListViewAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(final View view, Context context, final Cursor cursor) {
			// Position and list are captured for the checkbox listener below.
			final int position = cursor.getPosition();
			final ListView parent = myListView;
			final CheckBox myCheck = (CheckBox) view.findViewById(R.id.myCheck);
			SmartImageView myAvatar = (SmartImageView) view.findViewById(R.id.myAvatar);
			TextView myName = (TextView) view.findViewById(R.id.edtFirstNameJP);
			TextView myMail = (TextView) view.findViewById(R.id.myMail);
			TextView myKind = (TextView) view.findViewById(R.id.myKind);

			int cPidIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID); 
			int dnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
			int dataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
			int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);

			// The listener is replaced before setChecked so that a recycled view's old listener,
			// bound to a different position, does not fire. The new listener writes back the same
			// checked state it reads, so the call changes nothing.
			myCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					parent.setItemChecked(position, checked);
				}
			});
			myCheck.setChecked(myListView.isItemChecked(position));
			myName.setText(cursor.getString(dnIndex));
			myMail.setText(cursor.getString(dataIndex));

			// TYPE may be null, and then the kind text is empty. Otherwise getTypeLabel turns the
			// type into a label, using LABEL for custom types.
			Integer myKindType = null;
			if (!cursor.isNull(typeIndex)) {
				myKindType = cursor.getInt(typeIndex);
			}
			String myKindText = cursor.getString(labelIndex);

			myKind.setText(myKindType != null ? ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), myKindType, myKindText): "");

			long contactId = cursor.getLong(cPidIndex);
			// The contact ID is stored as the tag so a recycled view showing the same contact does
			// not reload its photo. Other contacts load their photo, falling back to the no-photo
			// image.
			Object tag = myAvatar.getTag();
			if ((tag == null) || (!tag.equals(contactId))) {
				myAvatar.setTag(contactId);
				myAvatar.setImageContact(contactId, R.drawable.socialshare_image_nophoto_user);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without attaching; the ListView adds the row itself.
			View view = inflater.inflate(R.layout.socialshare_listitem_share_contactlist, parent, false);
			bindView(view, context, cursor);
			return view;
		}
	}
}
