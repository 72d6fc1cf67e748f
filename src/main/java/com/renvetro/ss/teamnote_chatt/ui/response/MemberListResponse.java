/*
 * Gson holder for the members key, typed as a concrete ArrayList of Members; it stays null when
 * the key is absent and is returned by reference.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.model.Members;

import java.util.ArrayList;

public class MemberListResponse {
    @SerializedName("members")
    private ArrayList<Members> mMembers;

    public ArrayList<Members> getMembers() {
        return mMembers;
    }

    public void setMembers(ArrayList<Members> members) {
        mMembers = members;
    }
}
