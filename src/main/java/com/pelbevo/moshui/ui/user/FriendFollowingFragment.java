/*
 * Following list in which any row state change unfollows that user. The request goes out with a
 * DeleteSuccessListener given this fragment, the adapter and the user, and once the base handling
 * finishes the friend count is recomputed from the adapter. It is registered under UserCacheUtils
 * key 1, the key UserBaseFragment's success listener invalidates.
 */
package com.pelbevo.moshui.ui.user;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelbevo.moshui.io.DeleteSuccessListener;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.row.RowUser;
import com.pelbevo.moshui.ui.IAdapter;
import com.pelbevo.moshui.ui.IBase;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.UriUtils;

import org.json.JSONObject;

public class FriendFollowingFragment extends FriendBaseFragment {

	@Override
	protected Uri.Builder UriBuilder() {
		return UriUtils.PullBuilder().appendEncodedPath("friend/following");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UserCacheUtils.register(UserCacheUtils.FOLLOWING_FRAGMENT, this);
	}

	@Override
	public void onStateChange(RowUser row, User user) {
		super.onStateChange(row, user);

		ApiUtils.unfollowUser(user, new MyDeleteSuccessListener(
				FriendFollowingFragment.this, mViewAdapter, user), this);
		// The row's state is set right away, before the server answers.
		row.setState(User.STATE_NOT_FOLLOWING, User.STATE_FOLLOWING_MASK);
		showDialogue();
	}

	private class MyDeleteSuccessListener extends DeleteSuccessListener {

		public MyDeleteSuccessListener(IBase container, IAdapter<?> adapter,
				Object object) {
			super(container, adapter, object);
		}

		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			// Runs after the base listener has handled the response, so the count is taken from
			// the adapter in its new state.
			updateStatistics();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		UserCacheUtils.unregister(UserCacheUtils.FOLLOWING_FRAGMENT);
	}
}
