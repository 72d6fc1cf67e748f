/*
 * Shows one scrap in a ScrapPreviewFragment under a header whose only button is a finish button.
 * On first creation it builds the fragment's arguments from the intent: the mime type, the
 * intent's data Uri under "path", the ScrapInfo, and the whole extras bundle under "Draw_Painter".
 * On recreation it reuses the fragment the FragmentManager restored in the container instead of
 * adding another. Activity results are forwarded to that fragment.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeAutoFitTextView;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapInfo;
import com.renvetro.ss.teamnote_chatt.ui.fragment.ScrapPreviewFragment;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

public class ScrapPreviewActivity extends AppCompatActivity {

    ThemeAutoFitTextView myTitle;
    ScrapPreviewFragment scrapPreviewFragment;
    FrameLayout toolbar;
    Button myBtnLeft;
    Button myBtnRight;
    HeaderManager mHeaderManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select);

        setupToolbar();
        // Using add() on a restored activity would put a second fragment on top of the restored
        // one. The else branch therefore only fetches the existing fragment so onActivityResult
        // can reach it.
        if (savedInstanceState == null) {
            setupFragment();
        } else {
            scrapPreviewFragment = (ScrapPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This relies on scrapPreviewFragment having been set in one of the two onCreate branches.
        scrapPreviewFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Toolbarが表示されているViewの初期化とセットアップを行います。
     */
    private void setupToolbar() {
        toolbar = (FrameLayout) findViewById(R.id.tool_bar);
        View header = View.inflate(this, R.layout.include_header_selector, null);
        toolbar.addView(header);
        mHeaderManager = new HeaderManager(this, toolbar, "test", null);
        myTitle = (ThemeAutoFitTextView) header.findViewById(R.id.myTitle);
        myTitle.setText(getString(R.string.com_scrapbook));
        myTitle.setVisibility(View.VISIBLE);
        myBtnLeft = (Button) header.findViewById(R.id.myBtnLeft);
        // The left button is hidden, so the header offers only "finish", which closes the screen.
        myBtnLeft.setVisibility(View.GONE);
        myBtnRight = (Button) header.findViewById(R.id.myBtnRight);
        myBtnRight.setVisibility(View.VISIBLE);
        myBtnRight.setText(R.string.com_finish);

        myBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 「完了」タップ時は画面を閉じる
                finish();
            }
        });
    }

    /**
     * Fragmentにデータをセットし、表示します。
     */
    private void setupFragment() {
        scrapPreviewFragment = new ScrapPreviewFragment();

        // The intent must carry extras; getString on a null bundle would throw. A missing key only
        // yields a null value.
        Bundle bundle = getIntent().getExtras();
        Bundle tmpBundle = new Bundle();
        Uri uri = getIntent().getData();

        String _type = bundle.getString("EXTRA_MIME_TYPE");
        ScrapInfo scrapInfo = (ScrapInfo) bundle.getSerializable("ScrapInfo");

        tmpBundle.putString("EXTRA_MIME_TYPE", _type);
        tmpBundle.putParcelable("path", uri);
        tmpBundle.putSerializable("ScrapInfo", scrapInfo);
        tmpBundle.putBundle("Draw_Painter", getIntent().getExtras());
        scrapPreviewFragment.setArguments(tmpBundle);

        getSupportFragmentManager().beginTransaction().add(R.id.container, scrapPreviewFragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the fragment reference when the activity is destroyed.
        if (scrapPreviewFragment != null) {
            scrapPreviewFragment = null;
        }
    }
}
