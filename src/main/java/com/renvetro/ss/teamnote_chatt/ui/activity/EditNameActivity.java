/*
 * Edits the display name that the current account gives to one roster user, identified by the
 * EXTRA_USER intent value. doCreate wires the input, which has a 20-character cap and a live
 * counter. doStartup loads the current custom name and the user's photo. Save shows a progress bar
 * and sends the new nickname to the roster API on a background task. In onPostExecute, success
 * code "2000" plus available network and MQTT service stores the name locally, starts a roster
 * sync and closes the screen. Every failure path shows a toast and hides the progress bar.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.inputfilter.UserNameInputFilter;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import org.json.JSONObject;

/**
 * 表示名の編集画面
 * 
 */
public class EditNameActivity extends BaseBoundActivity implements View.OnClickListener {
  
  /**
   * The anonymous Object's enclosing class is this activity, so TAG resolves to its simple name.
   */
  private static final String TAG = new Object() { }.getClass().getEnclosingClass().getSimpleName();

  /** 画面ヘッダ */
  private HeaderManager mHeaderManager;
  
  /** ヘッダクリック時 */
  private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
  
  private NameManager mNameManager;
  /**
   * mTargetUser is the key used for the name lookup, the photo queries and the jid sent to the
   * API.
   */
  private String mTargetUser;
  private String mTargetUserName;
  
  private ImageView myPhoto;
  private EditText  myEdit;
  private Button    mySave;
  private Button    myClear;
  private TextView  myRemain;
  private ProgressBar myProgressBar;
  
  /**
   * The counter text has the form current/maximum. For example, "Taro" shows "4/20".
   */
  private static final String COUNT_FORMAT = "%d/%d";

