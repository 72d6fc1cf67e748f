/*
 * Shows a friend-plaza user's profile as a popup card and lets the viewer either close it or start
 * a chat with that user. doCreate picks a layout by large-font mode, sizes the popup, binds the
 * views and then calls initByIntent, which fills them from the FriendPlazaUser parcel in the
 * launching intent. If that parcel or its sex field is missing, a toast is shown and the activity
 * finishes before the remaining views are filled. A touch outside the window's bounds closes the
 * popup. The message button hands the same user object to ChatActivity unless the popup was opened
 * from ChatActivity.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.FeelingManager;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.util.TeritoryUtil;
import com.loopj.android.image.RoundWebImageView;

import java.util.ArrayList;

/**
 * FriendPlazaUserのプロフを表示するアクティビティ
 */
public class FriendPlazaPopupUserActivity extends BaseBoundActivity implements View.OnClickListener {

    /**
     * Resolves to the simple name of the enclosing class through an anonymous subclass, so the tag
     * follows the class if it is renamed.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    private ViewGroup myPopupLayout;
    private ImageButton myClose;
    private RoundWebImageView myFriendPlazaAvatar;
    private TextView myName;
    private TextView mySex;
    private TextView myTeritory;
    private TextView myAge;
    private TextView myComment;
    private TextView myCategory1;
    private TextView myCategory2;
    private TextView myCategory3;
    private ThemeButton myMessage;
    private TextView myFeelingText;

    /**
     * Set only in initByIntent and forwarded unchanged to ChatActivity when the message button is
     * pressed.
     */
    private FriendPlazaUser mUser;

    /**
     * True only when the launcher marked itself as ChatActivity; it then hides the message button.
     */
    private boolean isFromChat;
    private FeelingManager mFeelingManager;


