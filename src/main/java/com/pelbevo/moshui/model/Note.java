/*
 * Data for one note, shared through the Statisticable, Sortable, Userable, Textable and
 * Serializable interfaces, whose getters read its fields. Equality compares note_id only, and
 * getText returns the title. A Note can also be built from a Push, which takes the id and title
 * from the push's foreign object and keeps the push id.
 */
package com.pelbevo.moshui.model;

import java.io.Serializable;

public class Note implements Statisticable, Userable, Sortable, Serializable, Textable{
	private static final long serialVersionUID = 6032061457102809161L;

    public static final Note EMPTY_NOTE = new Note();

    public int note_id;
    public int posts_count;
    public int new_count;
    public int followers_count;
    public int comments_count;
    public int sections_count;
    public User user = User.EMPTY_USER;
    /**
     * May be null, in which case getChapterCount reports 0.
     */
    public Chapter[] chapters;
    public int user_id;

    public long updated_at;
    public long created_at;
    public String description = "";
    public int is_private;
    public String title = "";

    /**
     * Only the Push constructor sets this; every other Note has 0.
     */
    public long mPushId;

    public Note() {};

    /**
     * push.foreign must be non-null. The user and count fields keep their defaults.
     */
    public Note(Push push) {
        super();
        this.note_id = push.foreign.note_id;
        this.title = push.foreign.title;
        mPushId = push.push_id;
    }

    @Override
    public int getNoteCount() {
        // A note has no nested notes or retweets here, so both of those counts are fixed at 0.
        return 0;
    }

    @Override
    public int getCommentCount() {
        return comments_count;
    }

    @Override
    public int getFollowerCount() {
        return followers_count;
    }

    @Override
    public int getChapterCount() {
        return chapters != null ? chapters.length : 0;
    }

    @Override
    public int getDropCount() {
        return posts_count;
    }

    @Override
    public int getRetweetCount() {
        return 0;
    }

    @Override
    public int getId() {
        return note_id;
    }

    @Override
    public Type getType() {
        return Type.NOTE;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void setFollowerCount(int count) {
        followers_count = count;
    }

    @Override
    public boolean equals(Object o) {
        // Two notes with the same note_id are equal whatever their other fields hold.
        return (o instanceof Note && this.note_id == ((Note) o).note_id);
    }

    @Override
    public long getCreateTime() {
        return created_at;
    }

    @Override
    public long getModifyTime() {
        return updated_at;
    }

    @Override
    public String getText() {
        return title;
    }
}
