/*
 * Base for user lists. It parses user arrays, turns on automatic refresh and a count toast, opens
 * a user's page when a row is tapped, and adds a user menu whose search item opens
 * UserSearchFragment. A row's state change is recorded in mRowInOperation, and
 * MySuccessResponseListener later toggles that same row once a follow request succeeds.
 */
package com.pelbevo.moshui.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.SuccessResponseListener;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.model.Users;
import com.pelbevo.moshui.row.RowUser;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.NetworkListFragment;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.IntentUtils;

import org.json.JSONObject;

public abstract class UserBaseFragment extends NetworkListFragment<User, RowUser> implements RowUser.OnStateChange {
    /**
     * The one row whose request is pending; a second state change before the first reply replaces
     * it, so that reply toggles the newer row.
     */
    protected RowUser mRowInOperation;

    public UserBaseFragment() {
        super(User[].class, new RowUser.Factory(), Users.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setAdapterExtra(new Object());
        setAutoRefresh(true);
        setToastResId(R.string.num_user_updated);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStateChange(RowUser row, User user) {
        // Subclasses call this first, so the row is recorded before their request is sent.
        mRowInOperation = row;
    }

    @Override
    protected void onAdapterItemClick(ViewAdapter2<User, RowUser> adapter, User item, int position, long id) {
        super.onAdapterItemClick(adapter, item, position, id);
        IntentUtils.gotoUser(item, mActivity);
    }

    public class MySuccessResponseListener extends SuccessResponseListener {

        public MySuccessResponseListener() {
            // Gives the base listener the outer fragment's self reference.
            super(UserBaseFragment.this.self);
        }

        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);
            // Needs onStateChange to have stored a row first; the success listener itself has no
            // reference to the row.
            mRowInOperation.toggleState(User.STATE_FOLLOWING_MASK);
            // FOLLOWING_FRAGMENT is the key FriendFollowingFragment registers under, so a follow
            // change marks that cache entry as invalid.
            UserCacheUtils.invalidate(UserCacheUtils.FOLLOWING_FRAGMENT, mActivity);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.search:
                intent = new Intent(mActivity, CommonFragmentActivity.class);
                intent.putExtra("fragment_class_name", UserSearchFragment.class.getName());
                startActivity(intent);
                break;
            default:
                // Items this switch does not handle go to the base, and their result is returned
                // unchanged.
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }
}
