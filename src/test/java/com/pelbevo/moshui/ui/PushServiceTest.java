/*
 * Checks the client's push service against the test server. Signing in starts its polling, and
 * fiveMinutesPass interrupts the poll thread's sleep to force the next poll. The first test seeds
 * six pushes of different types and checks the order the service keeps them in, and that only the
 * newest is notified. The second adds one push at a time and follows each notification's intent to
 * the screen it opens. The third checks that a poll with no newer push raises no notification.
 */
package com.pelbevo.moshui.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.TextView;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.model.Push;
import com.pelbevo.moshui.model.Pushes;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.ui.homepage.DropDetailActivity;
import com.pelbevo.moshui.ui.my.MyHomepageFragment;
import com.pelbevo.moshui.ui.notebook.CollectorsFragment;
import com.pelbevo.moshui.ui.notebook.NotebookActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushServiceTest extends MainScreenTestBase {

    @Test
    public void pushesOfEveryTypeArePolledAndTheNewestIsNotified() {
        accounts();
        String post = drop(alice, "hello");
        call(bob, "POST", "reply/create", "regarding_id", post, "content", "nice");
        drop(bob, "[AT alice]alice[/AT] look");
        call(bob, "POST", "friend/create", "id", userId(alice));
        call(bob, "POST", "note/follow/create", "id", item(call(alice, "POST", "note/create", "title", "Mine"), "note_id"));
        fileIntoEditorNote();
        call(alice, "POST", "friend/create", "id", userId(bob));
        call(bob, "POST", "note/share", "id", item(call(bob, "POST", "note/create", "title", "Shared"), "note_id"));

        signInAlice();
        Intent intent = notified();
        int[] types = new int[6];
        for (int i = 0; i < 6; i++) {
            types[i] = App.getPushService().getPushes().items[i].type;
        }
        // Only the first six items are read. The expected order is the one getPushes returns,
        // which is not the order in which the actions above were taken.
        assertArrayEquals(new int[] {1, 5, 3, 4, 2, 6}, types);
        // The text belongs to the share, bob's last action, because notified waits for the
        // notification of alice's newest push at the server.
        assertEquals("bob shared the notebook Shared with you", notificationText());
        // A share notification opens the sharer's homepage fragment inside CommonFragmentActivity;
        // the wait below sees bob's name on it.
        assertEquals(MyHomepageFragment.class.getName(), intent.getStringExtra("fragment_class_name"));
        CommonFragmentActivity page = launch(intent);
        TextView name = (TextView) page.findViewById(R.id.tvName);
        waitFor("bob's homepage", () -> "bob".equals(name.getText().toString()));
    }

    @Test
    public void eachNewPushOpensTheScreenOfItsType() {
        accounts();
        signInAlice();
        String post = drop(alice, "hello");
        call(bob, "POST", "reply/create", "regarding_id", post, "content", "nice");
        // Without this interrupt the poller stays asleep, and the new comment push is not fetched
        // while notified waits.
        fiveMinutesPass();
        Intent intent = notified();
        assertEquals(DropDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Integer.parseInt(post), intent.getIntExtra("tweet_id", 0));
        launch(intent);
        // Launching the drop page is what marks the comment push read at the server.
        waitFor("the comment push read", () -> unread(Push.TWEET_COMMENT) == 0);

        String mention = drop(bob, "[AT alice]alice[/AT] look");
        fiveMinutesPass();
        intent = notified();
        assertEquals(DropDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Integer.parseInt(mention), intent.getIntExtra("tweet_id", 0));

        call(bob, "POST", "friend/create", "id", userId(alice));
        fiveMinutesPass();
        intent = notified();
        assertEquals(TopActivity.class.getName(), intent.getComponent().getClassName());
        // Page 3 is Friends and tab 2 is its Followers tab, which the title and selected index
        // checked below confirm.
        assertEquals(3, intent.getIntExtra("page_id", 0));
        assertEquals(2, intent.getIntExtra("tab_id", 0));
        // The service also keeps the followers it polled, and bob is the first of them.
        assertEquals("bob", App.getPushService().getFollowers().get(0).login_name);
        TopActivity friends = launch(intent);
        assertEquals("Friends", friends.getSupportActionBar().getTitle());
        assertEquals(2, friends.getSupportActionBar().getSelectedNavigationIndex());
        ListFragment followers = (ListFragment) friends.getPagerAdapter().getSelected();
        // The adapter can still be null while the Followers page loads, so it is checked first.
        // isNew marks bob as a follower who has not been seen yet.
        waitFor("bob, a new follower", () -> followers.getListAdapter() != null
                && followers.getListAdapter().getCount() == 1
                && ((User) followers.getListAdapter().getItem(0)).isNew());

        String mine = item(call(alice, "POST", "note/create", "title", "Mine"), "note_id");
        call(bob, "POST", "note/follow/create", "id", mine);
        fiveMinutesPass();
        intent = notified();
        assertEquals(CollectorsFragment.class.getName(), intent.getStringExtra("fragment_class_name"));
        // The notebook travels as a serialized extra keyed by its class name.
        assertEquals("Mine", ((Note) intent.getSerializableExtra(Note.class.getName())).title);
        launch(intent);
        waitFor("the collector push read", () -> unread(Push.COLLECTOR) == 0);

        fileIntoEditorNote();
        fiveMinutesPass();
        intent = notified();
        assertEquals(NotebookActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Integer.parseInt(editorNote), intent.getIntExtra("notebook_id", 0));
        // No launch comes before this wait. The note update push is marked read by the service
        // itself, unlike the collector push above, whose page had to be opened.
        waitFor("the note update push read by the service", () -> unread(Push.NOTE_UPDATE) == 0);
    }

    @Test
    public void onlyAPushNewerThanTheLastNotifiedRaisesANotification() {
        accounts();
        signInAlice();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A poll with nothing new gives an empty push list and raises no notification.
        polled();
        assertEquals(0, App.getPushService().getPushes().items.length);
        assertNull(shadowOf(nm).getNotification(R.string.app_name));

        call(bob, "POST", "reply/create", "regarding_id", drop(alice, "hello"), "content", "nice");
        polled();
        notified();
        // Clearing the shown notification lets any new one be seen. The next poll still returns
        // the same push, which is not newer than the one already notified, so it raises nothing.
        nm.cancelAll();
        polled();
        assertEquals(1, App.getPushService().getPushes().items.length);
        assertNull(shadowOf(nm).getNotification(R.string.app_name));
    }

    /** Lets five minutes pass, until the service has the answer of its next poll. */
    private static void polled() {
        // The objects are compared by identity, not equality, so any fresh Pushes object from a
        // poll ends the wait even if its content has not changed.
        Pushes before = App.getPushService().getPushes();
        fiveMinutesPass();
        waitFor("a poll", () -> App.getPushService().getPushes() != before);
    }
}
