/*
 * Looks up another user by ID, shows the person found and lets the user add them as a contact.
 * Typing a keyword and pressing the search button or the keyboard's search key runs IdSearchTask
 * in the background. Its JSON reply is checked, the person's record is refreshed through the core
 * service, and the name and photo are read from the local database. doShowResult then displays
 * them and stores the found user in mUser, which the add button later passes to doAddContact. Each
 * network step first checks connectivity and whether the core service can communicate, and reports
 * any failure with a toast.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.inputfilter.UserIdInputFilter;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.HiddenManager;
import com.renvetro.ss.teamnote_chatt.manager.NewcomerManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTask;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.BaseFragmentActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainSearchFragment extends BaseBoundFragment implements View.OnClickListener {
    private EditText myKeyword;
    private Button mySearch;
    private ViewGroup myMain;
    private ViewGroup myScroll;
    private ViewGroup myResult;
    private ImageView myPhoto;
    private TextView myName;
    private Button myAddContact;
    private TextView myInfo;
    private ViewGroup myItemMyId;
    private TextView myMyId;
    private ViewGroup myItemProfile;
    private ViewGroup myItemQuestion;
    private MainActivity mParent;
    /**
     * Holds the user from the last successful search. doClearResult resets it to an empty string,
     * doShowResult sets it, and the add button sends whatever it currently holds.
     */
    private String mUser;
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener;
    private HeaderManager mHeaderManager;

    @Override
    protected void doInitialize() {
        // nop
    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        View ret = inflater.inflate(R.layout.fragment_main_search, container, false);
        mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(getActivity());
        mHeaderManager = new HeaderManager(getActivity(), ret,
                getString(R.string.title_idSearch), mHeaderOnClickListener);
        // When the host activity is not a MainActivity, mParent stays null, so doStartup skips the
        // footer and doChangeMode shows a back button instead.
        try {
            mParent = (MainActivity) getParent();
        } catch (ClassCastException e) {
            mParent = null;
        }
        myKeyword = (EditText) getViewById(ret, R.id.myKeyword);
        mySearch = (Button) getViewById(ret, R.id.mySearch);
        myMain = (ViewGroup) getViewById(ret, R.id.myMain);
        myScroll = (ViewGroup) getViewById(ret, R.id.myScroll);
        myResult = (ViewGroup) getViewById(ret, R.id.myResult);
        myPhoto = (ImageView) getViewById(ret, R.id.myPhoto);
        myName = (TextView) getViewById(ret, R.id.edtFirstNameJP);
        myAddContact = (Button) getViewById(ret, R.id.myAddContact);
        myInfo = (TextView) getViewById(ret, R.id.myInfo);
        myItemMyId = (ViewGroup) getViewById(ret, R.id.myItemMyId);
        myMyId = (TextView) getViewById(ret, R.id.myMyId);
        myItemProfile = (ViewGroup) getViewById(ret, R.id.myItemProfile);
        myItemQuestion = (ViewGroup) getViewById(ret, R.id.myItemQuestion);
        // UserIdInputFilter limits what can be typed, so the keyword reaches the search already
        // restricted to ID input.
        myKeyword.setFilters(new InputFilter[]{new UserIdInputFilter()});
        myKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                // The keyboard's search key goes through the same click handler as the button, so
                // the empty-keyword and network checks apply to both; returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mySearch.performClick();
                    return true;
                }
                return false;
            }
        });
        myScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The keyboard is hidden only on the initial press; returning false lets the
                // scroll view still receive the touch and scroll.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    doHideSoftKeyboard();
                    break;
                }
                return false;
            }
        });
        mySearch.setOnClickListener(this);
        myAddContact.setOnClickListener(this);
        myItemMyId.setOnClickListener(this);
        myItemProfile.setOnClickListener(this);
        myItemQuestion.setOnClickListener(this);
        // The screen starts with the result panel hidden and mUser empty, so the add button cannot
        // act before a search succeeds.
        doClearResult();
        return ret;
    }

    @Override
    protected void doStartup() {
        if (mParent != null) {
            mParent.setFooterVisible(true);
        }
        // The header is set up before doRefresh reads the user's own ID into the ID row.
        doChangeMode();
        doRefresh();
    }

    @Override
    protected void doFinalize() {
        // Hides the keyboard so it does not stay open after the fragment goes away.
        doHideSoftKeyboard();
    }

    /**
     * 指定したユーザを連絡済に追加します。
     *
     * @param user
     *          追加するユーザ
     * @return if success, true
     */
    private boolean doAddContact(String user) {
        // The method returns true only when the service's add call succeeds. Being offline, an
        // unreachable service, an existing contact or a failed add each show their own toast and
        // return false.
        boolean ret = false;
        CoreService service = getCoreService();
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
        } else if (CoreService.isCommunicable(service)) {
            if (service.exiContact2(user)) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_alreadyAddedContact, Toast.LENGTH_SHORT).show();
            } else if (service.addContact2(user)) {
                ret = true;
                // The new contact is recorded as a newcomer under the username parsed from the
                // user string.
                NewcomerManager.getInstance(getApplicationContext()).edit().add(UserUtil.parseUsername(user)).commit();
                // The user is removed from the block editor here, but the editor is committed only
                // inside onSuccess of the server update below, so the local change is kept only if
                // that call succeeds.
                BlockManager.BlockEditor editor = BlockManager.getInstance(getApplicationContext()).edit();
                editor.remove(UserUtil.parseUsername(user));
                Bundle param = new Bundle();
                param.putAll(CtxUtil.getCommonApiParam(getActivity()));
                param.putString("username", mApp.getUsername());
                param.putString("password", mApp.getPassword());
                // Each remaining block entry becomes a form key. For example, username u1 with
                // status s becomes the key data[block][u1][status] with the value s.
                Iterator<Map.Entry<String, String>> iter = editor.iterator();
                if (iter.hasNext()) {
                    do {
                        Map.Entry<String, String> entry = iter.next();
                        String username = entry.getKey();
                        String status = entry.getValue();
                        param.putString(String.format("%s[%s][status]",
                                "data[block]", username), status);
                    } while (iter.hasNext());
                } else {
                    // When no entries remain, a single empty data[block] value is sent in place of
                    // per-user keys.
                    param.putString("data[block]", "");
                }
                // This method does not use the server call's outcome: ret is already true, and the
                // unhide step and success toast below run whatever the reply.
                ApiHelper.callSilent(getActivity(), "https://chat-service.example/api/001/update.php", param, new ApiHelper.CallAdapter(getActivity()) {
                    @Override
                    public boolean onSuccess(JSONObject json) {
                        editor.commit();
                        return true;
                    }

                    @Override
                    public void onFailure(JSONObject json) {
                        // Only a null reply is reported, as a lost connection; a failure that
                        // returns a JSON body shows nothing here.
                        if (json == null) {
                            Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                HiddenManager.getInstance(getApplicationContext()).remove(getActivity(), user, null);
                Toast.makeText(getApplicationContext(), R.string.msg_info_addContact, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.msg_err_failedToAddContact, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.mySearch: {
            // The keyword is trimmed, so input made only of spaces counts as empty and is
            // rejected.
            String keyword = myKeyword.getText().toString().trim();
            if (keyword.length() == 0) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_empty_id, Toast.LENGTH_SHORT).show();
                break;
            }
            // キーボードを非表示にする。
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is closed before the task's progress dialog appears.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            CoreService service = getCoreService();
            if (!mApp.isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            } else if (CoreService.isCommunicable(service)) {
                IdSearchParam param = new IdSearchParam();
                param.keyword = keyword;
                param.kind = IdSearchParam.KIND_ID;
                // The search runs on the parallel executor, with the keyword and KIND_ID packed
                // into a Bundle by IdSearchParam.
                AsyncTaskExecutionHelper.executeParallel(new IdSearchTask(getApplicationContext()), param.toBundle());
            } else {
                Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
            }
        } break;
        case R.id.myAddContact:
            // A roster sync is requested and the keyword field cleared only after the add
            // succeeds; a failed add leaves the typed keyword in place.
            if (doAddContact(mUser)) {
                CoreService service = getCoreService();
                if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                } else if (CoreService.isCommunicable(service)) {
                    service.syncAllRosterAsync();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                }
                myKeyword.setText(null);
            }
            break;
        case R.id.myItemMyId:
            // This row reacts only while the user's own ID is empty, because doRefresh turns its
            // clickability off once an ID exists.
            startActivity(Intents.getProfileActivity(getApplicationContext(), "id_entry"));
            break;
        case R.id.myItemProfile:
            startActivity(Intents.getProfileActivity(getApplicationContext()));
            break;
        case R.id.myItemQuestion:
            startActivity(mApp.getExplainIdIntent());
            break;
        default:
            break;
        }
    }

    /** 親画面の有無に応じてヘッダのボタンを切替えます。 */
    private void doChangeMode() {
        Button myLeftButton = (Button) mHeaderManager.getBtnLeft();
        Button myRightButton = (Button) mHeaderManager.getBtnRight();

        // Only the case without a parent changes the header; under MainActivity the left button
        // stays as HeaderManager set it.
        if (mParent == null) {
            myLeftButton.setVisibility(View.VISIBLE);
            myLeftButton.setText(R.string.com_back);
        }
    }

    /** 最新の情報に再描画します。 */
    private void doRefresh() {
        // setClickable runs after the click listener is attached in doCreateView, so with an ID
        // already set this false overrides the clickable state that attaching the listener turned
        // on.
        boolean allow = TextUtils.isEmpty(mApp.getUserId_2());
        myItemMyId.setClickable(allow);
        myMyId.setText(mApp.getUserId_2());
    }

    private void doHideSoftKeyboard() {
        FragmentActivity activity = getActivity();
        // Only hosts derived from BaseFragmentActivity can hide the keyboard; under any other host
        // this does nothing.
        if (activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).doHideSoftKeyboard(null);
        }
    }

    private void doClearResult() {
        // INVISIBLE rather than GONE, so the hidden panel still keeps its space in the layout.
        myResult.setVisibility(View.INVISIBLE);
        // The default image comes from the theme and the current mUser, which at this point still
        // holds the previous search's user.
        myPhoto.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), mUser));
        myName.setText(null);
        mUser = "";
    }

    private void doShowResult(String user, String name, Bitmap photo, boolean exists) {
        mUser = user;
        myResult.setVisibility(View.VISIBLE);
        myName.setText(name);
        // A null or recycled bitmap leaves the default image set by doClearResult when the search
        // started.
        if (photo != null && !photo.isRecycled()) {
            myPhoto.setImageBitmap(photo);
        }
        // A user who is already a contact gets the info text in place of the add button, so they
        // cannot be added twice from here.
        if (exists) {
            myAddContact.setVisibility(View.GONE);
            myInfo.setVisibility(View.VISIBLE);
        } else {
            myAddContact.setVisibility(View.VISIBLE);
            myInfo.setVisibility(View.GONE);
        }
    }



    /**
     * Packs the search input into a Bundle under the keys "keyword" and "kind"; this screen always
     * sets kind to KIND_ID.
     */
    private static class IdSearchParam {
        private static final String KEYWORD = "keyword";
        private static final String KIND = "kind";

        public static final String KIND_ID = "id";

        public String keyword;
        public String kind;

        public Bundle toBundle() {
            Bundle ret = new Bundle();
            ret.putString(KEYWORD, keyword);
            ret.putString(KIND, kind);
            return ret;
        }
    }

    /**
     * The task is given the ID search endpoint through BaseApiTask. onPreExecute shows a progress
     * dialog that cannot be cancelled and clears the old result, and onPostExecute dismisses the
     * dialog and reads the reply. Being an inner class, it uses the fragment's views and service
     * directly.
     */
    public class IdSearchTask extends BaseApiTask {
        private ProgressDialog mProgressDialog;

        public IdSearchTask(Context context) {
            super("https://chat-service.example/api/001/id_search.php", context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle(R.string.title_idSearch);
            mProgressDialog.setMessage(getString(R.string.com_inProgress));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            doClearResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressDialog.dismiss();

            // message follows a three-way rule. Null means an unrecognised failure and becomes the
            // server-busy text, an empty string means the case is already handled and no long
            // toast appears, and any other text is shown as a long toast.
            String message = null;
            if (TextUtils.isEmpty(result)) {
                message = getString(R.string.msg_networkDisconnected);
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    if("ok".equals(json.getString("status"))) {
                        String user;
                        // A JSON null username becomes an empty string, which is then compared and
                        // looked up like any other value.
                        if (!json.isNull("username")) {
                            user = json.getString("username");
                        } else {
                            user = "";
                        }
                        // 存在したユーザ
                        message = "";
                        CoreService service = getCoreService();
                        if (!mApp.isNetworkAvailable()) {
                            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                        } else if (CoreService.isCommunicable(service)) {
                            // Searching for your own ID shows a short toast and no result panel.
                            if (mApp.getUsername().equals(UserUtil.parseUsername(user))) {
                                Toast.makeText(getApplicationContext(), R.string.msg_err_idIsYourself, Toast.LENGTH_SHORT).show();
                            } else {
                                // The result is shown only when the person's record update returns
                                // true; a false return leaves the panel hidden with no message.
                                if (service.updPersonSync(user, false)) {
                                    Context context = getApplicationContext();
                                    long aid = mApp.getAID();
                                    SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                                    String userName = DbHelper.getNameByUser(db, aid, user);
                                    Bitmap photo = DbPerson.findPhoto2ByUser(db, aid, user);
                                    doShowResult(user, userName, photo, service.exiContact2(user));
                                }
                            }
                        } else {
                            message = getString(R.string.msg_err_mqttConnection);
                        }
                    } else {
                        // The detail text is split on "/". For example, "user/search/not_found"
                        // gives three parts and selects the not-found message, while any other
                        // detail leaves message null, so the server-busy toast appears.
                        String detail = json.getString("detail");
                        String[] def = TextUtils.split(detail, "/");
                        if (def.length > 2 && "user".equals(def[0]) && "search".equals(def[1]) && "not_found".equals(def[2])) {
                            message = getString(R.string.msg_err_notFoundUser);
                        }
                    }
                } catch (JSONException e) {
                    // A parse error, such as a missing status or detail key, leaves message null,
                    // so the server-busy toast is shown.
                    e.printStackTrace();
                }
            }
            if (message == null) {
                message = getString(R.string.msg_serverBusy);
            }
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
