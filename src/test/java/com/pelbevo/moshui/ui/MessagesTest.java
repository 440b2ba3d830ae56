/*
 * Drives alice's Messages page against the test server. Bob's comment on her drop and his mention
 * of her give two unread pushes, counted on menu row 4. Opening the Mentions tab marks the mention
 * push read at the server, which lowers both the row count and the Comments tab badge to one;
 * opening Comments clears both. A pull then brings a later comment to the top. Tapping its avatar
 * opens the author's page, and tapping a row opens the commented drop.
 */
package com.pelbevo.moshui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Comment;
import com.pelbevo.moshui.model.Push;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.ui.homepage.DropDetailActivity;
import com.pelbevo.moshui.ui.homepage.DropsTest;
import com.pelbevo.moshui.ui.message.MessageAtMeFragment;
import com.pelbevo.moshui.ui.message.MessageCommentFragment;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.widget.BadgeTab;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;

public class MessagesTest extends MainScreenTestBase {

    @Test
    public void mentionsAndCommentsShowAndTheirPushesAreRead() {
        accounts();
        String post = drop(alice, "hello");
        call(bob, "POST", "reply/create", "regarding_id", post, "content", "nice");
        String mention = drop(bob, "[AT alice]alice[/AT] look");
        TopActivity top = signInAlice();
        // Row 4 of the sliding menu is Messages. It reads 2 before either tab has been opened, and
        // it falls by one as each tab's push is read.
        waitFor("two new messages", () -> menuCount(top, 4).equals("2"));

        openPage(top, 4);
        ListFragment mentions = (MessageAtMeFragment) top.getPagerAdapter().getSelected();
        waitFor("bob's mention", () -> mentions.getListAdapter().getCount() == 1
                && ((Tweet) mentions.getListAdapter().getItem(0)).post_id == Integer.parseInt(mention));
        // Reading is checked at the server first, because the local counts are only asserted once
        // the read mark has landed there.
        waitFor("the mention read", () -> unread(Push.AT) == 0);
        assertEquals(1, mentions.getListAdapter().getCount());
        assertEquals("1", menuCount(top, 4));
        ActionBar bar = top.getSupportActionBar();
        // Tab 1 is Comments. While Mentions is selected, its badge shows the one comment still
        // unread.
        BadgeView badge = ((BadgeTab) bar.getTabAt(1).getCustomView()).getBadgeView();
        assertTrue(badge.isShown());
        assertEquals("1", badge.getText().toString());

        bar.selectTab(bar.getTabAt(1));
        idle();
        ListFragment comments = (MessageCommentFragment) top.getPagerAdapter().getSelected();
        waitFor("bob's comment", () -> comments.getListAdapter().getCount() == 1
                && ((Comment) comments.getListAdapter().getItem(0)).data.text.equals("nice"));
        waitFor("the comment read", () -> unread(Push.TWEET_COMMENT) == 0);
        assertEquals(1, comments.getListAdapter().getCount());
        // Once the comment push is read, the badge hides and the menu row shows no count at all,
        // which menuCount gives as the empty string.
        assertFalse(badge.isShown());
        assertEquals("", menuCount(top, 4));

        // The editor's later comment comes in at the top, into the row bob's had; its avatar opens the editor.
        call(editor, "POST", "reply/create", "regarding_id", post, "content", "welcome");
        DropsTest.pull((PullToRefreshListView) comments.getView().findViewById(R.id.pullToRefreshListView), false);
        waitFor("the editor's comment", () -> comments.getListAdapter().getCount() == 2);
        idle();
        ListView list = comments.getListView();
        // Takes the first row after the headers. The index is offset by the first visible
        // position, so it stays correct after the pull has scrolled the list.
        list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.avatar).performClick();
        assertEquals("editor", IntentUtils.getExtra(started(top, CommonFragmentActivity.class), User.class).login_name);

        // Row 0 is the newest comment. Both comments are on alice's drop, so the drop page opens
        // with that drop's id.
        clickRow(comments.getListView(), 0);
        Intent intent = shadowOf(top).getNextStartedActivity();
        assertEquals(DropDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Integer.parseInt(post), intent.getIntExtra("tweet_id", 0));
    }
}
