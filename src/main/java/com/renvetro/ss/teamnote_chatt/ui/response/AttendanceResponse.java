/*
 * Plain value holder for a user type, a join flag, join and non-join counts, and a list of User
 * objects. It has no SerializedName annotations, so any Gson mapping of it would use the field
 * names as written, such as mUserType. It can be filled through the five-argument constructor or
 * field by field through the setters.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.renvetro.ss.teamnote_chatt.ui.model.User;

import java.util.List;

public class AttendanceResponse {

    private String mUserType;

    private boolean mIsJoin;
    private int mJoinCount;
    private int mNotJoinCount;

    /**
     * Null until set by the constructor or setter; callers iterating it must handle that case.
     */
    private List<User> mListUser;

    /**
     * Leaves the string and list null, the flag false and both counts 0.
     */
    public AttendanceResponse() {}

    /**
     * Stores all five values as given; the list reference is kept, not copied, so later changes to
     * the caller's list show through getmListUser.
     */
    public AttendanceResponse(String userType,boolean isJoin, int joinCount, int notJoinCount, List<User> listUser){
        this.mUserType = userType;
        this.mIsJoin = isJoin;
        this.mJoinCount = joinCount;
        this.mNotJoinCount = notJoinCount;
        this.mListUser = listUser;
    }


    public String getmUserType() {
        return mUserType;
    }

    public void setmUserType(String userType) {
        this.mUserType = userType;
    }

    public boolean ismIsJoin() {
        return mIsJoin;
    }

    public void setmIsJoin(boolean isJoin) {
        this.mIsJoin = isJoin;
    }

    public int getmJoinCount() {
        return mJoinCount;
    }

    public void setmJoinCount(int joinCount) {
        this.mJoinCount = joinCount;
    }

    public int getmNotJoinCount() {
        return mNotJoinCount;
    }

    public void setmNotJoinCount(int notJoinCount) {
        this.mNotJoinCount = notJoinCount;
    }

    public List<User> getmListUser() {
        return mListUser;
    }

    public void setmListUser(List<User> listUser) {
        this.mListUser = listUser;
    }
}
