/*
 * One notification entry. Its type is one of the six constants here, from is the sending user, and
 * foreign holds the related object. Foreign carries fields for notes, posts and users alike, so
 * which ones are set depends on the push.
 */
package com.pelbevo.moshui.model;

public class Push {
    public static final int TWEET_COMMENT = 1;
    public static final int NOTE_UPDATE = 2;
    public static final int FOLLOWER = 3;
    public static final int COLLECTOR = 4;
    public static final int AT = 5;
    public static final int NOTE_SHARE = 6;


    public long push_id;
    public int type;
    public long created_at;
    public User from;
    public Foreign foreign;

    @Override
    public String toString() {
        // Both from and foreign must be non-null. For example, type 3 with push id 42 gives
        // "3#42#" followed by the two screen names joined by '#'.
        return String.valueOf(type) + "#" + push_id + "#"+ from.screen_name + "#" + foreign.screen_name;
    }

    /**
     * An inner, non-static class, so every Foreign instance is tied to an enclosing Push.
     */
    public class Foreign {

        public int comments_count;
        public int regarding_post_id;
        public int is_star;
        public long post_at;
        public int is_private;
        public Data data;

        public String login_name;
        public String screen_name;
        public String description;
        public String title;

        public int status;

        public int posts_count;
        public int note_id;
        public int sections_count;
        public Chapter[] sections;

        public int user_id;
        public String self_intro;
        public int gender;
        public int followers_count;
        public int relation;

        public String avatar_url;
        public String verified_info;
        public int post_id;
        public long updated_at;
        public long created_at;
        public User user;
        public String source;
    }
}
