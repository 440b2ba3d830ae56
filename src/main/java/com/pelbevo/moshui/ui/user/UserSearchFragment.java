/*
 * Searches users by name and, with an empty query, lists the users the current user follows. When
 * started for a result it acts as a picker: tapping a user returns that user's escaped text to the
 * caller and finishes. Otherwise tapping opens the user's page. A follow-state change on a row
 * sends follow or unfollow; on success the row's state is toggled and the following list is
 * invalidated through UserCacheUtils.
 */
package com.pelbevo.moshui.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.SuccessResponseListener;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.model.Users;
import com.pelbevo.moshui.row.RowUser;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.IBase;
import com.pelbevo.moshui.ui.NetworkListSearchFragment;
import com.pelbevo.moshui.ui.StyledText;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.UriUtils;

import org.json.JSONObject;

public class UserSearchFragment extends
        NetworkListSearchFragment<User, RowUser> implements RowUser.OnStateChange {

    /**
     * Set in onStateChange and read by the success listener, so it knows which row to toggle.
     */
    private RowUser mRowInOperation;
    /**
     * Switches item clicks from opening a profile to returning a selection.
     */
    private boolean isSelectingUser = false;

    public UserSearchFragment() {
        super(User[].class, new RowUser.Factory(), Users.class);
    }

    @Override
    protected Uri.Builder UriBuilder() {
        Uri.Builder builder;
        // An empty key lists followed users paged by time, and any other key searches public users
        // paged by offset. The mode is set only when it differs from the current one.
        if (TextUtils.isEmpty(mSearchKey)) {
            if (getAddressType() != BaseListFragment.AddressType.TIME) {
                setAddressType(BaseListFragment.AddressType.TIME);
            }
            builder = UriUtils.PullBuilder().appendEncodedPath("friend/following");
        } else {
            if (getAddressType() != BaseListFragment.AddressType.OFFSET) {
                setAddressType(BaseListFragment.AddressType.OFFSET);
            }
            // For the key "li" the query becomes name=li; Uri.Builder encodes the value.
            builder = UriUtils.PullBuilder().appendEncodedPath("search/user/public")
                    .appendQueryParameter("name", mSearchKey);
        }
        return builder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getCallingActivity is null unless the activity was started for a result.
        if (mActivity.getCallingActivity() == null) {
            setAdapterExtra(new Object());
            setAutoRefresh(false);
        } else {
            // 被startActivityForResult启动.因此让结果返回调用者.同时返回转义文本
            isSelectingUser = true;
            invalidateCache();
        }
        setTitle(R.string.title_search_user);
        mSearchBar.setHint(R.string.hint_search_user);
        setImmediateSearch(true);
    }

    @Override
    public void onStateChange(RowUser row, User user) {
        mRowInOperation = row;
        // Only the exact not-following state leads to a follow; every other masked value leads to
        // an unfollow.
        if ((user.relation & User.STATE_FOLLOWING_MASK) == User.STATE_NOT_FOLLOWING) {
            ApiUtils.followUser(user, new MySuccessResponseListener(this), this);
        } else {
            ApiUtils.unfollowUser(user, new MySuccessResponseListener(this), this);
        }
        showDialogue();
    }

    @Override
    protected void onAdapterItemClick(ViewAdapter2<User, RowUser> adapter, User item, int position,
            long id) {
        super.onAdapterItemClick(adapter, item, position, id);
        if (isSelectingUser) {
            String text = StyledText.buildUser(item);
            // The result reuses this activity's own launch Intent, carrying the escaped text under
            // user_escape_text.
            Intent intent = mActivity.getIntent();
            intent.putExtra("user_escape_text", text);
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        } else {
            IntentUtils.gotoUser(item, mActivity);
        }
    }

    @Override
    protected String emptyResultToast() {
        return getString(R.string.toast_user_not_found, mSearchKey);
    }

    private class MySuccessResponseListener extends SuccessResponseListener {
        public MySuccessResponseListener(IBase iBase) {
            super(iBase);
        }

        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);
            // The row is flipped locally rather than by reloading the search list.
            mRowInOperation.toggleState(User.STATE_FOLLOWING_MASK);
            UserCacheUtils.invalidate(UserCacheUtils.FOLLOWING_FRAGMENT, mActivity);
        }
    }
}
