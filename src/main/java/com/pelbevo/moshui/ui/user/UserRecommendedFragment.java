/*
 * Lists recommended users and adds two buttons that open search screens for test mates and school
 * mates. Each screen is hosted by CommonFragmentActivity, which receives the fragment class name
 * in the fragment_class_name extra. Tapping a row's follow control sends follow or unfollow for
 * that user and shows a dialog. A pull from the top also drops the cached list.
 */
package com.pelbevo.moshui.ui.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.row.RowUser;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.Jumper;
import com.pelbevo.moshui.util.UriUtils;

public class UserRecommendedFragment extends UserBaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewFinder vf = new ViewFinder(getActivity());

        // A new Intent is built for each button, so the two Jumpers never share one Intent object.
        Intent intent = new Intent(mActivity, CommonFragmentActivity.class);
        intent.putExtra("fragment_class_name", ExamSearchFragment.class.getName());
        vf.onClick(R.id.findTestMate, new Jumper(getActivity(), CommonFragmentActivity.class, 99,
                intent));

        intent = new Intent(mActivity, CommonFragmentActivity.class);
        intent.putExtra("fragment_class_name", SchoolSearchFragment.class.getName());
        vf.onClick(R.id.findSchoolMate, new Jumper(getActivity(), CommonFragmentActivity.class, 99,
                intent));

        // The list pages by offset rather than by time.
        setAddressType(BaseListFragment.AddressType.OFFSET);
    }

    @Override
    public void onStateChange(RowUser row, User user) {
        mRowInOperation = row;
        // An already-followed user is unfollowed; any other masked state is followed.
        if ((user.relation & User.STATE_FOLLOWING_MASK) == User.STATE_FOLLOWING) {
            ApiUtils.unfollowUser(user, new MySuccessResponseListener(), this);
        } else {
            ApiUtils.followUser(user, new MySuccessResponseListener(), this);
        }
        showDialogue();
    }

    @Override
    protected Uri.Builder UriBuilder() {
        return UriUtils.PullBuilder().appendEncodedPath("search/user/recommended").appendQueryParameter("notfollowing", "1");
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_user_recommended;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        super.onRefresh(refreshView);
        // Only a pull from the start clears the cache; pulling from the end keeps it.
        if (mPullToRefreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            invalidateCache();
        }
    }
}
