/*
 * Models a user account as public fields filled from parsed data or from a push, and doubles as
 * the observed object for the unread state. setNew is the only place that fires observers, and
 * clearing the flag also reports the stored push id through ApiUtils.markRead. isMe compares
 * against App.getMe by user_id.
 */
package com.pelbevo.moshui.model;

import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.util.ApiUtils;

import java.io.Serializable;
import java.util.Observable;

/**
 * Identity is user_id alone. equals, hashCode and compareTo use it. Observers are told when the
 * "new" flag flips.
 */
public class User extends Observable implements Userable, Serializable, Comparable<User> {
    private static final long serialVersionUID = -5408320807443259533L;
    public static final User EMPTY_USER = new User();
    public static final int STATE_UNKNOWN = -1;
    /**
     * Relation is a two-bit set: bit 1 is following and bit 2 is followed, so mutual friends is 3
     * (1 | 2).
     */
    public static final int STATE_NOT_FOLLOWING = 0;
    public static final int STATE_FOLLOWING = 1;
    public static final int STATE_FOLLOWING_MASK = 1;
    public static final int STATE_FOLLOWED = 2;
    public static final int STATE_MUTUAL_FRIENDS = 3;

    public int user_id;
    public int gender;
    public int is_verfied;
    public int is_star;
    public int status;
    public String screen_name;
    public String login_name;
    public String verified_info;
    public String self_intro;
    public String avatar_url;
    public long created_at;
    public int relation;
    protected boolean isNew;
    public Push.Foreign mForeign;
    public long mPushId;

    public User() {
        this.screen_name = "";
        this.login_name = "";
        this.verified_info = "";
        this.self_intro = "";
        this.avatar_url = "";
    }

    /**
     * Builds a user from a push's foreign record, taking its user_id and login_name and keeping
     * push_id for markRead; the other text fields stay empty.
     */
    public User(final Push push) {
        super();

        this.screen_name = "";
        this.login_name = "";
        this.verified_info = "";
        this.self_intro = "";
        this.avatar_url = "";
        this.user_id = push.foreign.user_id;
        this.login_name = push.foreign.login_name;
        this.mPushId = push.push_id;
    }

    public void setNew(final boolean isNew) {
        // Returning on an unchanged value keeps observers and markRead from firing twice for the
        // same state.
        if (this.isNew == isNew)
            return;

        this.isNew = isNew;
        this.setChanged();
        this.notifyObservers();

        if (!isNew)
            ApiUtils.markRead(this.mPushId);
    }

    public boolean isNew() {
        return this.isNew;
    }

    @Override
    public User getUser() {
        return this;
    }

    /**
     * XOR flips only the masked bits: relation 3 toggled with STATE_FOLLOWING_MASK (1) gives 2,
     * which is followed but not following.
     */
    public void toggleState(final int stateMask) {
        this.relation ^= stateMask;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof User) {
            final User user = (User) o;
            return this.user_id == user.user_id;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.user_id;
    }

    public boolean isMe() {
        return this.equals(App.getMe());
    }

    @Override
    public int compareTo(final User another) {
        return this.user_id - another.user_id;
    }
}
