/*
 * Counts for a tweet or a note, together with its id and Type. setFollowerCount lets the follower
 * count change in place.
 */
package com.pelbevo.moshui.model;

public interface Statisticable {

    public enum Type {
        TWEET, NOTE
    }

    public int getNoteCount();

    public int getCommentCount();

    public int getFollowerCount();

    public int getChapterCount();

    public int getDropCount();

    public int getRetweetCount();

    public int getId();

    public void setFollowerCount(int count);

    public Type getType();


}
