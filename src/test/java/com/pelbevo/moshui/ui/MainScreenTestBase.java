package com.pelbevo.moshui.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevo.moshui.AppTestBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;

import notesserver.Store;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the main screen's tests share: alice, who follows the notebook of "editor" (as
 * signInToTop sets up), and bob, who acts on her before or while her main screen runs.
 */
public abstract class MainScreenTestBase extends AppTestBase {

    protected String editor;
    protected String editorNote;
    protected String alice;
    protected String bob;

    /** The accounts at the server, before alice signs in. */
    protected void accounts() {
        editor = register("editor", "editor-pw");
        editorNote = item(call(editor, "POST", "note/create", "title", "Welcome", "sections", "first"), "note_id");
        alice = register("alice", "secret1");
        call(alice, "POST", "note/follow/create", "id", editorNote);
        bob = register("bob", "bob-pw");
    }

    protected TopActivity signInAlice() {
        return signIn("alice", "secret1", TopActivity.class);
    }

    protected static String item(com.google.gson.JsonObject reply, String field) {
        return reply.getAsJsonObject("item").get(field).getAsString();
    }

    protected String userId(String token) {
        return item(call(token, "GET", "profile"), "user_id");
    }

    /** Posts a drop as that user; gives its post_id. */
    protected String drop(String token, String text) {
        return item(call(token, "POST", "status/create", "content", text), "post_id");
    }

    /** The editor files a new drop of his in the first chapter of his notebook, which alice follows. */
    protected void fileIntoEditorNote() {
        String section = call(editor, "GET", "note/section/show/" + editorNote).getAsJsonArray("items")
                .get(0).getAsJsonObject().get("section_id").getAsString();
        call(editor, "POST", "note/fav/create", "post_id", drop(editor, "news"), "section_id", section);
    }

    /** The pushes alice has not read, as the server holds them. */
    protected int unread(int type) {
        int n = 0;
        for (Store.Push p : server.store.unreadPushes(Integer.parseInt(userId(alice)))) {
            n += p.type == type ? 1 : 0;
        }
        return n;
    }

    /** The count a row of the sliding menu shows, or "" when it shows none. */
    protected static String menuCount(TopActivity top, int row) {
        TextView notifier = (TextView) ((ListView) top.findViewById(R.id.listView)).getChildAt(row)
                .findViewById(R.id.notifier);
        return notifier.getVisibility() == View.VISIBLE ? notifier.getText().toString() : "";
    }

    /** Opens the page of a menu row, from the home button. */
    protected static void openPage(TopActivity top, int row) {
        shadowOf(top).clickMenuItem(android.R.id.home);
        ListView rows = (ListView) top.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(row), row, row);
        idle();
    }

    /** Five minutes pass: the push service's poller wakes from its sleep and polls again. */
    protected static void fiveMinutesPass() {
        ((Thread) ReflectionHelpers.getField(App.getPushService(), "mPollThread")).interrupt();
    }

    /** Waits for the notification of alice's newest push at the server; gives what it opens. */
    protected Intent notified() {
        long newest = 0;
        int me = Integer.parseInt(userId(alice));
        for (Store.Push p : server.store.pushes()) {
            newest = p.to == me ? p.id : newest;
        }
        final long id = newest;
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent[] intent = new Intent[1];
        waitFor("the notification of push " + id, () -> {
            Notification n = shadowOf(nm).getNotification(R.string.app_name);
            intent[0] = n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            return intent[0] != null && intent[0].getLongExtra("push_id", 0) == id;
        });
        assertNotNull(intent[0]);
        return intent[0];
    }

    protected static String notificationText() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(nm).getNotification(R.string.app_name)).getContentText().toString();
    }
}
