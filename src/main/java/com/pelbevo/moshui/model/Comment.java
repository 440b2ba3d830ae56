/*
 * Data for one comment or post. getTime prefers post_at over created_at, and getId prefers post_id
 * over comment_id; each falls back when the first is 0.
 */
package com.pelbevo.moshui.model;

public class Comment {

    public int note_id;
    public int regarding_post_id;
    public String source = "";
    public User user = User.EMPTY_USER;
    public Data data = Data.EMPTY_DATA;

    private long created_at;
    private long post_at;
    public int post_id;
    public int comment_id;

    public long getTime() {
        return 0 != post_at ? post_at : created_at;
    }

    public int getId() {
        return post_id != 0 ? post_id : comment_id;
    }
}
