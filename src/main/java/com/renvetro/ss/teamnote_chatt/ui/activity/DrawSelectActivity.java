/*
 * Presents the drawing menu with three entries: a public drawing, a private drawing with chosen
 * contacts, and a drawing room list. The private path is two-step: contacts are picked in
 * ContactSelectActivity for a result, and onActivityResult opens either a one-to-one chat or a
 * server-created party chat, each in draw mode. The header's left button closes the screen and the
 * right button downloads the help image. doStartup sets up those header buttons for the current
 * mode.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.task.HelpJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.HelpInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.DrawHelpUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import library.socialshare.util.AsyncTaskExecutionHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawSelectActivity extends BaseNonboundActivity implements View.OnClickListener {
	/**
	 * デバッグ用のTagにDrawSelectActivityに対象のクラス名を挿入
	 */
	private static final String TAG = new Object() {
	}.getClass().getEnclosingClass().getSimpleName();

	/**
	 * MODE_VIEW is the only mode the class defines, and it is the only case doChangeMode handles.
	 */
	private static final int MODE_VIEW = 0;

	/**
	 * Request code that ties the contact-selection result to the private drawing path in
	 * onActivityResult.
	 */
	private static final int REQUEST_CREATE_MESSAGE_DRAW = 30;

	private FrameLayout toolbar;
	private HeaderManager mHeaderManager;
	private Button myLeft, myRight;

	private int mMode = MODE_VIEW;

	private ImageButton myPublicDraw;
	private ImageButton myPrivateDraw;
	private ImageButton myRoomDraw;

	@Override
	protected void doCreate() {

		setContentView(R.layout.activity_draw_select);

		// ヘッダの設定
		mHeaderManager = new HeaderManager(this, null, getString(R.string.dr_title_drawSelect),
				mHeaderOnClickListener);

		myRoomDraw = getViewById(R.id.myRoomDraw);
		myPrivateDraw = getViewById(R.id.myPrivateDraw);
		myPublicDraw = getViewById(R.id.myPublicDraw);

		// The right header button is cast to Button and wired to the same header listener that is
		// passed to HeaderManager.
		myRight = (Button) mHeaderManager.getBtnRight();

		myRoomDraw.setOnClickListener(this);

		myPrivateDraw.setOnClickListener(this);
		myPublicDraw.setOnClickListener(this);

		myRight.setOnClickListener(mHeaderOnClickListener);

		initByIntent(getIntent());
	}

	@Override
	protected void doStartup() {
		// Header buttons are configured on startup, after doCreate has built the HeaderManager.
		doChangeMode();
		doRefresh();
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an OK result for this request code is handled here; every result is still passed on
		// to super.
		if (requestCode == REQUEST_CREATE_MESSAGE_DRAW) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// 選択人数が1の場合はChatActivity(Draw)
					// 2以上の場合はプライベート対話(Draw)を生成

					ArrayList<String> members = data
							.getStringArrayListExtra(App.EXTRA_USER_LIST);

					// A null or empty member list is ignored; two or more members create a party,
					// exactly one opens a one-to-one chat.
					if (members != null && members.size() > 0) {
						if (members.size() > 1) {
							doOpenPartyChatNewWithDraw(members);
						} else {
							doOpenChatWithDraw(members.get(0));
						}
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * お絵描き用の複数人対話作成処理.
	 *
	 * @param members 選択されたユーザーのアドレス一覧
	 */
	public void doOpenPartyChatNewWithDraw(final List<String> members) {
		Bundle params = new Bundle();
		// Common API parameters are combined with the stored username and password for the party
		// request.
		params.putAll(CtxUtil.getCommonApiParam(getActivity()));
		params.putString("mode", "open");
		params.putString("username", mApp.getUsername());
		params.putString("password", mApp.getPassword());

		// Only the part before '@' is sent, so "alice@host" becomes "alice"; empty entries are
		// skipped.
		final List<String> memberLocals = new ArrayList<String>();
		for (String user : members) {
			if (!TextUtils.isEmpty(user)) {
				memberLocals.add(user.split("@")[0]);
			}
		}
		params.putStringArray("members[]", memberLocals.toArray(new String[memberLocals.size()]));

		ApiHelper.call(this, "https://chat-service.example/api/001/party.php", params, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject json) {
				json.optString("mode");
				String party = json.optString("partyname");
				JSONArray userList = json.optJSONArray("userList");

				String selfUsername = mApp.getUsername();

				// From the returned user list, the own username is only noted, and every other
				// name gets the chat domain suffix for the local party record.
				boolean includeSelf = false;
				Set<String> users = new HashSet<String>();
				if (userList != null && userList.length() > 0) {
					for (int i = 0; i < userList.length(); i++) {
						String username = userList.optString(i);
						if (!TextUtils.isEmpty(username)) {
							if (selfUsername.equals(username)) {
								includeSelf = true;
							} else {
								users.add(username + "@talk.example");
							}
						}
					}
				}

				// If the server's list lacks the current user, no chat is opened and false is
				// returned.
				if (!includeSelf) {

					return false;
				}

				boolean isOfficeMode = "office".equals(mApp.getAppMode());

				// The chat opens only when prepareParty reports success for the party name
				// returned by the server.
				if (mApp.prepareParty(new Date(), selfUsername, party, users, isOfficeMode)) {

					Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
					intent.putExtra(App.EXTRA_PARTY, party);

					// private対話のdraw設定有効化
					intent.putExtra(App.EXTRA_MODE, "draw");
					DrawSelectActivity.this.startActivity(intent);
					return true;
				}

				return false;
			}

			@Override
			public void onFailure(JSONObject json) {

				// networkDisconnected
				if (json == null) {
					// JSON取得失敗
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * 1:1対話作成処理.
	 * 生成時にdraw設定を行う
	 * @param username 対話相手のアドレス
	 */
	private void doOpenChatWithDraw(String username) {
		// A one-element list is passed as EXTRA_USER_LIST, so the chat screen handles one partner
		// the same way as a list.
		ArrayList<String> userList = new ArrayList<String>(1);
		userList.add(username);
		Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
		intent.putExtra(App.EXTRA_USER_LIST, userList);
		// お絵描き対話生成
		intent.putExtra(App.EXTRA_MODE, "draw");
		startActivity(intent);
	}

	private void doRefresh() {

	}

	private void initByIntent(Intent intent) {
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.myPublicDraw:

				// The public drawing does not open at all while PhoneService reports that it is
				// running.
				if (PhoneService.isRunning){
					return;
				}

				String username = mApp.getUsername();

				long aid = mApp.getAID();

				// The username plus the messaging suffix is the key used to look up the stored
				// person record for the user's nickname.
				String mail = username + "@messaging.example";

				Context ctx = getApplicationContext();
				DbHelper helper = DbHelper.getInstance(ctx);

				DbPerson person = DbPerson.findByUser(helper.getReadableDatabase(), aid, mail);

				String nickname= person.nickname;

				String activityName = DrawSelectActivity.class.getName();

				// This class name is passed with the nickname and username, so the public-drawing
				// Intent records where it was opened from.
				startActivity(mApp.getPublicDrawIntent(nickname,username,activityName));
				break;
			case R.id.myPrivateDraw:
				Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
				intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_party));
				intent.putExtra(App.EXTRA_FROM, DrawSelectActivity.class.getName());
				// Started for a result so that onActivityResult can build the drawing chat from
				// the picked contacts.
				startActivityForResult(intent, REQUEST_CREATE_MESSAGE_DRAW);
				break;
			case R.id.myRoomDraw:
				// 輪輪描きの対話選択へ遷移
				startActivity(new Intent(getApplicationContext(), DrawRoomSelectActivity.class));
				break;
		}
	}

	/**
	 * Maps the header buttons: left closes this screen, right shows the help.
	 */
	private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

		@Override
		public void onClickBtnLeft(View v) {
			finish();
		}

		@Override
		public void onClickBtnRight(View v) {

			onHelpClicked();
		}
	}

	/**
	 * Set as a field initializer, so the listener already exists when doCreate passes it to
	 * HeaderManager.
	 */
	private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

	private void onHelpClicked() {

		// Help parameters come from the default locale string, for example "en_US".
		Bundle param = DrawHelpUtil.getBundle(Locale.getDefault().toString());

		AsyncTaskExecutionHelper.executeParallel(new HelpJsonTask("https://chat-service.example/data/v1/oekaki_help",
				this) {
			@Override
			protected void onPostExecute(HelpInfo result) {
				if (result == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
					return;
				}

				if (result.getMimeType().equals("png")) {
					// PNGの場合
					Bitmap mBitmap = result.getBitmap();
					// A "png" result without a bitmap is skipped without any message.
					if (mBitmap != null) {
						byte[] mBitmapBin = DrawHelpUtil.getByte(mBitmap);
						Intent intent = new Intent(getApplicationContext(), DrawHelpActivity.class);
						intent.putExtra(Intents.INTENT_KEY_IMAGE_BIN, mBitmapBin);
						startActivity(intent);
					}
				} else if (result.getMimeType().equals("json")) {
					Toast.makeText(DrawSelectActivity.this, R.string.msg_err_readFile,
							Toast.LENGTH_SHORT).show();
				}

			}
		}, new Bundle[]{param});
	}

	private void doChangeMode() {
		// The buttons are fetched again from HeaderManager rather than from the fields, and this
		// method only changes them in MODE_VIEW.
		Button myLeft = (Button) mHeaderManager.getBtnLeft();
		Button myRight = (Button) mHeaderManager.getBtnRight();

		if (mMode == MODE_VIEW) {
			myLeft.setVisibility(View.VISIBLE);
			myLeft.setText(R.string.com_back);
			myRight.setVisibility(View.VISIBLE);
			myRight.setText(R.string.com_help);
		}
	}
}
