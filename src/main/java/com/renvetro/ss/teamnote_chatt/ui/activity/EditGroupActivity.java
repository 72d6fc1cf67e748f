/*
 * Edits a group name that is passed in by the launching intent and returns the trimmed result to
 * the caller. The intent must carry TYPE_EDIT set to TYPE_NAME, and must also carry NAME, before
 * the name row is shown and filled and the header gets its title. Saving rejects empty names with
 * a toast. Otherwise it puts the name back on the launching intent and finishes with RESULT_OK.
 * The header back button goes through onBackPressed, so that path finishes without setting a
 * result.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

public class EditGroupActivity extends BaseBoundActivity {
    // ***************************************
    // Constants
    // ***************************************

    //Constants for edit
    public static final String TYPE_EDIT = "edit_group";
    /**
     * The same NAME key is read as the incoming name and written as the returned name.
     */
    public static final String NAME = "name";
    public static final int TYPE_NONE = 0;
    /**
     * These are the int values expected under the TYPE_EDIT key. TYPE_NONE is the default when the
     * extra is missing.
     */
    public static final int TYPE_NAME = 1;

    // ***************************************
    // Bindings
    // ***************************************
    @BindView(R.id.llName) LinearLayout mLlName;
    @BindView(R.id.edtName) EditText mEdtName;

    // ***************************************
    // Class Members
    // ***************************************
    /** 画面ヘッダ */
    private HeaderManager mHeaderManager;
    private boolean alreadyExecuted;

    /** ヘッダクリック時 */
    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        /** 戻るボタン押下時 */
        @Override
        public void onClickBtnLeft(View view) {
            // Back uses the normal back path and sets no result, so the caller receives
            // RESULT_CANCELED.
            onBackPressed();

        }

    }

    // ***************************************
    // Activity Lifecycle
    // ***************************************

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_edit_group);
        // Binding must happen before initView, because handlerIntent reads mLlName and mEdtName.
        ButterKnife.bind(this);
        initView();
        initAction();
    }

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doFinalize() {

    }

    @Override
    protected void doStartup() {
        doChangeMode();
    }

    // ***************************************
    // private methods
    // ***************************************

    private void initView() {
        // The title is null here. It is set only when handlerIntent detects name-edit mode.
        mHeaderManager = new HeaderManager(getActivity(), null, null, mHeaderOnClickListener);
        handlerIntent();
    }

    /**
     * Xử lý nhận giá trị từ Intent. Nếu có giá trị thì chuyển sang màn hình sửa
     */
    private void handlerIntent() {
        Intent intent = getIntent();
        // Both the presence of the key and its value are checked. With any other value, the name
        // row keeps its layout visibility and the title stays empty.
        if (intent != null && intent.hasExtra(TYPE_EDIT) && getIntent().getIntExtra(TYPE_EDIT, TYPE_NONE) == TYPE_NAME) {
            if (intent.hasExtra(NAME)) {
                mLlName.setVisibility(View.VISIBLE);
                String name = intent.getStringExtra(NAME);
                mEdtName.setText(CtxUtil.checkStringNull(name));
                // The cursor is placed at the trimmed text length. For example, "Team" puts it at
                // 4, which is the end of the field.
                mEdtName.setSelection(mEdtName.getText().toString().trim().length());
                mHeaderManager.setTitleText(getResources().getString(R.string.groupname), 0);
            }
        }
    }

    private void initAction() {

    }

    private void doChangeMode() {
        Button left = (Button) mHeaderManager.getBtnLeft();
        left.setVisibility(View.VISIBLE);
        left.setText(R.string.com_back);
    }

    // ***************************************
    // Action, Event
    // ***************************************
    @OnClick(R.id.btnSaveName)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnSaveName: {
                String name = mEdtName.getText().toString().trim();
                // The text is trimmed before the empty check, so a name made only of spaces is
                // rejected and focus returns to the field.
                if (CtxUtil.checkStringEmptyBoolean(name)) {
                    mEdtName.requestFocus();
                    Toast.makeText(this, R.string.msg_err_empty_group_name, Toast.LENGTH_SHORT).show();
                } else {
                    doHideSoftKeyboard(null);
                    Intent intent = getIntent();
                    // The launching intent is reused, so the caller gets its own extras back along
                    // with the new NAME value.
                    intent.putExtra(NAME, name);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            }
            default:
                break;
        }
    }
}
