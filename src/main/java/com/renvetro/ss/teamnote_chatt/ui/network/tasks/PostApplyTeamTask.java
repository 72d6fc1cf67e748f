/*
 * Sends an apply-team request for one team: five team-level values arrive as separate strings,
 * while the applicant's personal details come in a DetailsApplyTeam, which processAction flattens
 * into individual arguments for getApplyTeam.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.model.DetailsApplyTeam;
import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.ApplyTeamResponse;

import io.reactivex.Observable;

public class PostApplyTeamTask extends BaseCallbackTask<ApplyTeamResponse> {
    private String teamId;
    private String applicationIsPrincipal;
    private String applicationComment;
    private String applicationRole;
    private String applicationRoleRelationship;
    /**
     * Only dereferenced inside processAction, so a null passed to the constructor surfaces as a
     * NullPointerException when processAction runs rather than at construction.
     */
    private DetailsApplyTeam details;

    public PostApplyTeamTask(Context context, String teamId, String applicationIsPrincipal, String applicationComment, String applicationRole, String applicationRoleRelationship, DetailsApplyTeam details) {
        super(context);
        this.teamId = teamId;
        this.applicationIsPrincipal = applicationIsPrincipal;
        this.applicationComment = applicationComment;
        this.applicationRole = applicationRole;
        this.applicationRoleRelationship = applicationRoleRelationship;
        this.details = details;
    }

    @Override
    protected Observable<ApplyTeamResponse> processAction() {
        // Arguments are positional: the five constructor strings first, then the detail fields
        // birthday, first name, first name alphabet, gender, grade, last name, last name alphabet
        // and relationship, matching getApplyTeam's parameters.
        return AppService.getInstance().createService(getContext()).getApplyTeam(teamId,
                applicationIsPrincipal, applicationComment, applicationRole,
                applicationRoleRelationship, details.getApplication_birthday(),
                details.getApplication_first_name(), details.getApplication_first_name_alphabet(),
                details.getApplication_gender(), details.getApplication_grade(), details.getApplication_last_name(),
                details.getApplication_last_name_alphabet(), details.getApplication_relationship());
    }
}
