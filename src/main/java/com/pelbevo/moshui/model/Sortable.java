/*
 * Exposes the comment and follower counts and the create and modify times.
 */
package com.pelbevo.moshui.model;

public interface Sortable {
    public int getCommentCount();
    public int getFollowerCount();
    public long getCreateTime();
    public long getModifyTime();
}
