/*
 * Lists the members passed in the intent, leaving out the signed-in user, and opens the report
 * screen for whichever member is tapped. doCreate builds the list view on an adapter backed by
 * mMemberList, then initByIntent refills that same list from the intent extra and notifies the
 * adapter. The click handler indexes the same list, so the adapter and the clicks always see the
 * same rows. doInitialize shows the header back button, which finishes the activity.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import library.draw.MemberListDialogFragment;

public class UserReportSelectMemberActivity extends BaseNonboundActivity {
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /* --------------------------------------------------------
     * メンバ変数
     ---------------------------------------------------------*/
    private HeaderManager mHeaderManager;
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

    private ListView myListView;
    private ArrayAdapter<MemberListDialogFragment.Item> mAdapter;
    /**
     * Shared by the adapter and the click handler; it is changed only in place (clear/addAll),
     * never replaced, so the adapter's reference stays valid.
     */
    private List<MemberListDialogFragment.Item> mMemberList;

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View v) {
            UserReportSelectMemberActivity.this.finish();
        }
    }

    /**
     * 生成・初期化・開始
     */
    @Override
    protected void doCreate() {
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_user_report_select_member_simple);
        } else {
            setContentView(R.layout.activity_user_report_select_member);
        }
        mHeaderManager = new HeaderManager(this, null, getString(R.string.draw_user_report), mHeaderOnClickListener);

        mMemberList = new ArrayList<MemberListDialogFragment.Item>();
        mAdapter = new DrawroomMemberAdapter(getActivity(), R.layout.listitem_rdrawroom_member, mMemberList);
        myListView = getViewById(android.R.id.list);
        myListView.setAdapter(mAdapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position maps directly to mMemberList because the adapter has no
                // headers and shows that list as is.
                MemberListDialogFragment.Item item = mMemberList.get(position);
                // The tapped member's username is parsed into a JID for the report screen.
                Intent intent = Intents.getUserReportActivity(getApplicationContext(), UserUtil.parseJid(item.getUserName()));
                startActivity(intent);
            }
        });

        // Runs after the adapter exists, because initByIntent notifies it.
        initByIntent(getIntent());
    }

    @Override
    protected void doInitialize() {

        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
    }

    @Override
    protected void doStartup() {
    }

    private void initByIntent(Intent intent) {
        if (intent == null) return;

        ArrayList<MemberListDialogFragment.Item> user_list = intent.getParcelableArrayListExtra(Intents.INTENT_KEY_DRAWROOM_MEMBER_LIST);

        {
            //自分を除外する
            int i, size = user_list.size();
            // Stops at the first entry whose username equals the signed-in user; with [bob, me,
            // carol], i ends at 1 and the list becomes [bob, carol].
            for (i = 0; i < size; i++) {
                MemberListDialogFragment.Item item = user_list.get(i);
                if (mApp.getUsername().equals(item.getUserName())) {
                    break;
                }
            }
            // When no entry matches, i equals size and nothing is removed; at most one entry is
            // removed.
            if (i < size) {
                user_list.remove(i);
            }
        }

        mMemberList.clear();
        mMemberList.addAll(user_list);
        // Needed because the backing list was changed directly rather than through adapter
        // methods.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void doFinalize() {
    }


    /**
     * プレゼンテーションルーム参加者一覧のアダプタ
     */
    private class DrawroomMemberAdapter extends ArrayAdapter<MemberListDialogFragment.Item> {

        private LayoutInflater inflater;
        private int mResId;

        public DrawroomMemberAdapter(Context context, int textViewResourceId,
                                     List<MemberListDialogFragment.Item> objects) {
            super(context, textViewResourceId, objects);
            this.inflater = LayoutInflater.from(context);
            this.mResId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflates a row and its holder only when no recycled view is given; recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                // create a new view of my layout and inflate it in the row
                convertView = inflater.inflate(mResId, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // get the TextView from the ViewHolder and set the text
            MemberListDialogFragment.Item item = getItem(position);
            // Rows show the display name, while clicks use the username to build the JID.
            holder.myName.setText(item.getName());

            return convertView;
        }

        class ViewHolder {
            final TextView myName;

            ViewHolder(View row) {
                // The name TextView is looked up once per inflated row, not once per getView call.
                myName = getViewById(row, R.id.edtFirstNameJP);
            }
        }
    }
}
