/*
 * Wraps one comment string as a typed object; the constructor sets it and setComment can replace
 * it later.
 */
package com.renvetro.ss.teamnote_chatt.ui.model.rxbus;

public class CommentModel {
    private String mComment;

    public CommentModel(String mComment) {
        this.mComment = mComment;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }
}
