package com.renvetro.ss.teamnote_chatt.ui.model;

/**
 * One person of the attendance list: the name, whether they join (1 join, 2 not join) and their
 * comment.
 */
public class User {

    private String mName;
    private int mIsJoin;
    private String mComment;

    public User(String name, int isJoin, String comment) {
        this.mName = name;
        this.mIsJoin = isJoin;
        this.mComment = comment;
    }

    public String getmName() {
        return mName;
    }

    public int ismIsJoin() {
        return mIsJoin;
    }

    public String getmComment() {
        return mComment;
    }
}
