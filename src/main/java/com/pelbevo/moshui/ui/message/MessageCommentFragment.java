/*
 * Lists comments fetched from reply/all and opens the post a comment refers to when it is tapped.
 * onViewCreated records the pending comment pushes in mPushes and mCommentCount, shows their
 * number on the tab badge and refreshes the list. Marking them read is left to onPageSelected,
 * which uses that shared state and so must run after onViewCreated.
 */
package com.pelbevo.moshui.ui.message;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.readystatesoftware.viewbadger.BadgeView;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Comment;
import com.pelbevo.moshui.model.Comments;
import com.pelbevo.moshui.model.Push;
import com.pelbevo.moshui.model.Pushes;
import com.pelbevo.moshui.row.RowComment;
import com.pelbevo.moshui.ui.NetworkListFragment;
import com.pelbevo.moshui.ui.OnPageSelectedListener;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.widget.BadgeTab;

public class MessageCommentFragment extends NetworkListFragment<Comment, RowComment> implements OnPageSelectedListener {

    public static final String TAG = LogUtils.makeLogTag(MessageCommentFragment.class);
    /**
     * Badge on the comment tab, shown while comment pushes are pending.
     */
    private BadgeView mBadge;
    /**
     * Pending comment push count, read once in onViewCreated and later checked by onPageSelected.
     */
    private int mCommentCount;
    private Pushes mPushes;

    public MessageCommentFragment() {
        super(Comment[].class, new RowComment.Factory(), Comments.class);
    }

    @Override
    protected Uri.Builder UriBuilder() {
        return UriUtils.PullBuilder().appendEncodedPath("reply/all");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToastResId(R.string.num_comments_updated);
        // Requires the action bar tab at index 1 to carry a BadgeTab custom view, or the cast
        // throws.
        mBadge = ((BadgeTab)mActivity.getSupportActionBar().getTabAt(1).getCustomView()).getBadgeView();

        // push type 1: comment notifications
        mPushes = App.getPushService().getPushes();
        // For example, with three pending comment pushes the badge reads "3" and the list reloads.
        // With zero, the badge stays as it was and no refresh happens here.
        mCommentCount = mPushes.getTypeCount(Push.TWEET_COMMENT);
        if (mCommentCount > 0) {
            mBadge.setText(String.valueOf(mPushes.getTypeCount(Push.TWEET_COMMENT)));
            mBadge.show();
            refresh();
        }
    }

    @Override
    protected void onAdapterItemClick(ViewAdapter2<Comment, RowComment> viewAdapter,
                                      Comment comment, int position, long id) {
        super.onAdapterItemClick(viewAdapter, comment, position, id);
        // The tap opens the post the comment is about (regarding_post_id), not the comment itself.
        IntentUtils.gotoDrop(mActivity, comment.regarding_post_id);
    }

    @Override
    public void onPageSelected() {
        // Tests the snapshot from view creation, so pushes that arrive later do not trigger this
        // branch.
        if (mCommentCount > 0) {
            ApiUtils.markRead(mPushes.getIds(Push.TWEET_COMMENT));
            mBadge.hide();
            ((TopActivity)mActivity).getMenuFragment().decreaseMessageCount(mPushes.getTypeCount(Push.TWEET_COMMENT));
            mPushes.clearTypeCount(Push.TWEET_COMMENT);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The homepage menu is inflated before super runs, so the superclass sees those items in
        // the menu.
        inflater.inflate(R.menu.homepage, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