  @Override
  protected void doCreate() {
    // レイアウトの指定.
    if(mApp.getLargeFontMode()){
      setContentView(R.layout.activity_edit_name_simple);
    }else{
      setContentView(R.layout.activity_edit_name);
    }

    // ヘッダ表示文言作成
    mHeaderManager =
        new HeaderManager(this, null, getString(R.string.com_editname), mHeaderOnClickListener);
    
    mNameManager = new NameManager(getApplicationContext());
    
    // The soft keyboard is forced open whenever this screen is shown.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    
    Intent intent = getIntent();
    mTargetUser = intent.getStringExtra(App.EXTRA_USER);
    
    myEdit     = (EditText) getViewById(R.id.myEdit);
    myPhoto    = (ImageView) getViewById(R.id.myPhoto);
    myRemain   = (TextView) getViewById(R.id.myRemain);
    mySave     = (Button) getViewById(R.id.mySave);
    myClear    = (Button) getViewById(R.id.myClear);
    myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
    
    mySave.setOnClickListener(this);
    myClear.setOnClickListener(this);
    
    // The filters run in order, with the user-name filter applied first and then the 20-character
    // cap. The counter also uses the literal 20, so both values must change together.
    myEdit.setFilters(new InputFilter[]{
        new UserNameInputFilter(),
        new InputFilter.LengthFilter(20)
    });
    
    myEdit.addTextChangedListener(new TextWatcher(){
      
      @Override
      public void afterTextChanged(Editable s) {
        String cur = s.toString();
        // This also fires on programmatic setText, so clearing the field shows "0/20".
        myRemain.setText(String.format(COUNT_FORMAT, cur.length(), 20));
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
  }

  @Override
  protected void doInitialize() {
    // ヘッダの左ボタン
    Button left = (Button) mHeaderManager.getBtnLeft();
    left.setVisibility(View.VISIBLE);
    left.setText(R.string.com_back);
    
  }
  
  @Override
  protected void doFinalize() {
    
  }

  @Override
  protected void doStartup() {
    mTargetUserName = mNameManager.getCustomName(mTargetUser);
    // setText triggers the watcher, and the counter is then set again explicitly with the same
    // value.
    myEdit.setText(mTargetUserName);
    myRemain.setText(String.format(COUNT_FORMAT, myEdit.getText().length(), 20));
    // The theme's default image is shown first and is replaced only when a stored photo is found.
    myPhoto.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), mTargetUser));

    // アイコン関連の表示
    SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
    DbPerson personWOPhoto = DbPerson.findWoPhotoByUser(db, mApp.getAID(), mTargetUser);
    
    
    // The photo is queried only when a person row exists. A recycled bitmap is skipped, so the
    // default image stays.
    if (personWOPhoto != null) {
      Bitmap icon = DbPerson.findPhoto2ByUser(db, mApp.getAID(), mTargetUser);
      if (icon != null && !icon.isRecycled()) {
        // アイコンの設定
        myPhoto.setImageBitmap(icon);
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.mySave: {
        executeSaveRoster();
        break;
      }
      case R.id.myClear: {
        // Clear only empties the field. Nothing is saved until Save is pressed.
        myEdit.setText("");
        break;
      }
      default: {
        break;
      }
    }
  }
  
  /**
   * ロスタ更新APIのレスポンス処理
   */
  private class RosterGetSchemaApiTask extends BaseJsonTask {

    /**
     * The task is bound to the fixed roster endpoint and uses the application context.
     */
    public RosterGetSchemaApiTask(Context mContext) {
      super("https://chat.service.example/api/001/roster.php",
          mContext);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
      // A null result, or a result without a "code" key, is treated as a timeout and gets the same
      // disconnected toast.
      boolean isTimeout = false;
      if (result != null) {
        if(result.has("code")){
          // Success requires the code value to equal the string "2000". Any other code shows the
          // disconnected toast.
          if(result.opt("code").equals("2000")){

            CoreService service = getCoreService();
            
            // ネットワーク接続
            if (!mApp.isNetworkAvailable()) {
              Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
              myProgressBar.setVisibility(View.GONE);
            }
            else
            //ＭＱＴＴサーバーに接続
            if(!CoreService.isCommunicable(service)){
              Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
              myProgressBar.setVisibility(View.GONE);
            }
            else{
              
              // saveCustomName closes the screen when it finds the person. The roster sync is then
              // started on the service.
              saveCustomName();
              service.syncAllRosterAsync();
            }
          }else{
            // エラーメッセージ表示
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            myProgressBar.setVisibility(View.GONE);
          }
          // Returning here prevents the timeout block from showing a second toast.
          return;
  
        } else {
          isTimeout = true;
        }
      } else {
        isTimeout = true;
      }
  
      // タイムアウトを監視
      if (isTimeout) {
        // エラーメッセージ表示
        Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
        myProgressBar.setVisibility(View.GONE);
      }

    }
  }
  
  private void executeSaveRoster() {

    // 処理中プログレス表示
    myProgressBar.setVisibility(View.VISIBLE);
    
    // APIへの送信情報の取得
    Bundle param = new Bundle();
    // The common API parameters are copied in first. Later puts would override any of their keys
    // with the same name.
    param.putAll(CtxUtil.getCommonApiParam(getApplicationContext()));

    String username = "";
    String password = "";
    
    // The credentials, jid, nickname and "_method" PUT are added only when both username and
    // password are non-empty. Otherwise only the common parameters are sent.
    if (!TextUtils.isEmpty(mApp.getUsername()) && !TextUtils.isEmpty(mApp.getPassword())) {
      username = mApp.getUsername();
      password = mApp.getPassword();
      param.putString("username", username);
      param.putString("password", password);

      param.putString("jid", UserUtil.parseJid(mTargetUser));
          
      String newNickname = myEdit.getText().toString();
      param.putString("target_nickname", newNickname);
      param.putString("_method", "PUT");
    }
    
    // The task runs through the parallel executor helper, with the bundle as its single parameter.
    AsyncTaskExecutionHelper.executeParallel(
        new RosterGetSchemaApiTask(getApplicationContext()),
        new Bundle[] { param });
   }
  
  /**
   * saveCustomName looks up the person by parsed jid, writes the field text as customname, then
   * hides the progress bar and finishes. If no row is found, nothing is written, the progress bar
   * stays visible and the screen stays open.
   */
  private void saveCustomName(){
    // Data read
    SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
    DbPerson person = DbPerson.findByUser(db, mApp.getAID(), UserUtil.parseJid(mTargetUser));
    if (person != null) {
      person.customname = myEdit.getText().toString();
      person.save(db);
      myProgressBar.setVisibility(View.GONE);//プログレスバー非表示
      finish();
      }
    
  }
}
