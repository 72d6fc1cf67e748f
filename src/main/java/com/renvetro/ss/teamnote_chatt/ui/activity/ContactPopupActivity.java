/*
 * Shows a popup card for one user named by the intent's user extra, with photo, names,
 * introduction and buttons for chat, draw, call, favorite and add-to-contacts or unblock.
 * initByIntent sets the target user, root group and business mode, and doStartup then reads the
 * local database and block list to decide which rows appear. onClick turns each button into one of
 * several actions: a chat or call launch, a favorite toggle through CoreService, a contact add, or
 * an unblock that is sent to the server before the local block list is committed. When a root
 * group extra is present, a GroupWithDrawReceiver is built and registered on the local broadcast
 * manager in doInitialize, and doFinalize unregisters it. A touch outside the window's hit
 * rectangle closes the popup.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbContact;
import com.renvetro.ss.teamnote_chatt.database.DbContactGroup;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.HiddenManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ContactPopupActivity extends BaseBoundActivity implements View.OnClickListener {

    /**
     * Resolves to this class's simple name through the enclosing class of an anonymous object, so
     * no class literal has to be written out.
     */
    private final static String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
    private String test;
    private ImageButton myClose;
    private ImageView myPhoto;
    private ImageView myChat;
    private ImageView myFav;
    private Button myPhone;
    private Button myAdd;
    private Button myDraw;
    private ViewGroup myPopupLayout;

    private LinearLayout myChatLayout;
    private LinearLayout myFavLayout;
    private LinearLayout myAddLayout;
    private LinearLayout myDrawLayout;
    private LinearLayout myPhoneLayout;
    private LinearLayout myNameLayout;
    private View myFavLine;
    private View myPhoneLine;
    private View myAddLine;
    private View myVerticalDivider2;

    private TextView myPriorityName;
    private TextView myDefaultName;
    private TextView myIntroductionText;

    /**
     * User id the popup describes. It is never null after initByIntent, because an absent extra
     * becomes the empty string. It is compared with the parsed id of the signed-in user to detect
     * the self case.
     */
    private String mTargetUser;
    /**
     * Group id from the intent's group extra. When it is non-null, a withdraw receiver is created
     * for that group.
     */
    private String mRootGroup;
    /**
     * True only when the app mode equals "office". Membership checks then need both :all and :biz,
     * and adding a contact also adds it to :biz.
     */
    private boolean mIsBusiness = false;
    /**
     * Set only when doStartup loaded a usable photo bitmap. Tapping the photo opens the image
     * viewer only in that case.
     */
    private boolean mHasImage = false;
    private Object o;
    /**
     * Listens for ACTION_GROUP_WITHDRAW for mRootGroup. It is null when no group extra was given,
     * and then nothing is registered or unregistered.
     */
    private GroupWithDrawReceiver groupWithDrawReceiver;

    /**
     * Inflates the layout, looks up the views, sizes the popup and wires the clickable views to
     * onClick. It reads the intent last, so mRootGroup is known before the receiver is built.
     */
    @Override protected void doCreate() {

        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_contact_popup);
        } else {
            setContentView(R.layout.activity_contact_popup);
        }

        myClose = getViewById(R.id.myClose);
        myPhoto = getViewById(R.id.myPhoto);
        myChat = getViewById(R.id.myChat);
        myChatLayout = getViewById(R.id.myChatLayout);
        myFav = getViewById(R.id.myFav);
        myFavLayout = getViewById(R.id.myFavLayout);
        myFavLine = getViewById(R.id.myFavLine);
        myAdd = getViewById(R.id.myAdd);
        myAddLayout = getViewById(R.id.myAddLayout);
        myAddLine = getViewById(R.id.myAddLine);
        myDraw = getViewById(R.id.myDraw);
        myDrawLayout = getViewById(R.id.myDrawLayout);
        myPhone = getViewById(R.id.myPhone);
        myPhoneLayout = getViewById(R.id.myPhoneLayout);
        myPhoneLine = getViewById(R.id.myPhoneLine);
        myVerticalDivider2 = getViewById(R.id.myVerticalDivider2);
        myNameLayout = getViewById(R.id.myNameLayout);
        myPriorityName = getViewById(R.id.myPriorityName);
        myDefaultName = getViewById(R.id.myDefaultName);
        myIntroductionText = getViewById(R.id.myIntroductionText);
        myPopupLayout = getViewById(R.id.myPopupLayout);

        // Ninety percent of the screen width, rounded to the nearest pixel. A 1080-pixel screen
        // gives 1080 * 0.9 + 0.5 = 972.5, which the cast turns into 972.
        int dialogWidth = (int) (mApp.getScreenSize().x * 0.9 + 0.5f);

        myPopupLayout.getLayoutParams().width = dialogWidth;

        myClose.setOnClickListener(this);
        myChat.setOnClickListener(this);
        myFav.setOnClickListener(this);
        myAdd.setOnClickListener(this);
        myDraw.setOnClickListener(this);
        myPhoto.setOnClickListener(this);
        myPhone.setOnClickListener(this);
        // The name row shares this listener but has no case in onClick, so its clicks reach the
        // default branch and do nothing.
        myNameLayout.setOnClickListener(this);

        initByIntent(getIntent());
        if (mRootGroup != null) {
            groupWithDrawReceiver = new GroupWithDrawReceiver(this, mRootGroup);
        }
    }

    @Override protected void doInitialize() {

        // Start with empty names and no favorite or add row. doStartup shows the favorite row
        // again only when membership checks pass, and the add (or unblock) row when they fail.
        myPriorityName.setText(null);
        myDefaultName.setText(null);
        myFavLayout.setVisibility(View.GONE);
        myAddLayout.setVisibility(View.GONE);

        // Plays the popup entrance animation; doFinalize plays the matching exit animation.
        overridePendingTransition(R.anim.popup_in, 0);
        // Registers only when doCreate or onNewIntent built a receiver, which requires a root
        // group.
        if (groupWithDrawReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(App.ACTION_GROUP_WITHDRAW);
            LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, filter);
        }
    }

    /**
     * Reverses doInitialize by playing the exit animation and unregistering the receiver.
     */
    @Override protected void doFinalize() {

        overridePendingTransition(0, R.anim.popup_out);
        // Uses the same null check as the registration in doInitialize.
        if (groupWithDrawReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
        }
    }

    /**
     * Fills the popup for mTargetUser with the default photo, a block-aware add label, row
     * visibility from local contact-group membership, the introduction, the names and any stored
     * photo. When the account id is -1 or lower, the database is skipped. Only the names and the
     * default photo are then set, and the rows keep the hidden state set by doInitialize.
     */
    @Override protected void doStartup() {

        // Username part of the target id. The theme default image and the block list are keyed by
        // it, while the database lookups use the full id.
        String username = UserUtil.parseUsername(mTargetUser);
        myPhoto.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), username));

        // ブロックする・ブロック解除する
        boolean isBlocked = BlockManager.getInstance(getApplicationContext()).isBlocked(username);
        // For a blocked user, the add button is relabelled as unblock. onClick checks the block
        // list again to choose which action to run.
        myAdd.setText(isBlocked ? R.string.com_unblock : R.string.com_addToContacts);

        Bitmap bmp = null;
        long aid = mApp.getAID();
        if (aid > -1) {

            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();

            // In business mode, the target counts as a contact only if it is in both :all and
            // :biz; otherwise only :all is checked.
            if (mIsBusiness) {
                //ALLとOfficeのグループに入っている場合
                DbContactGroup dbALlGroup = DbContactGroup.findByGnameAndUser(db, aid, ":all", mTargetUser);
                DbContactGroup dbOfficeGroup = DbContactGroup.findByGnameAndUser(db, aid, ":biz", mTargetUser);

                // The signed-in user always passes. Anyone else must be in both groups, or the add
                // row appears instead of the favorite row.
                if (UserUtil.parseJid(mApp.getUsername()).equals(mTargetUser) || (dbALlGroup != null && dbOfficeGroup != null)) {
                    if (!UserUtil.parseJid(mApp.getUsername()).equals(mTargetUser)) {
                        //自分でない場合はFavorite
                        DbContactGroup dbFavGroup = DbContactGroup.findByGnameAndUser(db, aid, ":fav", mTargetUser);
                        myFavLayout.setVisibility(View.VISIBLE);
                        // The selected state mirrors :fav membership and later decides whether a
                        // tap removes or adds the favorite.
                        myFav.setSelected(dbFavGroup != null);
                    } else {
                        //自分の場合は不可視
                        myChatLayout.setVisibility(View.INVISIBLE);
                        myDrawLayout.setVisibility(View.INVISIBLE);
                    }

                } else {
                    myAddLayout.setVisibility(View.VISIBLE);
                }

            } else {
                //ALLのグループに入っている場合
                DbContactGroup dbALlGroup = DbContactGroup.findByGnameAndUser(db, aid, ":all", mTargetUser);
                // In consumer mode, either the self case or membership in :all makes the target a
                // contact.
                if (UserUtil.parseJid(mApp.getUsername()).equals(mTargetUser) || dbALlGroup != null) {
                    if (!UserUtil.parseJid(mApp.getUsername()).equals(mTargetUser)) {
                        //自分でない場合はFavorite
                        DbContactGroup dbFavGroup = DbContactGroup.findByGnameAndUser(db, aid, ":fav", mTargetUser);
                        myFavLayout.setVisibility(View.VISIBLE);
                        myFav.setSelected(dbFavGroup != null);
                        //パブリックトークの場合は通話・描画・お気に入りをGONEにする
                        if (mTargetUser.startsWith("public.")) {
                            myVerticalDivider2.setVisibility(View.GONE);
                            myPhoneLayout.setVisibility(View.GONE);
                            myDrawLayout.setVisibility(View.GONE);
                            myFavLayout.setVisibility(View.GONE);
                        }
                    } else {
                        //自分の場合は不可視
                        myChatLayout.setVisibility(View.INVISIBLE);
                        myDrawLayout.setVisibility(View.INVISIBLE);
                    }

                } else {
                    myAddLayout.setVisibility(View.VISIBLE);
                }
                // The introduction is read only in consumer mode; in business mode the text view
                // keeps the visibility it has in the layout.
                DbContact dbContact = DbContact.findByUser(db, aid, mTargetUser);
                if (dbContact != null) {
                    String introduction = dbContact.introduction;
                    if (introduction != null) {
                        myIntroductionText.setText(introduction);
                        myIntroductionText.setVisibility(View.VISIBLE);
                    } else {
                        myIntroductionText.setVisibility(View.GONE);
                    }
                } else {
                    myIntroductionText.setVisibility(View.GONE);
                }
            }
            // The lookup without the photo confirms the person exists before a separate query
            // loads the photo2 bitmap.
            DbPerson dbPerson = DbPerson.findWoPhotoByUser(db, aid, mTargetUser);
            //photo2の取得
            if (dbPerson != null) {
                bmp = DbPerson.findPhoto2ByUser(db, aid, mTargetUser);
            }
        }

        // Runs outside the account-id check, so the names appear even when the database was
        // skipped.
        NameManager nameMgr = new NameManager(mApp);
        myDefaultName.setText(nameMgr.getName(mTargetUser));
        myPriorityName.setText(nameMgr.getPriorityName(mTargetUser));

        // A recycled bitmap cannot be drawn, so it is ignored, and the default image stays with
        // mHasImage still false.
        if (bmp != null && !bmp.isRecycled()) {
            myPhoto.setImageBitmap(bmp);
            mHasImage = true;
        }
    }

    /**
     * Takes the new intent's user and group. The old receiver reference is dropped, and a new
     * receiver is built only when the new intent carries a group.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initByIntent(intent);
        // The popup is paused here, so doInitialize registers the new receiver on the resume.
        groupWithDrawReceiver = null;
        if (mRootGroup != null) {
            groupWithDrawReceiver = new GroupWithDrawReceiver(this, mRootGroup);
        }
    }

    /**
     * Finishes the popup for any touch whose coordinates fall outside the decor view's hit
     * rectangle, whatever the event action. The event is still passed on to normal dispatch.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        Rect alertRect = new Rect();
        getWindow().getDecorView().getHitRect(alertRect);
        if (!alertRect.contains((int) event.getX(), (int) event.getY())) {
            finish();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Dispatches by view id. Chat, draw and call launch their target and then close the popup,
     * while favorite and add run their service work in a posted Runnable.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.myClose:
                finish();
                break;

            case R.id.myChat:
                startActivity(mApp.getChatIntent(mTargetUser));
                // Only the chat and draw paths set RESULT_OK before finishing. The other paths
                // leave the default cancelled result.
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.myDraw:
                startActivity(mApp.getChatIntentWithDraw(mTargetUser));
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.myFav:
                // Disabled views receive no clicks, so repeated taps are ignored until the posted
                // Runnable runs.
                view.setEnabled(false);
                mMainHandler.post(new Runnable() {

                    @Override public void run() {
                        // Re-enabled first, so every branch below, including the error toasts,
                        // leaves the button usable again.
                        view.setEnabled(true);
                        CoreService service = getCoreService();
                        // Checks run in this order: no network, then no usable CoreService
                        // connection, then a toggle based on the current selected state. The
                        // service call's boolean picks the toast and decides whether the selected
                        // state flips.
                        if (!mApp.isNetworkAvailable()) {
                            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                        } else if (!CoreService.isCommunicable(service)) {
                            Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                        } else if (myFav.isSelected()) {
                            if (!service.delContactGroup(":fav", mTargetUser)) {
                                Toast.makeText(getApplicationContext(), R.string.msg_err_failedToDeleteFavorite, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.msg_info_deleteFavorite, Toast.LENGTH_SHORT).show();
                                myFav.setSelected(false);
                            }
                        } else {
                            if (!service.addContactGroup(":fav", mTargetUser)) {
                                Toast.makeText(getApplicationContext(), R.string.msg_err_failedToAddFavorite, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.msg_info_addFavorite, Toast.LENGTH_SHORT).show();
                                myFav.setSelected(true);
                            }
                        }
                    }
                });
                break;

            case R.id.myAdd:
                view.setEnabled(false);
                mMainHandler.post(new Runnable() {

                    @Override public void run() {
                        view.setEnabled(true);
                        BlockManager mgr = BlockManager.getInstance(getApplicationContext());
                        // The block state is read again at tap time instead of relying on the
                        // label set in doStartup.
                        if (mgr.isBlocked(UserUtil.parseUsername(mTargetUser))) {
                            // ブロック解除に対する処理を実行（サーバに更新通知を送信）
                            BlockManager.BlockEditor editor = BlockManager.getInstance(getApplicationContext()).edit();
                            // The removal is only staged in the editor. The block list is
                            // committed after the server accepts the update in onSuccess.
                            editor.remove(UserUtil.parseUsername(mTargetUser));
                            Bundle params = new Bundle();
                            params.putAll(CtxUtil.getCommonApiParam(getActivity()));
                            params.putString("username", mApp.getUsername());
                            params.putString("password", mApp.getPassword());

                            // ブロックされているコンタクトの一覧を取得
                            Iterator<Map.Entry<String, String>> iter = editor.iterator();
                            if (iter.hasNext()) {
                                while (true) {
                                    Map.Entry<String, String> entry = iter.next();
                                    String user = entry.getKey();
                                    String status = entry.getValue();
                                    String key = String.format("%s[%s][status]", "data[block]", user).toString();
                                    params.putString(key, status);

                                    if (!iter.hasNext()) {
                                        break;
                                    }
                                }
                            } else {
                                params.putString("data[block]", "");
                            }

                            // Silent call that sends the credentials, the common parameters and
                            // the block list built above.
                            ApiHelper.callSilent(getActivity(), "https://api.example/api/001/update.php", params, new ApiHelper.CallAdapter(getActivity()) {

                                @Override public boolean onSuccess(JSONObject response) {
                                    // Committing only here leaves the local block list unchanged
                                    // if the server call fails.
                                    editor.commit(); // ブロック情報を更新
                                    ContactPopupActivity.this.finish();
                                    return true;
                                }

                                // This override shows a toast only when the response is null,
                                // treating that case as a lost network.
                                @Override public void onFailure(JSONObject response) {
                                    if (response == null) {
                                        Toast.makeText(mApp, ContactPopupActivity.this.getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            // 連絡先追加前に非表示リストから削除する
                            HiddenManager hiddenManager = HiddenManager.getInstance(getApplicationContext());
                            hiddenManager.remove(getActivity(), UserUtil.parseUsername(mTargetUser), null);

                            CoreService service = getCoreService();
                            if (!mApp.isNetworkAvailable()) {
                                Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                            } else if (!CoreService.isCommunicable(service)) {
                                Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                            } else if (mIsBusiness) {
                                // Business add creates the contact only if it does not already
                                // exist, then adds it to :biz. Either failure shows its own toast
                                // and keeps the popup open.
                                boolean isSuccess = true;
                                if (!service.exiContact2(mTargetUser)) {
                                    if (!service.addContact2(mTargetUser)) {
                                        Toast.makeText(getApplicationContext(), R.string.msg_err_failedToAddContact, Toast.LENGTH_SHORT).show();
                                        isSuccess = false;
                                    }
                                }
                                if (isSuccess && !service.addContactGroup(":biz", mTargetUser)) {
                                    Toast.makeText(getApplicationContext(), R.string.msg_err_failedToAddContactAsOffice, Toast.LENGTH_SHORT).show();
                                    isSuccess = false;
                                }
                                if (isSuccess) {
                                    Toast.makeText(getApplicationContext(), R.string.msg_info_addContactAsOffice, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } else {
                                // Consumer add reports an existing contact as already added and
                                // keeps the popup open. Only a new, successful add closes it.
                                if (!service.exiContact2(mTargetUser)) {
                                    if (!service.addContact2(mTargetUser)) {
                                        Toast.makeText(getApplicationContext(), R.string.msg_err_failedToAddContact, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.msg_info_addContact, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.msg_err_alreadyAddedContact, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
                break;

            // Hands the call to PhoneService with a CALL launch type and the target user, then
            // closes without waiting for the service.
            case R.id.myPhone: {
                Intent intent = new Intent(getApplicationContext(), PhoneService.class);
                intent.putExtra(App.EXTRA_LAUNCH_TYPE, PhoneService.TYPE.CALL);
                intent.putExtra(App.EXTRA_USER, mTargetUser);
                startService(intent);
                finish();
            } break;

            case R.id.myPhoto:
                // Runs only when a real photo was loaded; tapping the default image does nothing.
                if (mHasImage) {
                    Intent intent = Intents.getImageViewActivity(getApplicationContext());
                    intent.putExtra(App.EXTRA_USER, mTargetUser);

                    int[] l = new int[2];
                    myPhoto.getLocationOnScreen(l);

                    // The scale-up animation starts from the photo's full bounds. The extras also
                    // pass the photo's width and on-screen centre to the image viewer.
                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeScaleUpAnimation(
                            myPhoto, 0, 0, myPhoto.getWidth(), myPhoto.getHeight());
                    intent.putExtra("EXTRA_ANIM_FROM_X", myPhoto.getWidth());
                    intent.putExtra("EXTRA_ANIM_PIVOT_X", l[0] + myPhoto.getWidth() / 2);
                    // The centre Y has the status bar height subtracted. A photo at screen y 300
                    // that is 200 pixels high, with a 60-pixel status bar, gives 300 + 100 - 60 =
                    // 340.
                    intent.putExtra("EXTRA_ANIM_PIVOT_Y", l[1] + myPhoto.getHeight() / 2 - mApp.getStatusBarHeight());

                    ContextCompat.startActivity(this, intent, optionsCompat.toBundle());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Resets the target user, then reads user and group from the intent. A null intent keeps the
     * previous group and leaves the user empty. mIsBusiness is recomputed from the current app
     * mode on every call.
     */
    private void initByIntent(Intent intent) {
        mTargetUser = null;
        if (intent != null) {
            mTargetUser = intent.getStringExtra(App.EXTRA_USER);
            mRootGroup = intent.getStringExtra(App.EXTRA_GROUP);
        }
        if (mTargetUser == null) {
            mTargetUser = "";
        }
        mIsBusiness = "office".equals(mApp.getAppMode()) ? true : false;
    }
}
