/*
 * Tests alice's main screen. The sliding menu opens each page, and each page's action-bar title
 * and tabs must match PAGES. Tabs and pager swipes must stay in step. New messages and new
 * notebook posts show as counts on menu rows and on tab badges. Back asks before quitting, and the
 * menu footer shows today's topic. The helpers read the action bar's title and tab texts, and walk
 * the window's view tree to collect the action items that are shown.
 */
package com.pelbevo.moshui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.toolbox.NetworkImageView;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.ui.homepage.DiscoveryFragment;
import com.pelbevo.moshui.ui.homepage.TimeLineFragment;
import com.pelbevo.moshui.ui.newdrop.NewDropActivity;
import com.pelbevo.moshui.ui.topic.TopicFragment;
import com.pelbevo.moshui.widget.BadgeTab;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TopActivityTest extends MainScreenTestBase {

    /** The pages of the menu rows 0-6: the title, then the tabs. */
    private static final String[][] PAGES = {{"Home", "Timeline", "Discover"}, {"alice"},
            {"Notebooks", "Hot", "Following", "Mine"}, {"Friends", "Recommended", "Following", "Followers"},
            {"Messages", "Mentions", "Comments"}, {"Topics", "Hot", "Mine"}, {"Settings"}};

    @Test
    public void eachMenuRowOpensItsPageWithItsTitleAndTabs() {
        // Signing in lands on menu row 0, the Home page.
        TopActivity top = signInToTop("alice", "secret1");
        assertPage(top, PAGES[0]);
        ListView rows = (ListView) top.findViewById(R.id.listView);
        // The loop walks the rows backwards, so row 0, the starting page, is opened last. That way
        // every click moves to a page other than the one showing.
        for (int i = PAGES.length - 1; i >= 0; i--) {
            // The home button opens the sliding menu. It must be showing before the row click and
            // must close after it.
            shadowOf(top).clickMenuItem(android.R.id.home);
            assertTrue(top.getSlidingMenu().isMenuShowing());
            rows.performItemClick(rows.getChildAt(i), i, i);
            idle();
            assertFalse(top.getSlidingMenu().isMenuShowing());
            assertPage(top, PAGES[i]);
        }
    }

    @Test
    public void aTabOrASwipeSelectsTheOtherPageWhichLoadsAndBringsItsMenu() {
        accounts();
        drop(bob, "news from bob");
        TopActivity top = signInAlice();
        ActionBar bar = top.getSupportActionBar();
        ViewPager pager = (ViewPager) top.findViewById(R.id.vp_pages);
        // These are the Home page's action items. Opening the notebook page replaces them, as the
        // last assertion shows.
        assertEquals(Arrays.asList("New drop", "Notebooks"), actionItems(top));

        bar.selectTab(bar.getTabAt(1));
        idle();
        assertEquals(1, pager.getCurrentItem());
        // Tab 1 is Discover, which lists everyone's drops. Bob's drop shows there although alice
        // follows only the editor's notebook.
        ListFragment discovery = (DiscoveryFragment) top.getPagerAdapter().getSelected();
        waitFor("bob's drop", () -> discovery.getListAdapter().getCount() == 1
                && ((Tweet) discovery.getListAdapter().getItem(0)).data.text.equals("news from bob"));

        // Swiping the pager back must move the action bar's selected tab with it.
        pager.setCurrentItem(0);
        idle();
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertTrue(top.getPagerAdapter().getSelected() instanceof TimeLineFragment);

        clickMenu(top, R.id.new_drop);
        assertEquals(NewDropActivity.class.getName(), shadowOf(top).getNextStartedActivity()
                .getComponent().getClassName());
        // The notebook action item opens the same page as menu row 2.
        clickMenu(top, R.id.notebook);
        assertPage(top, PAGES[2]);
        assertEquals(Arrays.asList("New notebook", "Sort"), actionItems(top));
    }

    @Test
    public void menuRowsAndTabsCountNewMessagesAndNewNotebookPosts() {
        accounts();
        String post = drop(alice, "hello");
        call(bob, "POST", "reply/create", "regarding_id", post, "content", "nice");
        call(bob, "POST", "friend/create", "id", userId(alice));
        fileIntoEditorNote();
        // Filing twice into the notebook alice follows gives the count of 2 below. Of bob's
        // comment and his follow, only one item counts on the Messages row, which waits for 1.
        fileIntoEditorNote();
        TopActivity top = signInAlice();
        waitFor("one new message", () -> menuCount(top, 4).equals("1"));
        // At this point the Notebooks row shows no count. It reads 2 only after the Following tab
        // has loaded.
        assertEquals("", menuCount(top, 2));

        openPage(top, 2);
        ActionBar bar = top.getSupportActionBar();
        // Tab 1 of the Notebooks page is Following.
        bar.selectTab(bar.getTabAt(1));
        BadgeView badge = ((BadgeTab) bar.getTabAt(1).getCustomView()).getBadgeView();
        waitFor("two new posts on the tab", () -> badge.isShown() && badge.getText().toString().equals("2"));
        assertEquals("2", menuCount(top, 2));

        fileIntoEditorNote();
        fiveMinutesPass();
        // A poll brings the third post's count to the badge, while the list itself still holds a
        // single entry.
        waitFor("a third new post on the tab", () -> badge.getText().toString().equals("3"));
        assertEquals("3", menuCount(top, 2));
        assertEquals(1, ((ListFragment) top.getPagerAdapter().getSelected()).getListAdapter().getCount());

        call(bob, "POST", "reply/create", "regarding_id", post, "content", "again");
        fiveMinutesPass();
        // A second comment raises Messages to 2, and the Notebooks count stays at 3.
        waitFor("two new messages", () -> menuCount(top, 4).equals("2"));
        assertEquals("3", menuCount(top, 2));
    }

    @Test
    public void backAsksBeforeClosing() {
        TopActivity top = signInToTop("alice", "secret1");
        // A full press is dispatched, key down then key up. The dialog's title shows it came from
        // back.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit Moshui?", shadowOf(dialog).getTitle());
        // The negative button keeps the activity open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(top.isFinishing());
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(top.isFinishing());
    }

    @Test
    public void menuFooterShowsTodaysTopicAndOpensIt() {
        accounts();
        drop(bob, "[T]Exams[/T] are near");
        TopActivity top = signInAlice();
        ListView rows = (ListView) top.findViewById(R.id.listView);
        // Row 1 of the menu is the user's own row, titled with her login name.
        assertEquals("alice", ((TextView) rows.getChildAt(1).findViewById(R.id.text)).getText().toString());
        // Child 7, one past the seven page rows, is the footer that holds today's topic.
        View footer = rows.getChildAt(7);
        TextView title = (TextView) footer.findViewById(R.id.text);
        waitFor("today's topic", () -> title.getText().toString().equals("Exams"));
        NetworkImageView picture = (NetworkImageView) footer.findViewById(R.id.img);
        // The picture loads on its own, so it gets a separate wait.
        waitFor("its picture", () -> picture.getDrawable() != null);

        footer.performClick();
        Intent intent = shadowOf(top).getNextStartedActivity();
        assertEquals(TopicFragment.class.getName(), intent.getStringExtra("fragment_class_name"));
        CommonFragmentActivity topic = launch(intent);
        assertEquals("Exams", topic.getSupportActionBar().getTitle());
    }

    private static void assertPage(TopActivity top, String... titleAndTabs) {
        ActionBar bar = top.getSupportActionBar();
        List<String> shown = new ArrayList<String>();
        // The title comes first and then each tab's custom view text, so the list has the same
        // order as the entries of PAGES.
        shown.add(bar.getTitle().toString());
        for (int i = 0; i < bar.getTabCount(); i++) {
            shown.add(((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.text)).getText().toString());
        }
        assertEquals(Arrays.asList(titleAndTabs), shown);
    }

    /** The items the action bar shows of the options menu. */
    private static List<String> actionItems(TopActivity top) {
        List<String> items = new ArrayList<String>();
        // Starting at the decor view takes in the action bar as well as the content.
        collect(top.getWindow().getDecorView(), items);
        return items;
    }

    private static void collect(View view, List<String> items) {
        // Views are matched by simple class name, so any class of that name counts. Views that are
        // not shown are skipped.
        if (view.getClass().getSimpleName().equals("ActionMenuItemView") && view.isShown()) {
            items.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && !(view instanceof ViewPager)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), items);
            }
        }
    }
}
