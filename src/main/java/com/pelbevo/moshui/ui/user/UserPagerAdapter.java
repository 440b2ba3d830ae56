/*
 * Builds the friends pager's three tabs under the friends title, each an Entry pairing a title
 * string with the fragment class to show.
 */
package com.pelbevo.moshui.ui.user;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.Entry;
import com.pelbevo.moshui.ui.MoshuiFragmentStatePagerAdapter;

public class UserPagerAdapter extends MoshuiFragmentStatePagerAdapter {

    public UserPagerAdapter(SherlockFragmentActivity activity) {
        super(activity);
        // Tab order matches the UserCacheUtils indexes 0, 1 and 2.
        add(new Entry(R.string.recommendation, UserRecommendedFragment.class));
        add(new Entry(R.string.following, FriendFollowingFragment.class));
        add(new Entry(R.string.follower, FriendFollowerFragment.class));
    }

    @Override
    public int getTitleResId() {
        return R.string.friends;
    }
}
