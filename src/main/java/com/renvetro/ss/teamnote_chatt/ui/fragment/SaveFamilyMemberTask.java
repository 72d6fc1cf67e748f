/*
 * Wraps one AppService request that takes a team id plus a family member's names, birthday, grade,
 * gender and relationship, and yields a TeamMemberResponse. The constructor only stores the nine
 * values, and the overridden processAction passes them in the same order to getFamilyMember.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.response.TeamMemberResponse;

import io.reactivex.Observable;

public class SaveFamilyMemberTask extends BaseCallbackTask<TeamMemberResponse> {

    private String teamId;
    private String lastName;
    private String firstName;
    private String lastNameAlphabet;
    private String firstNameAlphabet;
    private String birthDay;
    private String grade;
    private String gender;
    private String relationship;

    /**
     * Values are stored exactly as given; ProxyRegistrationEditFragment passes a team id that may
     * be null and the other values after CtxUtil.checkStringNull.
     */
    public SaveFamilyMemberTask(Context context, String teamId, String lastName, String firstName, String lastNameAlphabet, String
            firstNameAlphabet, String birthDay, String grade, String gender, String relationship) {
        super(context);
        this.teamId = teamId;
        this.lastName = lastName;
        this.firstName = firstName;
        this.lastNameAlphabet = lastNameAlphabet;
        this.firstNameAlphabet = firstNameAlphabet;
        this.birthDay = birthDay;
        this.grade = grade;
        this.gender = gender;
        this.relationship = relationship;
    }

    @Override
    protected Observable<TeamMemberResponse> processAction() {

          return AppService.getInstance().createService(getContext()).getFamilyMember(teamId, lastName, firstName, lastNameAlphabet,
                firstNameAlphabet, birthDay, grade, gender, relationship);
    }
}
