/*
 * A network task that runs the family member identity check through getFamilyMemberInfoEdit, which
 * takes the same values as getFamilyMemberInfo plus appliedMemberId in second place.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;

import io.reactivex.Observable;

/**
 * Check user identification for Family Member
 */
public class CheckFamilyMemberInfoEdit extends BaseCallbackTask<Object> {
    private String teamId;
    /**
     * appliedMemberId sits between teamId and lastName both in the constructor and in the request,
     * so callers and the service must agree on that position.
     */
    private String appliedMemberId;
    private String lastName;
    private String firstName;
    private String lastNameAlphabet;
    private String firstNameAlphabet;
    private String birthDay;

    public CheckFamilyMemberInfoEdit(Context context, String teamId, String appliedMemberId, String lastName,
                                     String firstName, String lastNameAlphabet, String firstNameAlphabet, String birthDay) {
        super(context);
        this.teamId = teamId;
        this.appliedMemberId = appliedMemberId;
        this.lastName = lastName;
        this.firstName = firstName;
        this.lastNameAlphabet = lastNameAlphabet;
        this.firstNameAlphabet = firstNameAlphabet;
        this.birthDay = birthDay;
    }

    @Override
    protected Observable<Object> processAction() {
        // All seven values are Strings passed by position, so swapping any two still compiles but
        // sends the wrong field to the service.
        return AppService.getInstance().createService(getContext()).getFamilyMemberInfoEdit(teamId, appliedMemberId,
                lastName, firstName, lastNameAlphabet, firstNameAlphabet, birthDay);
    }
}
