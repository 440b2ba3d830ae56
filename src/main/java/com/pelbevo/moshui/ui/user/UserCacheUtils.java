/*
 * Gives each of three friend-list screens (recommended, following, follower) a static slot so
 * other screens can make that list drop its cached data. A live fragment registers under its index
 * constant and keeps the slot until unregister clears it. invalidate then clears that fragment's
 * cache and refreshes it, or, when the slot is empty, removes the shared-preferences entry stored
 * under the fragment class's log tag.
 */
package com.pelbevo.moshui.ui.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelbevo.moshui.ui.NetworkListFragment;
import com.pelbevo.moshui.util.LogUtils;

/** Helper functions for Fragment re-use. */
public class UserCacheUtils {

    /**
     * These index into both arrays below, so their order must match mFragmentTagArray.
     */
    public static final int RECOMMENDED_FRAGMENT = 0;
    public static final int FOLLOWING_FRAGMENT = 1;
    public static final int FOLLOWER_FRAGMENT = 2;

    private static NetworkListFragment<?, ?>[] mFragmentArray = new NetworkListFragment[3];
    private static final String[] mFragmentTagArray = new String[] {
            LogUtils.makeLogTag(UserRecommendedFragment.class),
            LogUtils.makeLogTag(FriendFollowingFragment.class),
            LogUtils.makeLogTag(FriendFollowerFragment.class)
    };

    public static void register(int which, NetworkListFragment<?, ?> frag) {
        mFragmentArray[which] = frag;
    }

    public static void unregister(int which) {
        mFragmentArray[which] = null;
    }

    public static void invalidate(int which, Context caller) {
        NetworkListFragment<?, ?> frag = mFragmentArray[which];
        if (frag != null) {
            frag.invalidateCache();
            frag.refresh();
        } else {
            invalidateDiskCache(which, caller);
        }
    }

    public static void invalidateDiskCache(int which, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the entry is gone by the time this returns.
        sp.edit().remove(mFragmentTagArray[which]).commit();
    }
}
