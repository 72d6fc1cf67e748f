/*
 * Hosts the scrapbook list (ScrapFragment) under a custom header. onCreate reads the calling
 * screen and a group id from the intent, creates a GroupWithDrawReceiver for that group, builds
 * the header, and shows the fragment with every intent extra as its arguments. The header's right
 * button toggles the fragment's edit mode, except when the screen was opened from
 * SecretAlbumActivity, where that button is hidden. The receiver listens for
 * App.ACTION_GROUP_WITHDRAW through LocalBroadcastManager only while the activity is resumed.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeAutoFitTextView;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapInfo;
import com.renvetro.ss.teamnote_chatt.ui.fragment.ScrapFragment;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.ArrayList;

/**
 * スクラップブック用アクティビティ
 */
public class ScrapBookActivity extends BaseFragmentActivity {
    private String mFrom;

    boolean editMode = false;

    ThemeAutoFitTextView myTitle;
    Button myBtnLeft;
    Button myBtnRight;
    FrameLayout toolbar;
    HeaderManager mHeaderManager;
    ScrapFragment scrapSelectFragment;

    ArrayList<ScrapInfo> list;

    private GroupWithDrawReceiver groupWithDrawReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select);

        // mFrom must be read before setupToolbar, which decides the right button from it. Without
        // an intent, mFrom stays null (so the edit button is shown) and the receiver stays null.
        if (getIntent() != null) {
            mFrom = getIntent().getStringExtra(App.EXTRA_FROM);
            String groupId = getIntent().getStringExtra(App.EXTRA_GROUP);
            groupWithDrawReceiver = new GroupWithDrawReceiver(this, groupId);
        }

        setupToolbar();
        setupFragment(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on to the fragment that started them; scrapSelectFragment is
        // always set in onCreate.
        scrapSelectFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fragmentにデータをセットし、表示します。
     * @param savedInstanceState 状態の復元のためのデータ
     */
    private void setupFragment(Bundle savedInstanceState) {
        // A fresh fragment is built each time. Because replace() removes whatever sits in the
        // container, a fragment restored after recreation is swapped out rather than stacked, and
        // savedInstanceState goes unused.
        scrapSelectFragment = new ScrapFragment();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Every intent extra, including EXTRA_FROM and EXTRA_GROUP, becomes the fragment's
        // arguments.
        scrapSelectFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, scrapSelectFragment).commit();
    }

    private void setupToolbar() {
        toolbar = (FrameLayout) findViewById(R.id.tool_bar);
        View header = View.inflate(this, R.layout.include_header_selector, null);
        toolbar.addView(header);
        mHeaderManager = new HeaderManager(this, toolbar, "test", null);
        myTitle = (ThemeAutoFitTextView) header.findViewById(R.id.myTitle);
        myTitle.setVisibility(View.VISIBLE);
        myTitle.setText(R.string.com_scrapbook);
        myBtnLeft = (Button) header.findViewById(R.id.myBtnLeft);
        myBtnLeft.setVisibility(View.VISIBLE);
        myBtnLeft.setText(R.string.com_back);

        myBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //シークレットアルバムから遷移したときはユーザー編集を不可にする
        if (!SecretAlbumActivity.class.getSimpleName().equals(mFrom)) {
            myBtnRight = (Button) header.findViewById(R.id.myBtnRight);
            myBtnRight.setVisibility(View.VISIBLE);
            myBtnRight.setText(R.string.com_edit);

            myBtnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips editMode and pushes the same value to both fragment setters:
                    // the first tap passes true to both, the next passes false.
                    if (editMode == false) {
                        editMode = true;
                        scrapSelectFragment.setEditMode(editMode);
                        scrapSelectFragment.setFooterVisibility(editMode);
                    } else {
                        editMode = false;
                        scrapSelectFragment.setEditMode(editMode);
                        scrapSelectFragment.setFooterVisibility(editMode);
                    }
                }
            });
        } else {
            myBtnRight = (Button) header.findViewById(R.id.myBtnRight);
            myBtnRight.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_GROUP_WITHDRAW);
        // Registration here and unregistration in onPause form a pair, and both are guarded by the
        // same null check, so an absent receiver is never registered or unregistered.
        if (groupWithDrawReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (groupWithDrawReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
