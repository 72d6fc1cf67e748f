/*
 * Pairs a role with a role-relationship value, both plain Strings set together by the constructor
 * in that order. Either can later be replaced alone through its own setter.
 */
package com.renvetro.ss.teamnote_chatt.ui.model.rxbus;

public class RoleProfile {
    private String mRole;
    private String mRoleRelationship;

    public RoleProfile(String mRole, String mRoleRelationship) {
        this.mRole = mRole;
        this.mRoleRelationship = mRoleRelationship;
    }

    public String getRole() {
        return mRole;
    }

    public void setRole(String mRole) {
        this.mRole = mRole;
    }

    public String getRoleRelationship() {
        return mRoleRelationship;
    }

    public void setRoleRelationship(String mRoleRelationship) {
        this.mRoleRelationship = mRoleRelationship;
    }
}
