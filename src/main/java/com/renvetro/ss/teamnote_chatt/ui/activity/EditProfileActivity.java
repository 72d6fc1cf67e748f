/*
 * Lets the user edit one profile field (a name pair, a romanized name pair, a role, a school year
 * or a comment), picked by an integer extra in the launching intent. doCreate binds the views,
 * handlerIntent shows and fills only the matching section, and initAction sets up the two year
 * spinners and restores the stored grade. Each save button checks its input and posts a model
 * object on App.mRxBus, finishing only when the bus has observers. Role radio clicks and spinner
 * changes update the fields applicationRole, Grade and the number list, which the save handlers
 * then read.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.CommentModel;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.FirtNameLastNameProfile;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.NameSurnameProfile;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.RoleProfile;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.ScholasticProfile;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.ArrayList;

public class EditProfileActivity extends BaseBoundActivity implements AdapterView.OnItemSelectedListener {
    @BindView(R.id.edtName)
    EditText mEdtName;
    @BindView(R.id.edtLastNameJP)
    EditText mEdtSurname;
    private HeaderManager mHeaderManager;
    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
    @BindView(R.id.edtLastName)
    EditText mEdtLastName;
    @BindView(R.id.edtFirstName)
    EditText mEdtFirstName;
    /**
     * Set after the first fill of the number list, so that only the first fill reapplies the grade
     * from the intent and later year changes start at the first number.
     */
    private boolean alreadyExecuted;
    @BindView(R.id.llSurname)
    LinearLayout mLlSurname;
    @BindView(R.id.llLastName)
    LinearLayout mLlLastName;
    @BindView(R.id.spnScholastic)
    Spinner mSpnScholastic;
    /**
     * Adapter over mNumber; mNumber is changed in place and this adapter is notified, so the list
     * object must stay the same after handlerNumber creates it.
     */
    private ArrayAdapter<String> mAdapterNumber;
    @BindView(R.id.spnNumber)
    Spinner mSpnNumber;
    @BindView(R.id.llScholastic)
    LinearLayout mLlScholastic;
    private ArrayList<String> mNumber;
    /**
     * Numeric grade parsed from the "grade" extra. It stays 0 when no grade was passed, and 0
     * falls into the "other" branch of the mapping, so the number spinner starts at its first
     * entry.
     */
    private int Grade;
    /**
     * Raw grade string from the intent; empty means no grade was given, and initAction then
     * selects the first item of both spinners.
     */
    private String mGrade = "";
    @BindView(R.id.rbOb)
    RadioButton mRbOb;
    @BindView(R.id.rbFamily)
    RadioButton mRbFamily;
    @BindView(R.id.rbCoach)
    RadioButton mRbCoach;
    @BindView(R.id.rbPlayer)
    RadioButton mRbPlayer;
    @BindView(R.id.edtInputFamily)
    EditText mEdtInputFamily;
    @BindView(R.id.rlInputRole)
    RelativeLayout mRlInputRole;
    @BindView(R.id.llRole)
    LinearLayout mLlRole;
    @BindView(R.id.llComment)
    LinearLayout mLlComment;
    @BindView(R.id.edtComment)
    EditText mEdtComment;
    /**
     * Role code sent on save: "1" player, "2" Ob, "3" coach, "4" family with free text in
     * mEdtInputFamily.
     */
    private String applicationRole = "0";
    private String mRoleString;
    private String mYear = "";

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_edit_profile);
        ButterKnife.bind(this);
        // initView must run first: it creates mHeaderManager and reads the intent, which sets
        // mGrade and Grade before initAction uses them.
        initView();
        initAction();
    }

    private void initView() {
        // Default role is player. A role extra read in handlerIntent replaces it.
        applicationRole = "1";
        mHeaderManager = new HeaderManager(getActivity(), null, null, mHeaderOnClickListener);
        handlerIntent();
    }

    /**
     * ここで学年を処理する。
     */
    private void initAction() {
        // Both adapters must be set before any selection is made. The listener is attached after
        // the adapters so that number entries come from onItemSelected.
        handlerScholastic();
        handlerNumber();
        mSpnScholastic.setOnItemSelectedListener(this);
        if (CtxUtil.checkStringEmptyBoolean(mGrade)) {
            mSpnNumber.setSelection(0);
            mSpnScholastic.setSelection(0);
        } else {
            // A grade extra that is not numeric would already have thrown NumberFormatException in
            // handlerIntent, where Grade is parsed from the same string.
            handlerGrade(Integer.parseInt(mGrade));
        }
    }

    private void handlerNumber() {
        mNumber = new ArrayList<>();
        // Starts empty; setDataNumberScholastic fills it with "1".."n" or a single "ー" once a year
        // category is selected.
        mAdapterNumber = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                mNumber);
        mAdapterNumber.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnNumber.setAdapter(mAdapterNumber);
    }

    private void handlerIntent() {
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("edit_profile"))
            return;
        // Section codes: 1 name and surname, 2 first and last name, 3 role, 4 school year, 5
        // comment. A missing or unknown code leaves every section hidden.
        int type = getIntent().getIntExtra("edit_profile", 0);
        switch (type) {
            case 1:
                mLlSurname.setVisibility(View.VISIBLE);
                String surname = intent.getStringExtra("surname");
                String name = intent.getStringExtra("name");
                mEdtSurname.setText(CtxUtil.checkStringNull(surname));
                // Places the cursor after the trimmed text length so editing continues at the end.
                mEdtSurname.setSelection(mEdtSurname.getText().toString()
                        .trim().length());
                mEdtName.setText(CtxUtil.checkStringNull(name));
                mHeaderManager.setTitleText(getResources().getString(R.string.names), 0);
                break;
            case 2:
                mLlLastName.setVisibility(View.VISIBLE);
                String lastName = intent.getStringExtra("last_name");
                String firstName = intent.getStringExtra("first_name");
                mEdtLastName.setText(CtxUtil.checkStringNull(lastName));
                mEdtFirstName.setText(CtxUtil.checkStringNull(firstName));
                mEdtFirstName.setSelection(mEdtFirstName.getText().toString()
                        .trim().length());
                mHeaderManager.setTitleText(getResources().getString(R.string.names_eng), 0);
                break;
            case 3:
                mLlRole.setVisibility(View.VISIBLE);
                mHeaderManager.setTitleText(getResources().getString(R.string.role), 0);
                if (intent.hasExtra("role")) {
                    applicationRole = intent.getStringExtra("role");
                    mRoleString = intent.getStringExtra("role_string");
                    // checkRole checks the matching radio button and fills or clears the family
                    // text field to match the stored role.
                    checkRole();
                }
                break;
            case 4:
                mLlScholastic.setVisibility(View.VISIBLE);
                mHeaderManager.setTitleText(getResources().getString(R.string.school_year), 0);
                if (intent.hasExtra("grade")) {
                    mGrade = intent.getStringExtra("grade");
                    // Kept as an int so setDataNumberScholastic can reapply the number position
                    // after the spinner list is filled.
                    Grade = Integer.parseInt(mGrade);
                }
                break;
            case 5:
                // With no comment extra the comment section stays hidden, even though the header
                // is left as is.
                if (intent.hasExtra("comment")) {
                    mLlComment.setVisibility(View.VISIBLE);
                    String mComment = intent.getStringExtra("comment");
                    mEdtComment.setText(CtxUtil.checkStringNull(mComment));
                    mEdtComment.setSelection(mEdtComment.getText().toString()
                            .trim().length());
                }
                break;
        }
    }

    /**
     * Inverse of getGrade: maps a stored grade to a category index and a number index. Example: 14
     * is in 13..15, so category 1 and number (14-10)%3 = 1, the second entry, and getGrade gives
     * back 13+1 = 14. Likewise 7..12 maps to category 0, numbers 0..5; 16..18 to category 2;
     * 19..22 to category 3, numbers 0..3. -1 and any other value select category 4, number 0.
     */
    private void handlerGrade(int Grade) {
        if (Grade == -1) {
            mSpnScholastic.setSelection(4);
            mSpnNumber.setSelection(0);
        } else if (Grade >= 7 && Grade < 13) {
            mSpnScholastic.setSelection(0);
            mSpnNumber.setSelection((Grade - 1) % 6);
        } else if (Grade >= 13 && Grade < 16) {
            mSpnScholastic.setSelection(1);
            mSpnNumber.setSelection((Grade - 10) % 3);
        } else if (Grade >= 16 && Grade < 19) {
            mSpnScholastic.setSelection(2);
            mSpnNumber.setSelection((Grade - 13) % 3);
        } else if (Grade >= 19 && Grade < 23) {
            mSpnScholastic.setSelection(3);
            mSpnNumber.setSelection((Grade - 15) % 4);
        } else {
            mSpnScholastic.setSelection(4);
            mSpnNumber.setSelection(0);
        }
    }

    /**
     * The same radio and text-field handling as the radio click cases in onViewClicked, driven by
     * the role code from the intent. An unknown code changes nothing.
     */
    private void checkRole() {
        switch (applicationRole) {
            case "1":
                mEdtInputFamily.setEnabled(false);
                mEdtInputFamily.setText("");
                checkedRadioButton(mRbPlayer, mRbOb, mRbCoach, mRbFamily);
                break;
            case "2":
                mEdtInputFamily.setEnabled(false);
                mEdtInputFamily.setText("");
                checkedRadioButton(mRbOb, mRbPlayer, mRbCoach, mRbFamily);
                break;
            case "3":
                mEdtInputFamily.setEnabled(false);
                mEdtInputFamily.setText("");
                checkedRadioButton(mRbCoach, mRbOb, mRbPlayer, mRbFamily);
                break;
            case "4":
                mEdtInputFamily.setEnabled(true);
                // A family role whose label equals the generic family string shows an empty field.
                // Any other label is custom text and is shown for editing.
                if (mRoleString.equals(getResources().getString(R.string.family))) {
                    mEdtInputFamily.setText("");
                } else
                    mEdtInputFamily.setText(CtxUtil.checkStringNull(mRoleString));
                mEdtInputFamily.setSelection(mEdtInputFamily.getText().toString()
                        .trim().length());
                checkedRadioButton(mRbFamily, mRbOb, mRbCoach, mRbPlayer);
                break;
        }
    }

    @Override
    protected void doStartup() {
        doChangeMode();
    }

    @Override
    protected void doFinalize() {

    }

    /**
     * Save buttons validate and post to the bus, and radio buttons only change the selected role.
     * When the bus has no observers, a save does nothing and the screen stays open.
     */
    @OnClick({R.id.btnSaveSurname, R.id.btnSaveLastName, R.id.btnSaveScholastic,
            R.id.btnSaveRole, R.id.rbPlayer, R.id.rbOb,
            R.id.rbFamily, R.id.rbCoach, R.id.btnSaveComment})
    public void onViewClicked(View view) {
        String input = "";
        switch (view.getId()) {
            case R.id.btnSaveSurname:
                String name = mEdtName.getText().toString().trim();
                String surname = mEdtSurname.getText().toString().trim();
                // The name is checked before the surname, so with both empty the focus and toast
                // go to the name field.
                if (CtxUtil.checkStringEmptyBoolean(name)) {
                    mEdtName.requestFocus();
                    Toast.makeText(getApplicationContext(), R.string.input_information, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (CtxUtil.checkStringEmptyBoolean(surname)) {
                    mEdtSurname.requestFocus();
                    Toast.makeText(getApplicationContext(), R.string.input_information, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (App.mRxBus.hasObservers()) {
                    App.mRxBus.send(new NameSurnameProfile(name, surname));
                    finish();
                }
                break;
            case R.id.btnSaveLastName:
                String firstname = mEdtFirstName.getText().toString().trim();
                String lastname = mEdtLastName.getText().toString().trim();
                if (CtxUtil.checkStringEmptyBoolean(firstname)) {
                    mEdtFirstName.requestFocus();
                    Toast.makeText(this, R.string.input_information, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (CtxUtil.checkStringEmptyBoolean(lastname)) {
                    mEdtLastName.requestFocus();
                    Toast.makeText(this, R.string.input_information, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (App.mRxBus.hasObservers()) {
                    App.mRxBus.send(new FirtNameLastNameProfile(firstname, lastname));
                    finish();
                }
                break;
            case R.id.btnSaveRole:
                // Only the role save checks connectivity. When offline it shows a non-cancelable
                // alert whose OK button just closes it, and nothing is sent.
                if (!isNetworkAvailable()) {
                    new AlertDialog.Builder(this)
                            .setMessage("インターネット接続がオフラインのようです。")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).show();
                    return;
                }
                switch (applicationRole) {
                    case "1":
                        if (App.mRxBus.hasObservers()) {
                            App.mRxBus.send(new RoleProfile("1", ""));
                            finish();
                        }
                        break;
                    case "2":
                        if (App.mRxBus.hasObservers()) {
                            App.mRxBus.send(new RoleProfile("2", ""));
                            finish();
                        }
                        break;
                    case "3":
                        if (App.mRxBus.hasObservers()) {
                            App.mRxBus.send(new RoleProfile("3", ""));
                            finish();
                        }
                        break;
                    case "4":
                        // Only the family role carries text; other roles send an empty string as
                        // the second value.
                        input = mEdtInputFamily.getText().toString();
                        if (CtxUtil.checkStringEmptyBoolean(input)) {
                            mEdtInputFamily.requestFocus();
                        }
                        if (App.mRxBus.hasObservers()) {
                            App.mRxBus.send(new RoleProfile("4", input));
                            finish();
                        }
                        break;
                }
                break;
            case R.id.btnSaveScholastic:
                if (App.mRxBus.hasObservers()) {
                    getGrade();
                    // The labels of both selected spinner items are sent with the computed grade.
                    // Example: category 2 with number position 1 sends grade 17; category 4 sends
                    // "ー" and -1.
                    App.mRxBus.send(new ScholasticProfile(mSpnScholastic.getSelectedItem().toString(), mSpnNumber.getSelectedItem().toString(), String.valueOf(getGrade())));
                    finish();
                }
                break;
            case R.id.rbPlayer:
                applicationRole = "1";
                mEdtInputFamily.setEnabled(false);
                mEdtInputFamily.setText("");
                checkedRadioButton(mRbPlayer, mRbOb, mRbCoach, mRbFamily);
                break;
            case R.id.rbOb:
                applicationRole = "2";
                mEdtInputFamily.setEnabled(false);
                mEdtInputFamily.setText("");
                checkedRadioButton(mRbOb, mRbPlayer, mRbCoach, mRbFamily);
                break;
            case R.id.rbCoach:
                applicationRole = "3";
                mEdtInputFamily.setEnabled(false);
                mEdtInputFamily.setText("");
                checkedRadioButton(mRbCoach, mRbOb, mRbPlayer, mRbFamily);
                break;
            case R.id.rbFamily:
                // Unlike the other roles, the family text is kept rather than cleared, so a
                // previously typed label survives switching back to family.
                applicationRole = "4";
                mEdtInputFamily.setEnabled(true);
                checkedRadioButton(mRbFamily, mRbOb, mRbCoach, mRbPlayer);
                break;
            case R.id.btnSaveComment:
                if (App.mRxBus.hasObservers()) {
                    App.mRxBus.send(new CommentModel(mEdtComment.getText().toString().trim()));
                    finish();
                }
                break;
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, so both the null check
     * and isConnected are needed for a true result.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Checks the first button and unchecks the other three. The code clears the others itself,
     * which keeps one role button checked at a time.
     */
    private void checkedRadioButton(RadioButton radioButton, RadioButton radioButton1, RadioButton radioButton2,
                                    RadioButton radioButton3) {
        radioButton.setChecked(true);
        if (radioButton.isChecked()) {
            radioButton1.setChecked(false);
            radioButton2.setChecked(false);
            radioButton3.setChecked(false);
        }
    }

    private void handlerScholastic() {
        ArrayAdapter<CharSequence> adapter
                = ArrayAdapter.createFromResource(this, R.array.scholastic_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpnScholastic.setAdapter(adapter);
    }

    /**
     * Rebuilds the number list for a category with the given count. Size 0, used for the last
     * category, shows a single "ー" entry. The number selection is reset first, so it never points
     * past a shorter new list.
     */
    private void setDataNumberScholastic(int size) {
        mSpnNumber.setSelection(0);
        mNumber.clear();
        if (size > 0) {
            for (int i = 1; i <= size; i++) {
                mNumber.add(String.valueOf(i));
            }
            mAdapterNumber.notifyDataSetChanged();
            if (mNumber.size() > 0) {
                // The intent grade is applied only here on the first fill, because the number list
                // is still empty when handlerGrade selects a number. Example: Grade 20 in category
                // 3 selects (20-15)%4 = 1, showing "2".
                if (!alreadyExecuted) {
                    if (Grade == -1) {
                        mSpnNumber.setSelection(0);
                    } else if (Grade >= 7 && Grade < 13) {
                        mSpnNumber.setSelection((Grade - 1) % 6);
                    } else if (Grade >= 13 && Grade < 16) {
                        mSpnNumber.setSelection((Grade - 10) % 3);
                    } else if (Grade >= 16 && Grade < 19) {
                        mSpnNumber.setSelection((Grade - 13) % 3);
                    } else if (Grade >= 19 && Grade < 23) {
                        mSpnNumber.setSelection((Grade - 15) % 4);
                    } else {
                        mSpnNumber.setSelection(0);
                    }
                    alreadyExecuted = true;
                } else
                    mSpnNumber.setSelection(0);
            }
        } else {
            mNumber.add("ー");
            mAdapterNumber.notifyDataSetChanged();
        }
    }

    /**
     * Number counts per category index: 0 has 6, 1 and 2 have 3, 3 has 4, 4 has none. These counts
     * must match the ranges in handlerGrade and getGrade.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                setDataNumberScholastic(6);
                break;
            case 1:
                setDataNumberScholastic(3);
                break;
            case 2:
                setDataNumberScholastic(3);
                break;
            case 3:
                setDataNumberScholastic(4);
                break;
            case 4:
                setDataNumberScholastic(0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Grade is the category's base value plus the number index. Base values are 7, 13, 16 and 19,
     * so grades run 7..22, and the last category gives -1. Example: category 0 with number index 5
     * gives 12.
     */
    private int getGrade() {
        int mPositionScholastic = mSpnScholastic.getSelectedItemPosition();
        int val;

        if (mPositionScholastic == 0) {
            val = 7;
        } else if (mPositionScholastic == 1) {
            val = 13;
        } else if (mPositionScholastic == 2) {
            val = 16;
        } else if (mPositionScholastic == 3) {
            val = 19;
        } else {
            return -1;
        }
        return val + mSpnNumber.getSelectedItemPosition();
    }

    /**
     * Header left button acts like the system back button, leaving without posting anything.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View view) {
            onBackPressed();
        }
    }

    /**
     * Called from doStartup; it shows the header's left button labelled as a back button.
     * mHeaderManager must already exist, which doCreate ensures through initView.
     */
    private void doChangeMode() {
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
    }

}
