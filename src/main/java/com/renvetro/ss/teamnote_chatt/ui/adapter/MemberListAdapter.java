/*
 * Displays team members in a RecyclerView, one row per Members entry. Each row shows the member's
 * name with a role-based suffix, an admin marker, and an introduction text. A long press on a row
 * other than the signed-in user's own asks for confirmation, then posts a DeleteMember event on
 * the app-wide RxBus for subscribers to act on. The context captured when rows are created is
 * reused during binding for resources, preferences and dialogs.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DialogUtils;
import com.renvetro.ss.teamnote_chatt.ui.model.Members;
import com.renvetro.ss.teamnote_chatt.ui.model.ProfileInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.DeleteMember;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.ProfileSharePreferences;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.ViewHolder> {

    /**
     * Set only in onCreateViewHolder, so it is filled before any row is bound.
     */
    private Context mContext;
    /**
     * Backing list supplied by the caller; its size is the row count.
     */
    private ArrayList<Members> mData;

    public MemberListAdapter(ArrayList<Members> data) {
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        mContext = viewGroup.getContext();
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_member_list, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Members members = mData.get(position);
        // A null entry skips binding, so a recycled row keeps whatever it showed before.
        if (members != null) {
            String strMemberRole = members.getMemberRole();
            // Suffix shown after the name depending on the member's role code
            String strHelpAdmin = "";
            // Only role codes "1" to "4" add a suffix; any other code leaves it empty. For
            // example, a member named "A" with role "3" is shown as "A(" followed by the coach
            // string and ")".
            switch (strMemberRole) {
                case "1":
                    if (!CtxUtil.checkStringEmptyBoolean(members.getGradeMember())) {
                        // The grade text is parsed as a number and mapped to its label by
                        // CtxUtil.setGrade.
                        int intGrade = Integer.parseInt(members.getGradeMember());
                        strHelpAdmin = "(" + CtxUtil.setGrade(intGrade) + ")";
                    }
                    break;
                case "2":
                    strHelpAdmin = "(" + mContext.getResources().getString(R.string.ob_og) + ")";
                    break;
                case "3":
                    strHelpAdmin = "(" + mContext.getResources().getString(R.string.coach) + ")";
                    break;
                case "4":
                    if (!CtxUtil.checkStringEmptyBoolean(members.getMemberRoleRelationship())) {
                        String strRelationship = CtxUtil.checkStringNull(members.getMemberRoleRelationship());
                        strHelpAdmin = "(" + strRelationship + ")";
                    }
                    break;
            }
            // Both branches set the visibility because rows are recycled and would otherwise keep
            // the previous member's marker. INVISIBLE rather than GONE keeps the icon's space in
            // the layout.
            if (members.getTeamAdministrator() == 1) {
                holder.ivAdmin.setVisibility(View.VISIBLE);
            } else {
                holder.ivAdmin.setVisibility(View.INVISIBLE);
            }
            String strName = CtxUtil.checkStringNull(members.getNameMember()) + strHelpAdmin;
            holder.mTvName.setText(strName);
            holder.tv2.setText(CtxUtil.checkStringNull(members.getTeamIntroduction()));
            // The listener is replaced on every bind so it captures this row's member rather than
            // one from an earlier binding.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    String strUserID = "";
                    ProfileInfo profileInfo = ProfileSharePreferences.getInstance(mContext).getProfile();
                    if (profileInfo != null) {
                        strUserID = CtxUtil.checkStringNull(profileInfo.getUserId());
                    }
                    // Deletion is refused when no signed-in user id is stored, or when the row's
                    // chat username equals that id, meaning the row is the user's own.
                    if (CtxUtil.checkStringEmptyBoolean(strUserID) || members.getChatUsername().equals(strUserID)) {
                        Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                    } else {
                        DialogUtils.getAlertDialog(mContext, 0,
                                mContext.getResources().getString(R.string.confirm),
                                mContext.getResources().getString(R.string.confirm_delete_member),
                                mContext.getResources().getString(R.string.yes),
                                mContext.getResources().getString(R.string.nope),
                                new DialogUtils.AppDialogCallBack() {
                                    @Override
                                    public void onClickDialog(DialogInterface dialog, int which) {
                                        String strTeamMemberId = members.getTeamMemberId();
                                        // The event is sent only when the bus has a subscriber and
                                        // the member has a non-empty id; otherwise the dialog
                                        // simply closes.
                                        if (App.mRxBus.hasObservers() && !CtxUtil.checkStringEmptyBoolean(strTeamMemberId)) {
                                            App.mRxBus.send(new DeleteMember(strTeamMemberId));
                                        }
                                        dialog.dismiss();
                                    }
                                });
                    }
                    // Returning false leaves the long press unconsumed by this listener.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Fields are package-visible so the generated binding class can assign and clear them.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivAvatar)
        CircleImageView mIvAvatar;
        @BindView(R.id.ivAdmin)
        ImageView ivAdmin;
        @BindView(R.id.tvFirstNameJP)
        TextView mTvName;
        @BindView(R.id.tv_2)
        TextView tv2;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields from this row's views through the generated binding.
            ButterKnife.bind(this, itemView);
        }
    }
}
