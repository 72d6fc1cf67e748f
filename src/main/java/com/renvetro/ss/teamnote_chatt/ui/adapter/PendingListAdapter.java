/*
 * Shows a list of team-join applications, one row per Applications entry, with the applicant's
 * name, a role suffix and the application comment. onCreateViewHolder inflates the row and
 * captures the parent's Context in mContext, which onBindViewHolder and the click dialog later
 * read for strings. Tapping a row opens a confirm dialog. Approving or rejecting posts an
 * ApprovedMember or RejectMember event on the app-wide App.mRxBus, carrying the application id,
 * and a subscriber to that bus acts on the choice.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DialogUtils;
import com.renvetro.ss.teamnote_chatt.ui.model.Applications;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.ApprovedMember;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.RejectMember;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * チーム参加申し込み一覧
 */
public class PendingListAdapter extends RecyclerView.Adapter<PendingListAdapter.ViewHolder> {

    /**
     * Assigned in onCreateViewHolder, so it is only available once at least one row has been
     * created.
     */
    private Context mContext;
    /**
     * Held by reference; getItemCount reads its size on every call, so changes the owner makes
     * show up after a notify call.
     */
    private ArrayList<Applications> mData;


    public PendingListAdapter(ArrayList<Applications> pData) {
        this.mData = pData;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.
                        item_pending_list, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // positionの申請情報を取得する
        Applications applications = mData.get(position);
        if (applications != null) {
            // 申請時の属性を参照する
            String vRelationship;
            // Maps the role code to a bracketed suffix appended to the name. For example, role "2"
            // gives "(" + the ob_og string + ")", while role "1" with an empty grade, or any
            // unlisted code, gives "". A null role would throw here, since a switch on a String
            // calls hashCode.
            switch (applications.getApplicationRole()) {
                case "1":
                    if (!CtxUtil.checkStringEmptyBoolean(applications.getGradeMember())) {
                        // The grade is stored as a string and parsed to an int for
                        // CtxUtil.setGrade, so a non-numeric grade throws NumberFormatException.
                        vRelationship = "(" + CtxUtil.setGrade(Integer.parseInt(applications.getGradeMember())) + ")";
                    } else {
                        vRelationship = "";
                    }
                    break;
                case "2":
                    vRelationship = "(" + mContext.getResources().getString(R.string.ob_og) + ")";
                    break;
                case "3":
                    vRelationship = "(" + mContext.getResources().getString(R.string.coach) + ")";
                    break;
                case"4":
                    if (!CtxUtil.checkStringEmptyBoolean(applications.getApplicationRoleRelationship())) {
                        // Role "4" shows the free-text relationship given with the application,
                        // wrapped in brackets.
                        vRelationship = "(" + CtxUtil.checkStringNull(applications.getApplicationRoleRelationship()) + ")";
                    } else {
                        vRelationship = "";
                    }
                    break;
                default:
                    vRelationship = "";
            }

            // 名前と申請時の属性
            holder.mTvName.setText(CtxUtil.checkStringNull(applications.getNameMember()) + vRelationship);
            // 申請時のコメント
            holder.tv2.setText(CtxUtil.checkStringNull(applications.getApplicationComment()));

            // 承諾/拒否した部員情報をRxbusで送る
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //ダイアローグ作成
                    DialogUtils.getAlertDialog(mContext, 0, mContext.getResources().getString(R.string.confirm)
                            , "Có approve xin phép tham gia team không?", "approve"
                            , "reject", mContext.getResources().getString(R.string.nope), new DialogUtils.AppDialogCallBack() {
                                @Override
                                public void onClickDialog(DialogInterface dialogInterface, int which) {
                                    // Only the positive and negative buttons are handled; any
                                    // other which value does nothing here.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The event is sent only while the bus has an
                                            // observer, so with no subscriber the choice is
                                            // dropped, but the dialog is still dismissed.
                                            if (App.mRxBus.hasObservers()) {
                                                App.mRxBus.send(new ApprovedMember(applications
                                                        .getApplicationId()));
                                            }
                                            dialogInterface.dismiss();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            if (App.mRxBus.hasObservers()) {
                                                App.mRxBus.send(new RejectMember(applications
                                                        .getApplicationId()));

                                            }
                                            dialogInterface.dismiss();
                                            break;
                                    }
                                }
                            });
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * The row views are injected by ButterKnife.bind in the constructor; this adapter never sets
     * the avatar view, although it is bound.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivAvatar)
        CircleImageView mIvAvatar;
        @BindView(R.id.tvFirstNameJP)
        TextView mTvName;
        @BindView(R.id.tv_2)
        TextView tv2;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
