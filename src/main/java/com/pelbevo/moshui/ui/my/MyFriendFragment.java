/*
 * Lists the users that the profile passed in the intent follows, or its followers, chosen by an
 * intent flag. It toggles the follow relation when a row's state changes.
 */
package com.pelbevo.moshui.ui.my;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelbevo.moshui.model.Profile;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.row.RowUser;
import com.pelbevo.moshui.ui.user.UserBaseFragment;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.UriUtils;

public class MyFriendFragment extends UserBaseFragment {

    /**
     * which user's friend?
     */
    private Profile mProfile;

    /**
     * show following or follower?
     */
    private boolean mShowFollowing;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The profile travels as a Serializable extra keyed by the Profile class name, and a
        // missing one fails at setTitle below.
        mProfile = (Profile)(mActivity.getIntent().getSerializableExtra(Profile.class.getName()));

        // When the flag is absent, the list defaults to following.
        mShowFollowing = mActivity.getIntent().getBooleanExtra("show_following_or_follower", true);

        setTitle(mProfile.screen_name);
        setCacheEnable(false);
    }

    @Override
    public void onStateChange(RowUser row, User user) {
        super.onStateChange(row, user);
        // relation bit 1: already following this user
        if ((user.relation & User.STATE_FOLLOWING_MASK) == User.STATE_FOLLOWING) {
            // The request runs asynchronously; the progress dialog is shown after it is fired.
            ApiUtils.unfollowUser(user, new MySuccessResponseListener(), this);
        } else {
            ApiUtils.followUser(user, new MySuccessResponseListener(), this);
        }
        showDialogue();
    }

    @Override
    protected Uri.Builder UriBuilder() {
        Uri.Builder builder = UriUtils.PullBuilder();
        if (mShowFollowing) {
            builder.appendEncodedPath("friend/following");
        } else {
            builder.appendEncodedPath("friend/followers");
        }
        // For example, following with user_id 42 appends "friend/following/42"; followers appends
        // "friend/followers/42".
        return builder.appendEncodedPath("" + mProfile.user_id);
    }
}
