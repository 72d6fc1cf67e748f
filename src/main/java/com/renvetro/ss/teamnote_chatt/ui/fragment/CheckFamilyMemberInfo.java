/*
 * A network task that runs the family member identity check through getFamilyMemberInfo, passing
 * the team id, names in two forms and birthday exactly as given to the constructor.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;

import io.reactivex.Observable;

/**
 * Check user identification for Family Member
 */
public class CheckFamilyMemberInfo extends BaseCallbackTask<Object> {
    private String teamId;
    private String lastName;
    private String firstName;
    private String lastNameAlphabet;
    private String firstNameAlphabet;
    private String birthDay;

    public CheckFamilyMemberInfo(Context context, String teamId, String lastName, String firstName,
                                 String lastNameAlphabet, String firstNameAlphabet, String birthDay) {
        super(context);
        this.teamId = teamId;
        this.lastName = lastName;
        this.firstName = firstName;
        this.lastNameAlphabet = lastNameAlphabet;
        this.firstNameAlphabet = firstNameAlphabet;
        this.birthDay = birthDay;
    }

    @Override
    protected Observable<Object> processAction() {
        // The values go out in the same order the constructor takes them. They are all Strings
        // passed by position, so reordering them here or in the service signature would swap
        // fields without a compile error. The service is obtained from AppService with the task's
        // context each time this runs.
        return AppService.getInstance().createService(getContext()).getFamilyMemberInfo(teamId, lastName,
                firstName, lastNameAlphabet, firstNameAlphabet, birthDay);
    }
}
