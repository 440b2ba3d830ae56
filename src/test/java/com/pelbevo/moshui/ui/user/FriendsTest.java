/*
 * Robolectric tests of the friends screens, driven through the UI against the test server whose
 * store the base class exposes as server.store. Each test opens the friends menu and works from
 * there: following and unfollowing across the recommended, following and follower tabs; searching
 * users by name; and finding schoolmates or testmates through a suggestion list. Actions that
 * reach the server are checked with waitFor, because the store or a toast may change only after
 * the click.
 */
package com.pelbevo.moshui.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.MenuFragment;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.my.MyHomepageFragment;
import com.pelbevo.moshui.ui.my.PeopleTestBase;

import notesserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends PeopleTestBase {

    @Test
    public void friendsPageFollowsUnfollowsAndMarksNewFollowers() {
        TopActivity top = top("alice", "bob");
        Store.Account alice = server.store.findByLogin("alice");
        Store.Account bookworm = server.store.findByLogin("bookworm");

        UserRecommendedFragment recommended = menu(top, MenuFragment.ID_FRIENDS, UserRecommendedFragment.class);
        // The recommended tab lists five users, and bookworm comes first, so row 0's follow button
        // follows bookworm.
        rows(recommended, 5);
        assertEquals("bookworm", ((User) recommended.getListAdapter().getItem(0)).login_name);
        row(recommended, 0).findViewById(R.id.follow).performClick();
        waitFor("followed", () -> server.store.follows(alice.id, bookworm.id));

        FriendFollowingFragment following = tab(top, 1, FriendFollowingFragment.class);
        rows(following, 1);
        // The strip's count follows the list: one followed user gives "1 friends".
        waitFor("count", () -> following.mTvStrip.getText().toString().equals("1 friends"));
        row(following, 0).findViewById(R.id.follow).performClick();
        // Pressing follow again on the following tab unfollows. The row leaves the list, and both
        // the store and the strip drop to zero.
        rows(following, 0);
        assertFalse(server.store.follows(alice.id, bookworm.id));
        assertEquals("0 friends", following.mTvStrip.getText().toString());

        FriendFollowerFragment followers = tab(top, 2, FriendFollowerFragment.class);
        rows(followers, 1);
        // Bob follows alice, so he is the one row on the follower tab.
        User newFollower = (User) followers.getListAdapter().getItem(0);
        assertEquals("bob", newFollower.login_name);
        waitFor("marked new", newFollower::isNew);
        // Before the tap, alice has exactly one unread push. Opening the follower's row marks it
        // read, and the tap starts a CommonFragmentActivity whose fragment_class_name extra names
        // MyHomepageFragment.
        assertEquals(1, server.store.unreadPushes(alice.id).size());
        clickRow(followers.getListView(), 0);
        waitFor("push read", () -> server.store.unreadPushes(alice.id).isEmpty());
        assertEquals(MyHomepageFragment.class.getName(),
                started(top, CommonFragmentActivity.class).getStringExtra("fragment_class_name"));
    }

    @Test
    public void userSearchFindsByNameListsFollowingAndSaysNotFound() {
        TopActivity top = top("alice", "bob");
        register("carol", "carol-pw");
        // Alice's token follows carol through friend/create. Bob stays unfollowed, which is what
        // separates the two searches below.
        call(App.getToken(), "POST", "friend/create", "id", "" + server.store.findByLogin("carol").id);
        menu(top, MenuFragment.ID_FRIENDS, UserRecommendedFragment.class);
        clickMenu(top, R.id.search);
        CommonFragmentActivity search = next(top, CommonFragmentActivity.class);
        UserSearchFragment f = fragment(search, UserSearchFragment.class);
        search(f, "bob");
        rows(f, 1);
        User bob = (User) f.getListAdapter().getItem(0);
        assertEquals("bob", bob.login_name);
        View bobsRow = row(f, 0);
        // An empty query lists only the users alice follows: here, carol alone and not bob.
        search(f, "");
        rows(f, 1);
        assertEquals("carol", ((User) f.getListAdapter().getItem(0)).login_name);
        // The list hands bob's row back for carol: bob no longer holds it.
        f.getListAdapter().getView(0, bobsRow, f.getListView());
        // An observer count of zero on bob shows that rebinding the row to carol unregistered it
        // from bob.
        assertEquals(0, bob.countObservers());
        search(f, "nobody");
        // An unknown name raises the not-found toast, formatted with the query, and leaves the
        // list empty.
        waitFor("not found", () -> search.getString(R.string.toast_user_not_found, "nobody")
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, f.getListAdapter().getCount());
    }

    @Test
    public void schoolmatesAndTestmates() {
        String bob = register("bob", "bob-pw");
        // Bob's school and carol's exam are set through their own tokens before alice logs in, so
        // each one matches exactly one category search.
        call(bob, "POST", "profile", "school", "北山大学");
        String carol = register("carol", "carol-pw");
        call(carol, "POST", "profile", "exam", "雅思");
        TopActivity top = top("alice");
        menu(top, MenuFragment.ID_FRIENDS, UserRecommendedFragment.class);

        // The key "北山" must bring up the single suggestion "北山大学", whose list of schoolmates is
        // bob alone.
        CategoryUserSearchFragment alumni = mates(top, R.id.findSchoolMate, SchoolSearchFragment.class, "北山", "北山大学");
        rows(alumni, 1);
        assertEquals("bob", ((User) alumni.getListAdapter().getItem(0)).login_name);
        CategoryUserSearchFragment testmates = mates(top, R.id.findTestMate, ExamSearchFragment.class, "雅", "雅思");
        rows(testmates, 1);
        assertEquals("carol", ((User) testmates.getListAdapter().getItem(0)).login_name);
    }

    @Test
    public void noSchoolmatesOrTestmatesIsSaid() {
        TopActivity top = top("alice");
        menu(top, MenuFragment.ID_FRIENDS, UserRecommendedFragment.class);
        // No user has 师范大学, so the toast names the full suggestion picked, not the key "师范".
        mates(top, R.id.findSchoolMate, SchoolSearchFragment.class, "师范", "师范大学");
        String toast = top.getString(R.string.toast_alumnus_not_found, "师范大学");
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        mates(top, R.id.findTestMate, ExamSearchFragment.class, "GMAT", "GMAT");
        String toast2 = top.getString(R.string.toast_testmate_not_found, "GMAT");
        waitFor(toast2, () -> toast2.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** From the recommended tab's button: searches a name, taps the one suggestion, gives the mates' list. */
    private CategoryUserSearchFragment mates(TopActivity top, int button, Class<? extends CategorySearchFragment> cls,
            String key, String name) {
        top.findViewById(button).performClick();
        CommonFragmentActivity names = next(top, CommonFragmentActivity.class);
        CategorySearchFragment f = fragment(names, cls);
        search(f, key);
        rows(f, 1);
        // The suggestion list's items are the names themselves, so the item is compared as a
        // string.
        assertEquals(name, f.getListAdapter().getItem(0));
        clickRow(f.getListView(), 0);
        // Tapping a suggestion starts a further CommonFragmentActivity that holds the list of
        // users with that school or exam.
        return fragment(next(names, CommonFragmentActivity.class), CategoryUserSearchFragment.class);
    }
}
