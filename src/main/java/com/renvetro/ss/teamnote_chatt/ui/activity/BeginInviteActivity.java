package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import library.socialshare.activity.FacebookShareActivity;
import library.socialshare.activity.TwitterShareActivity;
import library.socialshare.entity.SocialShareEntity;

//-----------------------------------------------------------------------------
// Initial comunicate invite Activity
//-----------------------------------------------------------------------------
public class BeginInviteActivity extends BaseBoundActivity implements View.OnClickListener {

    private final static String TAG = BeginInviteActivity.class.getSimpleName();

    private HeaderManager mHeaderManager;

    private Button myFacebook;
    private Button myTwitter;
    private Button myLine;
    private Button myMail;
    private Button mySMS;
    private Button myFinish;

    private CharSequence mAppName;
    private CharSequence mAppUrlGpFacebook;
    private CharSequence mAppUrlGpLine;
    private CharSequence mAppUrlIcFacebook;
    private CharSequence mAppUrlIcLine;

    @Override
    protected void doCreate() {
        // すべてview、本layoutをinflationする
        if (mApp.getLargeFontMode()) {
            // Both layouts must define every id looked up below, since each result is dereferenced
            // at once by setOnClickListener.
            setContentView(R.layout.activity_begin_invite_simple);
        } else {
            setContentView(R.layout.activity_begin_invite);
        }

        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_begin_invite), null);

        // view取得
        myFacebook = getViewById(R.id.myFacebook);
        myTwitter = getViewById(R.id.myTwitter);
        myLine = getViewById(R.id.myLine);
        myMail = getViewById(R.id.myMail);
        mySMS = getViewById(R.id.mySMS);
        myFinish = getViewById(R.id.myFinish);

        myFacebook.setOnClickListener(this);
        myTwitter.setOnClickListener(this);
        myLine.setOnClickListener(this);
        myMail.setOnClickListener(this);
        mySMS.setOnClickListener(this);
        myFinish.setOnClickListener(this);

        mAppName = getString(R.string.com_appName);
        mAppUrlGpFacebook = getString(R.string.url_googlePlayDetails_by_facebook);
        mAppUrlGpLine = getString(R.string.url_googlePlayDetails_by_line);
        mAppUrlIcFacebook = getString(R.string.url_itunesConnectDetails_by_facebook);
        mAppUrlIcLine = getString(R.string.url_itunesConnectDetails_by_line);
    }

    @Override
    protected void doInitialize() {
        // ＜初期値設定＞

    }

    @Override
    protected void doFinalize() {
        // ＜後始末＞

    }

    @Override
    protected void doStartup() {
        // ＜起動時処理＞

        boolean isAuthFromBegin = false;

        // The package name comes from a string resource; when that app is not installed the button
        // is removed from the layout.
        if (!mApp.isAppInstalled(getString(R.string.package_name_line))) {
            myLine.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        if (intent != null) {

            String fromWhere = intent.getStringExtra(App.EXTRA_FROM);
            // A null intent or a missing EXTRA_FROM leaves isAuthFromBegin false, which shows the
            // back button instead of the finish button.
            if (AuthActivity.class.getSimpleName().equals(fromWhere)) {
                isAuthFromBegin = true;
                myFinish.setVisibility(View.VISIBLE);
            }
        }

        Button button;
        // From the auth flow there is no header back button, so the user leaves through myFinish
        // and its RESULT_OK.
        if (!isAuthFromBegin) {
            button = (Button) mHeaderManager.getBtnLeft();
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.com_back);
            button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    }
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child returning RESULT_OK ends this screen with RESULT_OK too, passing success on to
        // this screen's caller; other result codes go to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(android.view.View view) {
        Intent intent;
        // Ids of views that are not handled fall through the switch and do nothing.
        switch (view.getId()) {
            case R.id.myFacebook:
                intent = new Intent(getActivity().getApplicationContext(), FacebookShareActivity.class);
                SocialShareEntity entity = new SocialShareEntity();
                entity.title = getString(R.string.com_inviteByFacebook);
                entity.placeHolder = getString(R.string.facebook_begin_invite_body);
                entity.positiveButtonText = getString(R.string.com_invite);
                entity.completeTitle = getString(R.string.com_inviteByFacebook);
                entity.completeMessage = getString(R.string.fb_info_sent);
                entity.errorTitle = getString(R.string.com_inviteByFacebook);
                entity.errorMessage = getString(R.string.fb_err_failedToSend);
                // The entity travels as an intent extra, so SocialShareEntity has to be
                // Serializable or Parcelable for this putExtra call to compile.
                intent.putExtra("BUNDLE_KEY_ENTITY", entity);
                startActivity(intent);
                break;
            case R.id.myTwitter:
                intent = new Intent(getActivity().getApplicationContext(), TwitterShareActivity.class);
                SocialShareEntity entity2 = new SocialShareEntity();
                entity2.title = getString(R.string.com_inviteByTwitter);
                entity2.placeHolder = getString(R.string.twitter_begin_invite_body);
                entity2.positiveButtonText = getString(R.string.com_invite);
                entity2.completeTitle = getString(R.string.com_inviteByTwitter);
                entity2.completeMessage = getString(R.string.tw_info_sent);
                entity2.errorTitle = getString(R.string.com_inviteByTwitter);
                entity2.errorMessage = getString(R.string.tw_err_failedToSend);
                intent.putExtra("BUNDLE_KEY_ENTITY", entity2);
                startActivity(intent);
                break;
            case R.id.myLine:
                inviteLINE();
                break;
            case R.id.myMail:
                intent = new Intent(getApplicationContext(), InviteMailActivity.class);
                // 招待メール(MAIL)
                intent.putExtra(App.EXTRA_INVITE_MODE, 1);
                startActivity(intent);
                break;
            case R.id.mySMS:
                intent = new Intent(getApplicationContext(), InviteMailActivity.class);
                // 招待メール(SMS)
                intent.putExtra(App.EXTRA_INVITE_MODE, 2);
                startActivity(intent);
                break;
            case R.id.myFinish:
                // Reports success to the caller; reached only when myFinish was made visible in
                // doStartup.
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    public void inviteLINE() {
        String inviteBody = getString(R.string.line_begin_invite_body);

        try {
            // URLEncoder uses form encoding, so "Hi there" becomes "Hi+there". UTF-8 is a charset
            // every Java platform must support, so the catch below is not reached in practice.
            String encodedMessage = URLEncoder.encode(inviteBody, "UTF-8");
            String uri = String.format("line://msg/text/%s", encodedMessage);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
}
