/*
 * Shows a list of members in a dialog, each row with a name and a round status icon whose color
 * depends on whether that member is online. The static show() packs the title, the items and an
 * enabled flag into the fragment's argument Bundle, and build() reads them back through
 * getTitle(), getItems() and getEnabled() to set up the title, the row adapter and a single
 * dismiss button. Items travel through the Bundle as Parcelables, so Item's write order and read
 * order must stay the same.
 */
package library.draw;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;

import library.painter_core.PenDrawable;

/**
 * メンバーリスト
 *
 */
public class MemberListDialogFragment extends SimpleDialogFragment {
	private static String ARG_TITLE = "title";
	private static String ARG_ITEMS = "items";
	private static String ARG_ENABLED = "enabled";

	public static String TAG = "list";

	/**
	 * One row of the list, passed through the argument Bundle as a Parcelable; the user name
	 * defaults to "" when the two-argument constructor is used.
	 */
	public static class Item implements Parcelable {
		private String mUserName = "";
		private String mName;
		private boolean mOnline;

		/**
		 * Reads fields in exactly the order writeToParcel writes them (user name, name, online
		 * flag); changing one side alone would mix up the fields.
		 */
		private Item(final Parcel in) {
			mUserName = in.readString();
			mName = in.readString();
			mOnline = in.readInt() != 0;
		}

		public Item(final String name, final boolean online) {
			mName = name;
			mOnline = online;
		}

		public Item(final String userName, final String name, final boolean online) {
			mUserName = userName;
			mName = name;
			mOnline = online;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeString(mUserName);
			dest.writeString(mName);
			// A boolean is stored as an int, 1 or 0, and read back as true for any non-zero value.
			dest.writeInt(mOnline ? 1 : 0);
		}

		public String getUserName() {
			return mUserName;
		}

		public String getName() {
			return mName;
		}

		public boolean isOnline() {
			return mOnline;
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

			@Override
			public Item[] newArray(final int size) {
				return new Item[size];
			}

			@Override
			public Item createFromParcel(final Parcel source) {
				return new Item(source);
			}
		};
	}

	public static void show(final FragmentManager manager, final Fragment target,
							final int targetResourceId, final String title, final Item[] items) {
		final MemberListDialogFragment f = new MemberListDialogFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putParcelableArray(ARG_ITEMS, items);
		// An ID of 0 still counts as enabled; only negative IDs turn selection off.
		args.putBoolean(ARG_ENABLED, targetResourceId > -1); // 負のIDなら項目選択を無効にする
		f.setArguments(args);
		// The same ID becomes the request code of the target fragment.
		f.setTargetFragment(target, targetResourceId);
		f.show(manager, TAG);
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getTargetFragment();
	}

	@Override
	public BaseDialogFragment.Builder build(final BaseDialogFragment.Builder builder) {

		builder.setTitle(getTitle());

		final boolean enabled = getEnabled();
		// Every row is built from the items in the arguments and uses the enabled flag captured
		// just above.
		final ListAdapter adapter = new ArrayAdapter<Item>(getActivity(), R.layout.draw_memberlist_item, 0, getItems()) {
			@Override
			@NonNull
			public View getView(final int position, final View v, @NonNull final ViewGroup parent) {
				final LayoutInflater inf = LayoutInflater.from(getContext());
				final Item item = getItem(position);
				// A new row view is inflated on every call, and the recycled view v is not reused.
				final View convertView = inf.inflate(R.layout.draw_memberlist_item, parent, false);
				((TextView) convertView.findViewById(R.id.list_item_name)).setText(item.getName());
				// ステータスアイコン表示
				final ImageView status = (ImageView) convertView.findViewById(R.id.list_item_status);
				final int color = item.isOnline() ? 0xFF20CC20 : 0xFFCCCCCC;
				final int sizeDp = 32; // 32dp
				final float scale = getResources().getDisplayMetrics().density;
				// Converts 32dp to pixels, rounded to the nearest pixel; at density 2.0 this gives
				// 32 * 2.0 + 0.5 = 64.5, which is cast down to 64, and at 1.5 it gives 48.
				final int sizePixel = (int) (sizeDp * scale + 0.5);
				status.setImageDrawable(PenDrawable.newInstance(
						getResources(), color, sizePixel));
				return convertView;
			}
			@Override
			public boolean isEnabled(final int position) {
				return enabled;
			}
		};
		// No item listener is passed here.
		builder.setItems(adapter, 0, null);
		// The positive button carries the platform's cancel label and only closes the dialog.
		builder.setPositiveButton(android.R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return builder;
	}

	@Override
	protected CharSequence getTitle() {
		return getArguments().getString(ARG_TITLE);
	}

	private Item[] getItems() {
		// Returns the items that show() stored under ARG_ITEMS.
		final Parcelable[] items = getArguments().getParcelableArray(ARG_ITEMS);
		// getParcelableArray returns a Parcelable[], so the elements are copied into an Item[]; an
		// element that is not an Item would throw ArrayStoreException.
		return Arrays.copyOf(items, items.length, Item[].class);
	}

	private boolean getEnabled() {
		return getArguments().getBoolean(ARG_ENABLED);
	}
}
