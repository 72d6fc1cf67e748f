/*
 * Lets the user edit up to four custom fixed-phrase messages and saves them as one tab-separated
 * string. doCreate picks the layout from large-font mode and the background from the app mode,
 * builds the header, and registers a group-withdraw receiver when an intent is present. doFinalize
 * unregisters that receiver. doStartup then fills the four fields from the stored list and wires
 * OK and Cancel. The header must exist before doStartup, because doInitLayout reads its left
 * button.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.Date;

/**
 * ユーザ定型文の変更.
 * 
 */
public class EditCustomMessageActivity extends BaseBoundActivity {
  
  /**
   * The anonymous Object's enclosing class is this activity, so TAG resolves to its simple name
   * without hard-coding it.
   */
  private static final String TAG = new Object() { }.getClass().getEnclosingClass().getSimpleName();

  /** 画面ヘッダ */
  private HeaderManager mHeaderManager;
  
  /** ヘッダクリック時 */
  private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

  /** グループ脱退のBroadcast受け取り用 */
  private GroupWithDrawReceiver groupWithDrawReceiver;
  
  @Override
  protected void doCreate() {
    // These millisecond timestamps are taken just before and just after the layout is inflated,
    // and each is printed to standard output.
    long start  = 0;
    long end    = 0;
    Date now = new Date();
    start = now.getTime();
    System.out.println(start);

    // レイアウトの指定.
    if(mApp.getLargeFontMode()){
      // Both layouts must define the same view ids, because every later lookup is done without
      // checking which layout was chosen.
      setContentView(R.layout.activity_edit_custom_message_simple);
    }else{
      setContentView(R.layout.activity_edit_custom_message);
    }

    end = new Date().getTime();
    System.out.println(end);
    

    // ヘッダ表示文言作成
    mHeaderManager =
        new HeaderManager(this, null, getString(R.string.title_fixedPhase), mHeaderOnClickListener);

    LinearLayout mainLayout = (LinearLayout) getViewById(R.id.myMainLayout);
    
    // getAppMode must not return null here. Only the exact string "office" gets the drawable
    // background, and any other mode gets the theme window colour.
    if(mApp.getAppMode().equals("office")){
      mainLayout.setBackgroundResource(R.drawable.bg);
    }else{
      mainLayout.setBackgroundColor(getResources().getColor(R.color.ActBasicThemeWindowBackground));
    }
    
    if (getIntent() != null) {
      String intentGroup = getIntent().getStringExtra(App.EXTRA_GROUP);
      
      
      // The receiver is given the group extra, which is null when the launching intent lacks it.
      groupWithDrawReceiver = new GroupWithDrawReceiver(this, intentGroup);
      IntentFilter intentFilterGroup = new IntentFilter();
      intentFilterGroup.addAction(App.ACTION_GROUP_WITHDRAW);
      // Registering with LocalBroadcastManager only delivers withdraw broadcasts sent inside this
      // app process.
      LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, intentFilterGroup);
    }
    
  }

  @Override
  protected void doInitialize() {
    
  }
  
  @Override
  protected void doFinalize() {
    if (groupWithDrawReceiver != null) {
      // The null check matters because the receiver is only created when doCreate saw a non-null
      // intent.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
    }
    
  }

  @Override
  protected void doStartup() {
    // 初期表示の反映
    doInitLayout();
  }
  
  /**
   * 初期表示の反映
   */
  private void doInitLayout() {
    
    // ヘッダの左ボタン
    Button left = (Button) mHeaderManager.getBtnLeft();
    // The header's left button is shown and relabelled as a back button.
    left.setVisibility(View.VISIBLE);
    left.setText(R.string.com_back);

    // メッセージ入力
    myEditMessage_1 = (EditText) findViewById(R.id.myEditMessage_1);
    myEditMessage_2 = (EditText) findViewById(R.id.myEditMessage_2);
    myEditMessage_3 = (EditText) findViewById(R.id.myEditMessage_3);
    myEditMessage_4 = (EditText) findViewById(R.id.myEditMessage_4);
    
    // 書き込み済みメッセージ読み込み
    String[] allMessage = mApp.getUserCustomMessageList();
    // The stored list may hold fewer than four entries, so each field is set only when its index
    // exists, and entries past the fourth are ignored. For example, a list of two fills fields 1
    // and 2, and fields 3 and 4 keep their layout text.
    if( allMessage.length > 0 ){
      myEditMessage_1.setText(allMessage[0]);
    }
    if( allMessage.length > 1 ){
      myEditMessage_2.setText(allMessage[1]);
    }
    if( allMessage.length > 2 ){
      myEditMessage_3.setText(allMessage[2]);
    }
    if( allMessage.length > 3 ){
      myEditMessage_4.setText(allMessage[3]);
    }

    // OKボタン
    myExecButton = (Button) findViewById(R.id.myExecButton);
    myExecButton.setOnClickListener(new View.OnClickListener(){

      // The four trimmed values are always joined with three tabs, even when fields are empty. For
      // example, "Hi", "", "OK", "" is saved as "Hi\t\tOK\t", so the position of each message is
      // kept.
      @Override
      public void onClick(View v) {
          // 入力メッセージの読み込み
          String editMessage = myEditMessage_1.getText().toString().trim()
              + "\t" + myEditMessage_2.getText().toString().trim()
              + "\t" + myEditMessage_3.getText().toString().trim()
              + "\t" + myEditMessage_4.getText().toString().trim();
          
          // メッセージ設定
          mApp.setUserCustomMessage(editMessage);
          Toast.makeText(getApplicationContext(), R.string.msg_info_changedMessage, Toast.LENGTH_SHORT).show();
          // The screen closes only after the new string has been handed to mApp and the toast has
          // been shown.
          EditCustomMessageActivity.this.finish();

      }
    });
    
    // Cancelボタン
    myCancelButton = (Button) findViewById(R.id.myCancelButton);
    myCancelButton.setOnClickListener(new View.OnClickListener(){

      @Override
      public void onClick(View v) {
          // Cancel closes the screen without writing anything, so the stored messages stay
          // unchanged.
          EditCustomMessageActivity.this.finish();

      }
    });
  }
  
  /**
   * These views stay null until doStartup runs doInitLayout, so they must not be used from
   * doCreate.
   */
  private Button myExecButton = null;
  private Button myCancelButton = null;
  private EditText myEditMessage_1 = null;
  private EditText myEditMessage_2 = null;
  private EditText myEditMessage_3 = null;
  private EditText myEditMessage_4 = null;
}
