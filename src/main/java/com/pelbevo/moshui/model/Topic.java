/*
 * Data for one topic. The String constructor sets only the title, so counts stay 0 and user stays
 * null.
 */
package com.pelbevo.moshui.model;

public class Topic {
    public int topic_id;
    public String title = "";
    public int followers_count;
    public int showup_count;
    public long create_at;

    public User user;

    public Topic() {

    }

    public Topic(String title) {
        this.title = title;
    }
}
