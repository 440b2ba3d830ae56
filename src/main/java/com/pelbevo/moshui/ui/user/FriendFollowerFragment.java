/*
 * Followers list that marks followers the push service reports as new and follows or unfollows a
 * user when a row's state changes. After each response it reads the push service's new-follower
 * list, flags matching users and copies their push id; tapping a flagged user clears the flag and
 * removes that user from the list. It is registered with UserCacheUtils under FOLLOWER_FRAGMENT while
 * attached.
 */
package com.pelbevo.moshui.ui.user;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelbevo.moshui.model.ArrayResponse;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.row.RowUser;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.UriUtils;

import java.util.ArrayList;
import java.util.Collections;

public class FriendFollowerFragment extends FriendBaseFragment {

	/**
	 * The last list read from the push service; null when the service returned none.
	 */
	private ArrayList<User> mNewFollowers;

	@Override
	protected Uri.Builder UriBuilder() {
		return UriUtils.PullBuilder().appendEncodedPath("friend/followers");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setAutoRefresh(true);
		// Matched by the unregister call in onDetach.
		UserCacheUtils.register(UserCacheUtils.FOLLOWER_FRAGMENT, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When IntentUtils.isFromPushService says the screen came from a push, the list is
		// refreshed at once.
		if (IntentUtils.isFromPushService(this)) {
			refresh();
		}
	}

	@Override
	protected void onAdapterItemClick(ViewAdapter2<User, RowUser> adapter,
			User item, int position, long id) {
		super.onAdapterItemClick(adapter, item, position, id);
		if (item.isNew()) {
			item.setNew(false);
			if (null != mNewFollowers) {
				// binarySearch needs mNewFollowers sorted by the ordering User uses; a negative
				// index means the user is absent and nothing is removed.
				int index = Collections.binarySearch(mNewFollowers, item);
				if (index >= 0) {
					mNewFollowers.remove(index);
				}
			}
		}
	}

	@Override
	public void onStateChange(RowUser row, User user) {
		super.onStateChange(row, user);
		// bit 1 of the relation marks a user that is already followed
		if (User.STATE_FOLLOWING == (user.relation & User.STATE_FOLLOWING_MASK)) {
			// Both calls report success to MySuccessResponseListener, which toggles the row
			// recorded by super.onStateChange.
			ApiUtils.unfollowUser(user, new MySuccessResponseListener(), this);
		} else {
			ApiUtils.followUser(user, new MySuccessResponseListener(), this);
		}
		showDialogue();
	}

	@Override
	public void onResponse(ArrayResponse<User> response) {
		super.onResponse(response);
		mNewFollowers = ((TopActivity) mActivity).getPushService()
				.getFollowers();
		if (null != mNewFollowers) {
			for (User user : mViewAdapter.getArrayList()) {
				// The same sorted-list rule applies; on a match the push id comes from the
				// service's entry, not from the loaded row.
				int index = Collections.binarySearch(mNewFollowers, user);
				if (index >= 0) {
					user.mPushId = mNewFollowers.get(index).mPushId;
					user.setNew(true);
					LogUtils.LOGD(TAG, "new follower: " + user.screen_name);
				}
			}
			// Notifies once after the loop, not once per match.
			mViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		UserCacheUtils.unregister(UserCacheUtils.FOLLOWER_FRAGMENT);
	}
}