    @Override
    protected void doCreate() {

        // レイアウトのセット
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_friend_plaza_popup_user_simple);
        } else {
            setContentView(R.layout.activity_friend_plaza_popup_user);
        }

        // Must be created before initByIntent runs, because the feeling text is built from it at
        // the end of that method.
        mFeelingManager  = new FeelingManager(this.getApplicationContext());

        // ポップアップのレイアウトを取得し、サイズをセットする
        this.myPopupLayout = (ViewGroup) getViewById(R.id.myPopupLayout);
        // The popup takes 90% of the screen width, rounded to the nearest pixel: for a width of
        // 1081, 972.9 + 0.5 truncates to 973.
        int width = (int)(mApp.getScreenSize().x * 0.9 + 0.5);
        myPopupLayout.getLayoutParams().width = width;

        this.myClose = (ImageButton) getViewById(R.id.myClose);
        this.myFriendPlazaAvatar = (RoundWebImageView) getViewById(R.id.myFriendPlazaAvatar);
        this.myName = (TextView) getViewById(R.id.edtFirstNameJP);
        this.mySex = (TextView) getViewById(R.id.mySex);
        this.myTeritory = (TextView) getViewById(R.id.myTeritory);
        this.myAge = (TextView) getViewById(R.id.myAge);
        this.myComment = (TextView) getViewById(R.id.myComment);
        this.myCategory1 = (TextView) getViewById(R.id.myCategory1);
        this.myCategory2 = (TextView) getViewById(R.id.myCategory2);
        this.myCategory3 = (TextView) getViewById(R.id.myCategory3);
        this.myMessage = (ThemeButton) getViewById(R.id.myMessage);
        this.myFeelingText = (TextView) getViewById(R.id.myFeelingText);

        this.myMessage.setOnClickListener(this);
        this.myClose.setOnClickListener(this);

        // Runs last so that every view field and the feeling manager are already assigned when the
        // profile is filled in.
        this.initByIntent(getIntent());
    }

    @Override
    protected void doStartup() {
        // nop
    }

    @Override
    protected void doInitialize() {
        // Uses the popup_in enter animation and no exit animation for the screen underneath.
        this.overridePendingTransition(R.anim.popup_in, 0);
    }

    @Override
    protected void doFinalize() {
        // Uses the popup_out exit animation paired with the enter animation set in doInitialize.
        this.overridePendingTransition(0, R.anim.popup_out);
    }

    private void initByIntent(Intent intent) {
        this.mUser = intent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);
        if (this.mUser == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_begin_facebook_profile), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String friendPlazaFrom = intent.getStringExtra(App.EXTRA_FROM);
        // Comparing from the class name keeps this null-safe, so a missing EXTRA_FROM simply
        // counts as not from chat.
        this.isFromChat = ChatActivity.class.getSimpleName().equals(friendPlazaFrom);

        this.myName.setText(mUser.nickname);

        // アバターアイコンをセット
        this.myFriendPlazaAvatar.setImage("https://chat-server.example/" + mUser.photo,
                ThemeUtil.getUserDefault(mApp.getThemeId(), mUser.username),
                R.drawable.ic_contact_picture, null, null);

        // Defaults to the male label; only the exact string "2" switches it to female, and a null
        // value aborts the popup.
        String sexField = getString(R.string.com_male);
        String sex = mUser.sex;
        if (sex == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_begin_facebook_profile), Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if (sex.equals("2")) {
            sexField = getString(R.string.com_female);
        }
        this.mySex.setText(sexField);

        this.myAge.setText(String.valueOf(mUser.age) + getString(R.string.com_old));
        this.myComment.setText(mUser.message);

        // 国籍と都道府県を連結して設定する
        if (!TextUtils.isEmpty(mUser.country)) {
            // Builds "Country(Prefecture/Region)". A null or zero prefecture leaves only the
            // country name, and the region is appended only when both prefecture and area are
            // non-zero.
            StringBuilder sb = new StringBuilder();
            Resources res = getResources();
            sb.append(TeritoryUtil.getCountry(res, mUser.country).name);
            if (mUser.prefectures != null && mUser.prefectures != 0) {
                sb.append("(");
                sb.append(TeritoryUtil.getPref(res, mUser.prefectures).name);
                if (mUser.area != null && mUser.area != 0) {
                    sb.append("/");
                    sb.append(TeritoryUtil.getRegion(res, mUser.prefectures, mUser.area).name);
                }
                sb.append(")");
            }
            myTeritory.setText(sb.toString());
            myTeritory.setVisibility(View.VISIBLE);
        } else {
            myTeritory.setVisibility(View.GONE);
        }

        if (this.isFromChat) {
            this.myMessage.setVisibility(View.GONE);
        } else {
            this.myMessage.setVisibility(View.VISIBLE);
        }
        // お気に入りエリアを設定
        if (mUser.categories != null) {
            // Only the first three categories are shown and any further entries are ignored. Slots
            // without a category keep the visibility the layout gives them.
            int loopMax = mUser.categories.size();
            for (int i = 0; i < loopMax; i++) {
                String category = mUser.categories.get(i);
                if (i == 0) {
                    this.myCategory1.setText(category);
                    this.myCategory1.setVisibility(View.VISIBLE);
                } else if (i == 1) {
                    this.myCategory2.setText(category);
                    this.myCategory2.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    this.myCategory3.setText(category);
                    this.myCategory3.setVisibility(View.VISIBLE);
                }
            }
        }

        // 感情
        myFeelingText.setText(mFeelingManager.getFeelingSpannableString(mUser.feeling));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The decor view's hit rectangle is compared with the event's window-relative coordinates.
        // Any touch outside it finishes the activity, but the event is still passed on to the
        // default dispatch.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
            finish();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myMessage:
                // Starting a chat needs a non-zero own friend-plaza id and an open friend plaza.
                // Otherwise an error toast is shown and the popup just closes.
                if (mApp.getFriendPlazaMyId() == 0 || !mApp.isFriendPlazaOpen()) {
                    Toast.makeText(this.getApplicationContext(), getString(R.string.msg_err_not_friendplaza_available), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                }

                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, mUser);
                startActivity(intent);
                // The popup finishes after launching the chat, so returning from ChatActivity does
                // not show it again.
                finish();
                break;
            case R.id.myClose:
                finish();
                break;
        }
    }
}
