/*
 * Shows a notice screen whose header gets back and save buttons, and whose admin panel is shown
 * only when the "type_states" argument equals 2. onViewCreated binds the views, creates the
 * HeaderManager and reads the argument, and doChangeMode later relies on that HeaderManager to set
 * up the header buttons. The edit and confirm buttons replace the flContainer content with other
 * fragments. The join and unjoin buttons open the same confirmation dialog, whose yes button only
 * shows a toast.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

public class AbsenceNoticeFragment extends BaseBoundFragment {

    private HeaderManager mHeaderManager;
    /**
     * Created when the field is initialized, so it already exists when initView passes it to the
     * HeaderManager.
     */
    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
    private final int MODE_VIEW = 0;
    /**
     * mMode is private and nothing reassigns it, so the view-mode checks in doChangeMode and
     * onClickBtnLeft always pass.
     */
    private int mMode = MODE_VIEW;
    @BindView(R.id.llAdmin)
    LinearLayout mLlAdmin;
    int states;

    /**
     * Stores the value under the key that getStates reads back from the fragment's arguments.
     */
    public static AbsenceNoticeFragment newInstance(int states) {
        AbsenceNoticeFragment absenceNoticeFragment = new AbsenceNoticeFragment();
        Bundle args = new Bundle();
        args.putInt("type_states", states);
        absenceNoticeFragment.setArguments(args);
        return absenceNoticeFragment;
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doFinalize() {
    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.activity_absence_notice, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Binding must come before initView and initAction, because getStates changes the
        // visibility of the bound mLlAdmin.
        ButterKnife.bind(this, v);
        initView(v);
        initAction();
    }

    private void initView(View v) {
        mHeaderManager = new HeaderManager(getActivity(), null,
                getResources().getString(R.string.plans), mHeaderOnClickListener);
    }

    private void getStates() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key reads as 0 and hides the panel; if there are no arguments at all, the
            // layout's own visibility is kept.
            states = bundle.getInt("type_states");
            if (states == 2) {
                mLlAdmin.setVisibility(View.VISIBLE);
            } else {
                mLlAdmin.setVisibility(View.GONE);
            }
        }
    }

    private void initAction() {
        getStates();
    }

    @Override
    protected void doStartup() {
        doChangeMode();
    }

    @OnClick({R.id.btnEditPlan, R.id.btnConfirm, R.id.btnUnjoin, R.id.btnJoin})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnEditPlan:
                replaceFragment(R.id.flContainer, new TeamPlanFragment(), true);
                break;
            case R.id.btnConfirm:
                replaceFragment(R.id.flContainer, new AttendanceFragment(), true);
                break;
            case R.id.btnUnjoin:
            // Both buttons fall through to the same dialog.
            case R.id.btnJoin:

                dialogJoin();
                break;
        }
    }

    private void dialogJoin() {
        AlertDialog.Builder dialog;
        // On API 21 and later the dialog uses the Material light alert theme; older versions use
        // the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(getActivity(),
                    android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dialog = new AlertDialog.Builder(getActivity());
        }
        dialog.setTitle(getResources().getString(R.string.send_or_not))
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The yes button only shows a toast; AlertDialog buttons close the
                                // dialog on their own.
                                Toast.makeText(getActivity(), "send success", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    private void doChangeMode() {
        // btnLeft is used without a null check, while btnRight is checked before use.
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        Button btnRight = (Button) mHeaderManager.getBtnRight();

        if (mMode == MODE_VIEW) {
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setText(R.string.com_back);
            if (btnRight != null) {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText(R.string.com_save);
            }
        }
    }

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        @Override
        public void onClickBtnLeft(View v) {
            if (mMode == MODE_VIEW) {
                // Back finishes the whole hosting activity instead of going back one fragment.
                getActivity().finish();
            }
        }

        @Override
        public void onClickBtnRight(View v) {
        }

    }

}
