/*
 * Shows a list dialog of share targets, each row an icon and a label, and reports which one the
 * user tapped. show packs the title and Parcelable items into the fragment arguments, so they
 * survive recreation. build reads them back into a ShareListAdapter. A row tap sends the request
 * code, item text and position to a Listener taken from the target fragment or else the activity,
 * then closes the dialog.
 */
package library.socialshare.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;

import java.util.Arrays;

import library.socialshare.R;

/**
 * Fragmentシェアダイアログ
 */
public class ShareSelectDialogFragment extends SimpleDialogFragment {
    
    /**
     * Argument keys shared by show, getTitle and getItems.
     */
    private static String ARG_ITEMS = "items";
    private static String ARG_TITLE = "title";
    
    /**
     * Tag under which show adds the dialog to the FragmentManager.
     */
    public static String TAG = "list";
    /**
     * Resolved in onActivityCreated; it stays null if neither the target fragment nor the activity
     * implements Listener.
     */
    Listener mListener;
    
    /**
     * ダイアログを表示する
     */
    public static void show(FragmentManager fragmentManager, Fragment fmTarget,
            int requestCode, String title, ShareListItem[] items) {
        ShareSelectDialogFragment dialog = new ShareSelectDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelableArray(ARG_ITEMS, items);
        dialog.setArguments(args);
        // The request code set here comes back through getTargetRequestCode in every click
        // callback.
        dialog.setTargetFragment(fmTarget, requestCode);
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        
        // どのコンポーネントに結果を返すか
        Fragment targetFragment = getTargetFragment();
        // The target fragment wins; the activity is checked when the target is null or does not
        // implement Listener.
        if (targetFragment != null && targetFragment instanceof Listener) {
            // ターゲットFragmentがListenerを実装している場合
            mListener = (Listener) targetFragment;                
        } else if (getActivity() instanceof Listener) {
            // ActivityがListenerを実装している場合
            mListener = (Listener) getActivity();
        }       
    }
    /*
     * (非 Javadoc)
     * @see com.avast.android.dialogs.fragment.SimpleDialogFragment#build(com.avast.android.dialogs.core.BaseDialogFragment.Builder)
     */
    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        builder.setTitle(getTitle());
        builder.setItems(
           new ShareListAdapter(getActivity(),
                   R.layout.socialshare_listitem,
                   R.id.list_item_text,
                   getItems()), 0,
                   new AdapterView.OnItemClickListener() {
                      @Override
                       public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                           // With no listener a tap does nothing and the dialog stays open.
                           if (mListener != null) {
                               // クリックのinterfaceを実装別クラスのメソッドで呼び出す。
                               mListener.onItemClick(getTargetRequestCode(),
                                       getItems()[position].itemText, position);
                               ShareSelectDialogFragment.this.dismiss();
                           }
                       }
               }
       
        );    
        // The positive button carries the cancel label and only dismisses, with no callback to the
        // listener.
        builder.setPositiveButton(android.R.string.cancel, new View.OnClickListener() {        
            @Override
            public void onClick(View v) {
                ShareSelectDialogFragment.this.dismiss();
            }
        });
    return builder;
    }
    /*
     * (非 Javadoc)
     * @see com.avast.android.dialogs.fragment.SimpleDialogFragment#getTitle()
     */
    @Override
    protected CharSequence getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    /**
     * The Bundle returns a Parcelable[], which cannot be cast straight to ShareListItem[], so
     * Arrays.copyOf builds a typed array; returns null when the argument is absent.
     */
    private ShareListItem[] getItems() {
        Parcelable[] parcelables = getArguments().getParcelableArray(ARG_ITEMS);
        return parcelables == null ? null
                : Arrays.copyOf(parcelables, parcelables.length, ShareListItem[].class);
    }

    /**
     * リスト表示のアダプター
     *
     */
    private class ShareListAdapter extends ArrayAdapter<ShareListItem> {
        
        private LayoutInflater mInflater;
        
        public ShareListAdapter(Context context, int listResourceId, int textViewResourceId, ShareListItem[] items) {
            super(context, listResourceId, textViewResourceId, items);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareListItem item = getItem(position);
            ViewHolder holder;
            // Standard view recycling: a new row stores its ViewHolder as the tag, and recycled
            // rows fetch it back instead of calling findViewById again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.socialshare_listitem_share_select, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.list_item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(item.itemText);
            // The icon is drawn to the left of the text; the zeros mean no drawable on the other
            // sides.
            holder.text.setCompoundDrawablesWithIntrinsicBounds(item.iconResourceId, 0, 0, 0);
            
            // カスタマイズIDに応じて文字色を設定する
            if (item.customizeId != 1) {
                holder.text.setTextColor(0xff000000);
            } else {
                holder.text.setTextColor(0xffff0000);
            }
            return convertView;
        }
        
        private class ViewHolder {
            private ImageView icon;
            private TextView text;
        }
    }
    
    public interface Listener {
        void onItemClick(int requestCode, String text, int position);
    }
    /**
     * シェアダイアログのアイコンテキスト用
     *
     */
    public static class ShareListItem implements Parcelable {
        
        /**
         * Defaults to 0, which the adapter renders in black.
         */
        private int customizeId = 0; 
        public int iconResourceId;
        public String itemText;

        public ShareListItem() {}

        /**
         * Reads fields in the same order writeToParcel writes them: icon id, then text.
         */
        protected ShareListItem(Parcel in) {
            iconResourceId = in.readInt();
            itemText = in.readString();
        }

        /**
         * Parcelable requires this CREATOR to rebuild items, including the array stored by show.
         */
        public static final Parcelable.Creator<ShareListItem> CREATOR
                = new Parcelable.Creator<ShareListItem>() {
            public ShareListItem createFromParcel(Parcel in) {
                return new ShareListItem(in);
            }

            public ShareListItem[] newArray(int size) {
                return new ShareListItem[size];
            }
        };

        public int describeContents() {
            return 0;
        }

        /**
         * Writes only the icon id and the text.
         */
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(iconResourceId);
            out.writeString(itemText);
        }
        
        /**
         * カスタマイズID (テキストカラーを変えたい場合などに利用)
         */
        public void setCustomizeId(int id) {
            customizeId = id;
        }
    }

}
