/*
 * Holds one post as parsed data and exposes it through the statistics, user, sort and text
 * interfaces. It maps post_at, reply_count, notes_count, repost_count and post_id onto the shared
 * getters and reports TWEET as its type. Counts that posts lack (modify time, chapters, drops and
 * followers) read as 0, and setFollowerCount discards its argument.
 */
package com.pelbevo.moshui.model;

public class Tweet implements Statisticable, Userable, Sortable, Textable {
    public static final Tweet EMPTY_TWEET;
    public int repost_count;
    public int notes_count;
    public int reply_count;
    public int post_id;
    public User user;
    public Tweet regarding;
    public Data data;
    public long post_at;
    public String source;
    public String type;
    public boolean isVoicePlaying;

    static {
        EMPTY_TWEET = new Tweet();
    }

    /**
     * Starts user and data at the shared empty instances and the strings at empty, so getUser and
     * getText dereference non-null objects before any field is filled.
     */
    public Tweet() {
        super();
        this.user = User.EMPTY_USER;
        this.data = Data.EMPTY_DATA;
        this.source = "";
        this.type = "";
        this.isVoicePlaying = false;
    }

    @Override
    public long getCreateTime() {
        return this.post_at;
    }

    @Override
    public long getModifyTime() {
        return 0L;
    }

    @Override
    public int getChapterCount() {
        return 0;
    }

    @Override
    public int getCommentCount() {
        return this.reply_count;
    }

    @Override
    public int getDropCount() {
        return 0;
    }

    @Override
    public int getFollowerCount() {
        return 0;
    }

    @Override
    public int getId() {
        return this.post_id;
    }

    @Override
    public int getNoteCount() {
        return this.notes_count;
    }

    @Override
    public String getText() {
        return this.data.text;
    }

    @Override
    public Type getType() {
        return Statisticable.Type.TWEET;
    }

    @Override
    public User getUser() {
        return this.user;
    }

    @Override
    public void setFollowerCount(int count) {
    }

    @Override
    public int getRetweetCount() {
        return this.repost_count;
    }

}
