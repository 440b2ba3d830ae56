/*
 * Runs the notebook features end to end under Robolectric. Each test seeds accounts, notebooks,
 * chapters and drops with calls to the server that take a token, a method, a path and key/value
 * pairs. It then signs in, drives the screens by taps, menu items, spinners and dialogs, and
 * checks both what the lists show and what the server now returns. The server helpers read list
 * replies by dotted JSON paths, and the screen helpers find rows by their Textable text and let
 * the main looper run after each action. mEditor and mWelcome are shared through a test and set by
 * the first member() call, so that call must come before anything that uses them.
 */
package com.pelbevo.moshui.ui.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelbevo.moshui.AppTestBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Textable;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.row.RowChapter;
import com.pelbevo.moshui.row.RowChapterGroup;
import com.pelbevo.moshui.row.RowComment2;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.MenuFragment;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.homepage.DropDetailActivity;
import com.pelbevo.moshui.ui.homepage.TimeLineFragment;
import com.pelbevo.moshui.widget.BadgeTab;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.concurrent.TimeUnit;

import notesserver.NotebookApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The notebook jobs, each from the app's start against the stand-in server. */
public class NotebookTest extends AppTestBase {

    /**
     * Title of the chapter each notebook in these tests ends with, after the chapters it was
     * created with; the app refuses to delete it.
     */
    private static final String UNCATEGORISED = NotebookApi.UNCATEGORISED_TITLE;
    /**
     * Token of the account that owns the Welcome notebook; null until the first member() call
     * registers it.
     */
    private String mEditor;
    /**
     * Note id of the editor's Welcome notebook; every member follows it, so it shows up in each
     * member's hot and following lists.
     */
    private String mWelcome;

    /*
     * Job 1: the notebook lists
     */

    @Test
    public void hotListSortsSharesSearchesAndFollows() {
        // The owner's Physics gets the only comment here, which later lets sort_by_comment lift it
        // to the top of the hot list.
        String carol = member("carol");
        String physics = note(carol, "Physics", "forces");
        String chemistry = note(carol, "Chemistry", "acids");
        call(carol, "POST", "note/reply/create", "note_id", physics, "content", "nice");
        // The second account befriends the signed-in one, so the share made further down reaches
        // the friend's pushes.
        String bob = member("bob");
        call(bob, "POST", "friend/create", "id", String.valueOf(id(member("alice"))));
        TopActivity top = openNotebooks("alice");
        NotebookHotFragment hot = page(top, 0);
        // Checked with waitFor and not at once, since the list fills from server replies after the
        // tab opens.
        waitFor("hot list", () -> titles(hot).equals(List.of("Welcome", "Physics", "Chemistry")));
        pickMenu(top, R.id.sort_by_comment);
        // Before sorting the order is Welcome, Physics, Chemistry; sorting by comments puts
        // Physics, the only commented notebook, first.
        assertEquals(List.of("Physics", "Welcome", "Chemistry"), titles(hot));

        // Spinner item 1 on a hot row shares: it starts a send intent whose text is the share_note
        // string followed by the title.
        pickInSpinner(() -> row(hot, "Chemistry"), 1);
        Intent send = shadowOf(top).getNextStartedActivity();
        assertEquals(getString(R.string.share_note) + "Chemistry", send.getStringExtra(Intent.EXTRA_TEXT));
        // Answering the send with RESULT_OK leads to a push to the friend, which carries the
        // shared note's id under foreign.note_id.
        shadowOf(top).receiveResult(send, Activity.RESULT_OK, null);
        waitFor("share push", () -> strings(call(bob, "GET", "push"), "foreign.note_id").equals(List.of(chemistry)));

        // The key "chem" narrows the hot list to Chemistry; spinner item 0 on that row then
        // follows it.
        searchFor(hot, "chem");
        waitFor("search", () -> titles(hot).equals(List.of("Chemistry")));
        pickInSpinner(() -> row(hot, "Chemistry"), 0);
        NotebookFollowedFragment following = page(top, 1);
        waitFor("followed", () -> titles(following).contains("Chemistry"));
        // Only the signed-in account follows Chemistry, so the server's follower total is exactly
        // 1.
        assertEquals(1, total(call(carol, "GET", "note/followers/" + chemistry)));
    }

    @Test
    public void sortedHotListShowsTheOwnersAvatarWhereMyNotebookWas() {
        String carol = member("carol");
        call(carol, "POST", "note/reply/create", "note_id", note(carol, "Physics", "forces"), "content", "nice");
        String algebra = note(member("alice"), "Algebra", "sums");
        // Gives the signed-in account's own Algebra a follower before the hot list loads.
        call(member("bob"), "POST", "note/follow/create", "id", algebra);
        TopActivity top = openNotebooks("alice");
        NotebookHotFragment hot = page(top, 0);
        waitFor("hot list", () -> titles(hot).equals(List.of("Welcome", "Algebra", "Physics")));
        // The privacy icon shows only on a row of one's own notebook, here Algebra.
        assertEquals(View.VISIBLE, row(hot, "Algebra").findViewById(R.id.ivPrivacy).getVisibility());
        // Sorting moves the rows from Welcome, Algebra, Physics to Physics, Welcome, Algebra, so
        // Welcome now takes the second place Algebra held; that row must switch from the privacy
        // icon to the owner's avatar.
        pickMenu(top, R.id.sort_by_comment);
        assertEquals(List.of("Physics", "Welcome", "Algebra"), titles(hot));
        assertEquals(View.VISIBLE, row(hot, "Welcome").findViewById(R.id.avatar).getVisibility());
        assertEquals(View.INVISIBLE, row(hot, "Welcome").findViewById(R.id.ivPrivacy).getVisibility());
    }

    @Test
    public void followingTabCountsNewDropsUntilOpenedAndUnfollows() {
        // Called first so that mEditor and mWelcome exist before drops are filed into Welcome's
        // first chapter.
        member("alice");
        fileDrop(mEditor, mWelcome, 0, "one");
        fileDrop(mEditor, mWelcome, 0, "two");
        TopActivity top = openNotebooks("alice");
        NotebookFollowedFragment following = page(top, 1);
        waitFor("following list", () -> titles(following).equals(List.of("Welcome")));
        // The notifier on the menu's notebook entry and the badge on tab 1 both count new drops in
        // followed notebooks.
        TextView menuCount = (TextView) ((ListView) top.getMenuFragment().getView().findViewById(R.id.listView))
                .getChildAt(MenuFragment.ID_NOTEBOOK).findViewById(R.id.notifier);
        TextView badge = ((BadgeTab) top.getSupportActionBar().getTabAt(1).getCustomView()).getBadgeView();
        // text() ends each visible text view with '|', so "2|2|" means both show 2, one for each
        // drop filed above.
        assertEquals("2|2|", text(badge) + text(menuCount));

        clickRow(following, "Welcome");
        started(top, NotebookActivity.class);
        // An empty string means both views are now hidden; a visible but empty text view would
        // still add "|".
        assertEquals("", text(badge) + text(menuCount));

        // Spinner item 0 on a following row unfollows, which empties the list and the editor's
        // follower count.
        pickInSpinner(() -> row(following, "Welcome"), 0);
        waitFor("unfollowed", () -> titles(following).isEmpty());
        assertEquals(0, total(call(mEditor, "GET", "note/followers/" + mWelcome)));
    }

    @Test
    public void mineTabTogglesPrivacyAndDeletesAfterConfirming() {
        String alice = member("alice");
        note(alice, "Diary", "days");
        note(alice, "Old", "gone");
        TopActivity top = openNotebooks("alice");
        NotebookMineFragment mine = page(top, 2);
        // Two own notebooks, not three: the Welcome notebook is followed, not owned.
        waitFor("my notebooks", () -> titles(mine).size() == 2);

        // Tapping the privacy icon on the Diary row flips that notebook to private on the server.
        row(mine, "Diary").findViewById(R.id.ivPrivacy).performClick();
        // The server lists Old before Diary, so "0", "1" reads as Old public and Diary private.
        waitFor("private", () -> strings(call(alice, "GET", "note/user"), "is_private").equals(List.of("0", "1")));

        // Spinner item 1 on a mine row deletes, but only after the confirmation dialog's positive
        // button.
        pickInSpinner(() -> row(mine, "Old"), 1);
        confirm();
        waitFor("deleted", () -> titles(mine).equals(List.of("Diary")));
        assertEquals(List.of("Diary"), strings(call(alice, "GET", "note/user"), "title"));
    }

    /*
     * Job 2: create and edit a notebook
     */

    @Test
    public void createsAPrivateNotebookWithChaptersThenEditsIt() {
        String alice = member("alice");
        TopActivity top = openNotebooks("alice");
        NotebookMineFragment mine = page(top, 2);
        pickMenu(top, R.id.new_notebook);
        NotebookNewActivity create = next(top, NotebookNewActivity.class);
        ((TextView) create.findViewById(R.id.etTitle)).setText("Maths");
        // Saving with a title but no summary is refused with an error toast and keeps the form
        // open.
        pickMenu(create, R.id.ok);
        assertTrue(ShadowToast.showedToast(getString(R.string.error_title_or_summary_null)));
        ((TextView) create.findViewById(R.id.edSummary)).setText("numbers");
        // The last child is always the blank chapter row; its add_remove button adds a new blank
        // row below it.
        LinearLayout chapters = (LinearLayout) create.findViewById(R.id.LinearLayout);
        for (String title : new String[] {"Algebra", "Scrap", "Geometry"}) {
            // After the loop the rows read Algebra, Scrap, Geometry, with Geometry's button left
            // alone.
            View row = chapters.getChildAt(chapters.getChildCount() - 1);
            ((TextView) row.findViewById(R.id.chapter_title)).setText(title);
            if (!title.equals("Geometry")) {
                row.findViewById(R.id.add_remove).performClick();
            }
        }
        // On a row that is not the last, add_remove removes it; child 1 is Scrap, so Algebra and
        // Geometry remain.
        chapters.getChildAt(1).findViewById(R.id.add_remove).performClick();
        create.findViewById(R.id.ivPrivacy).performClick();
        pickMenu(create, R.id.ok);
        // The activity finishes once the server accepts the notebook, so waiting on isFinishing
        // orders the server checks after it.
        waitFor("created", create::isFinishing);
        JsonObject mineAtServer = call(alice, "GET", "note/user");
        assertEquals(List.of("1"), strings(mineAtServer, "is_private"));
        String maths = strings(mineAtServer, "note_id").get(0);
        // The two typed chapters keep their order, and the server appends the uncategorised
        // chapter after them.
        assertEquals(List.of("Algebra", "Geometry", UNCATEGORISED), chapters(alice, maths, "title"));
        waitFor("in mine", () -> titles(mine).equals(List.of("Maths")));

        // Spinner item 0 on a mine row edits: it reopens the form prefilled with the notebook's
        // title.
        pickInSpinner(() -> row(mine, "Maths"), 0);
        NotebookNewActivity edit = next(top, NotebookNewActivity.class);
        assertEquals("Maths", ((TextView) edit.findViewById(R.id.etTitle)).getText().toString());
        ((TextView) edit.findViewById(R.id.edSummary)).setText("all about numbers");
        pickMenu(edit, R.id.ok);
        // note/show returns the notebook under item, and the new summary is stored as description.
        waitFor("edited", () -> call(alice, "GET", "note/show/" + maths).getAsJsonObject("item")
                .get("description").getAsString().equals("all about numbers"));
    }

    @Test
    public void sortedMineTabTakesBackANotebookWithNewCommentsInItsOwnPlace() {
        String alice = member("alice");
        String diary = note(alice, "Diary", "days");
        String old = note(alice, "Old", "gone");
        call(mEditor, "POST", "note/reply/create", "note_id", diary, "content", "lovely");
        TopActivity top = openNotebooks("alice");
        NotebookMineFragment mine = page(top, 2);
        // The server order is newest first, Old then Diary, until sorting.
        waitFor("my notebooks", () -> titles(mine).equals(List.of("Old", "Diary")));
        pickMenu(top, R.id.sort_by_comment);
        // Diary has the only comment, so sorting by comments puts it first.
        assertEquals(List.of("Diary", "Old"), titles(mine));

        // Old now has one comment too, arriving while the tab is sorted and showing older counts.
        call(mEditor, "POST", "note/reply/create", "note_id", old, "content", "still here");
        clickRow(mine, "Old");
        Intent opened = started(top, NotebookActivity.class);
        NotebookActivity activity = launch(opened);
        NotebookFragment page = notebookPage(activity);
        waitFor("comments", () -> text(page.getListView()).contains("still here"));
        pickMenu(activity, android.R.id.home);
        // Hands the notebook page's result back to the top activity, which lets the tab bring its
        // Old row up to date.
        deliverResult(top, opened, activity);
        // An empty key clears the search and reloads every notebook, expected back in Old, Diary
        // order.
        searchFor(mine, "");
        waitFor("all again", () -> titles(mine).equals(List.of("Old", "Diary")));
    }

    /*
     * Job 3: the notebook page
     */

    @Test
    public void visitorReadsTheNotebookFollowsItAndComments() throws Exception {
        String carol = member("carol");
        // The extra pair creates two chapters; with the uncategorised one the page shows "3
        // chapters".
        String physics = note(carol, "Physics", "forces", "sections", "Mechanics,Optics");
        String bob = member("bob");
        call(bob, "POST", "note/follow/create", "id", physics);
        // 25 replies from the follower plus one from the owner make the "26 comments" checked
        // below.
        for (int i = 0; i < 25; i++) {
            call(bob, "POST", "note/reply/create", "note_id", physics, "content", "hi " + i);
        }
        call(carol, "POST", "note/reply/create", "note_id", physics, "content", "welcome all");
        member("alice");
        NotebookFragment page = openNotebook(openNotebooks("alice"), 0, "Physics");
        NotebookActivity activity = (NotebookActivity) page.getActivity();
        waitFor("comments", () -> text(page.getListView()).contains("welcome all"));
        String shown = text(page.getListView());
        for (String part : new String[] {"forces", "carol", "3 chapters", "Mechanics", "Optics", UNCATEGORISED,
                "1 followers", "26 comments"}) {
            assertTrue(part + " in " + shown, shown.contains(part));
        }

        pickMenu(activity, R.id.menu_follow_note);
        // Following from the page menu raises the server's follower total from 1 to 2.
        waitFor("following", () -> total(call(carol, "GET", "note/followers/" + physics)) == 2);

        // Replying to the owner's comment stores the owner as reply_to; the reply list comes
        // newest first, hence get(0).
        commentRow(page, "welcome all").findViewById(R.id.reply).performClick();
        ((TextView) activity.findViewById(R.id.editText)).setText("thanks");
        activity.findViewById(R.id.send).performClick();
        waitFor("reply shown", () -> commentRow(page, "thanks") != null);
        assertEquals("carol", strings(call(carol, "GET", "note/reply/list/" + physics), "data.reply_to.screen_name")
                .get(0));

        // Switches the input to voice; a press and release with no time between them is refused as
        // too short.
        activity.findViewById(R.id.switch_to_voice).performClick();
        View record = activity.findViewById(R.id.record);
        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(getString(R.string.error_voice_too_short), ShadowToast.getTextOfLatestToast());
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The microphone's part: 2 s of AMR (100 empty frames) in the file the recorder was given.
        File voice = new File(activity.getCacheDir(), "voice.3gp");
        Files.write(voice.toPath(), ("#!AMR\n" + "|".repeat(100)).getBytes("US-ASCII"));
        // Registers a 2000 ms duration for that file path with ShadowMediaPlayer, so the app reads
        // 2 s when it measures the recording.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new MediaInfo(2000, 0));
        // Release 2000 ms after the press time; the upload adds the 28th reply (26 + "thanks" +
        // voice) with duration "2.0".
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("voice comment", () -> total(call(carol, "GET", "note/reply/list/" + physics)) == 28);
        assertEquals("2.0", strings(call(carol, "GET", "note/reply/list/" + physics), "data.audio.duration").get(0));

        // The list reloads after the voice upload, so the "thanks" row is looked up again before
        // use.
        waitFor("comments reloaded", () -> commentRow(page, "thanks") != null);
        commentRow(page, "thanks").findViewById(R.id.delete).performClick();
        confirm();
        // Deleting "thanks" after confirming takes the total from 28 to 27, and the page's count
        // follows.
        waitFor("deleted", () -> total(call(carol, "GET", "note/reply/list/" + physics)) == 27);
        waitFor("count", () -> text(page.getListView()).contains("27 comments"));
        assertFalse(text(page.getListView()).contains("thanks"));

        // Unfollowing from the menu takes the follower total back to 1.
        pickMenu(activity, R.id.menu_unfollow_note);
        waitFor("unfollowed", () -> total(call(carol, "GET", "note/followers/" + physics)) == 1);
    }

    @Test
    public void ownerAddsRenamesMovesAndDeletesChapters() {
        String carol = member("carol");
        String physics = note(carol, "Physics", "forces", "sections", "Mechanics,Optics");
        NotebookFragment page = openNotebook(openNotebooks("carol"), 2, "Physics");
        List<String> chapters = List.of("Mechanics", "Optics", UNCATEGORISED);
        waitFor("chapters", () -> chapterTitles(page).equals(chapters));

        // Spinner item 1 on a chapter row deletes; on the uncategorised chapter the confirm ends
        // in a refusal toast and the server keeps all three chapters.
        pickInSpinner(() -> chapterRow(page, UNCATEGORISED), 1);
        confirm();
        assertEquals(getString(R.string.toast_chapter_can_not_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(chapters, chapters(carol, physics, "title"));

        // A chapter added from the menu is placed before the uncategorised chapter.
        pickMenu(page.getActivity(), R.id.menu_add_chapter);
        enterInDialog("Waves");
        waitFor("added", () -> chapterTitles(page).contains("Waves"));
        assertEquals(List.of("Mechanics", "Optics", "Waves", UNCATEGORISED), chapters(carol, physics, "title"));

        // Spinner item 0 renames through a text dialog.
        pickInSpinner(() -> chapterRow(page, "Optics"), 0);
        enterInDialog("Light");
        waitFor("renamed", () -> chapterTitles(page).contains("Light"));
        assertEquals(List.of("Mechanics", "Light", "Waves"), chapters(carol, physics, "title").subList(0, 3));

        // Spinner item 2 moves the chapter up one place: Waves goes from third to second, above
        // Light.
        pickInSpinner(() -> chapterRow(page, "Waves"), 2);
        waitFor("moved up", () -> chapterTitles(page).subList(0, 3).equals(List.of("Mechanics", "Waves", "Light")));
        assertEquals(List.of("Mechanics", "Waves", "Light"), chapters(carol, physics, "title").subList(0, 3));

        // Deleting the first chapter leaves Waves, Light and the uncategorised one.
        pickInSpinner(() -> chapterRow(page, "Mechanics"), 1);
        confirm();
        waitFor("deleted", () -> !chapterTitles(page).contains("Mechanics"));
        assertEquals(List.of("Waves", "Light", UNCATEGORISED), chapters(carol, physics, "title"));
    }

    @Test
    public void recreatedNotebookPageHasOnePageAndItsRenameDialogStillRenames() {
        String carol = member("carol");
        String physics = note(carol, "Physics", "forces", "sections", "Mechanics,Optics");
        TopActivity top = openNotebooks("carol");
        ListFragment mine = page(top, 2);
        waitFor("Physics", () -> titles(mine).contains("Physics"));
        clickRow(mine, "Physics");
        // Built from the started intent so the controller can recreate the activity later.
        ActivityController<NotebookActivity> controller = Robolectric.buildActivity(NotebookActivity.class,
                started(top, NotebookActivity.class)).setup();
        NotebookFragment page = notebookPage(controller.get());
        // Opens the rename dialog for Optics before the recreate, so the dialog must survive it.
        pickInSpinner(() -> chapterRow(page, "Optics"), 0);

        controller.recreate();
        NotebookFragment restored = notebookPage(controller.get());
        // The recreated activity must hold one notebook fragment, not a restored one plus a new
        // one.
        assertEquals(1, count(controller.get(), NotebookFragment.class));
        // Types into the dialog restored by the recreate; the rename must reach the restored page
        // and the server.
        enterInDialog("Light");
        waitFor("renamed", () -> chapterTitles(restored).contains("Light"));
        assertEquals(List.of("Mechanics", "Light", UNCATEGORISED), chapters(carol, physics, "title"));
    }

    @Test
    public void menuSharesAndOpensFollowersAndRelatedNotebooks() {
        String carol = member("carol");
        String physics = note(carol, "Physics", "forces");
        String dave = member("dave");
        String problems = note(dave, "Physics problems", "p");
        String bob = member("bob");
        call(bob, "POST", "note/follow/create", "id", physics);
        // Befriending the signed-in account makes the share below reach the friend's pushes.
        call(bob, "POST", "friend/create", "id", String.valueOf(id(member("alice"))));
        NotebookFragment page = openNotebook(openNotebooks("alice"), 0, "Physics");
        Activity activity = page.getActivity();

        pickMenu(activity, R.id.menu_share_note);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(getString(R.string.share_note) + "Physics", send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(send, Activity.RESULT_OK, null);
        waitFor("share push", () -> strings(call(bob, "GET", "push"), "foreign.note_id").equals(List.of(physics)));

        // The followers screen lists the one follower by screen name, picked up by text() from its
        // User items.
        pickMenu(activity, R.id.menu_look_for_follower);
        CollectorsFragment followers = fragment(next(activity, CommonFragmentActivity.class));
        waitFor("followers", () -> text(followers.getListView()).contains("bob"));

        // Related notebooks here are Welcome and the other account's "Physics problems"; spinner
        // item 0 follows the latter.
        pickMenu(activity, R.id.menu_look_for_relative);
        NotebookRelatedFragment related = fragment(next(activity, NotebookRelatedActivity.class));
        waitFor("related", () -> titles(related).equals(List.of("Welcome", "Physics problems")));
        pickInSpinner(() -> row(related, "Physics problems"), 0);
        waitFor("followed", () -> total(call(dave, "GET", "note/followers/" + problems)) == 1);
    }

    /*
     * Job 4: a chapter's drops
     */

    @Test
    public void chapterListsItsDropsSortsThemAndOpensOne() {
        String carol = member("carol");
        String physics = note(carol, "Physics", "forces", "sections", "Mechanics,Optics");
        String apple = fileDrop(carol, physics, 0, "apple falls");
        fileDrop(carol, physics, 0, "moon orbits");
        call(carol, "POST", "reply/create", "regarding_id", apple, "content", "gravity");
        member("alice");
        NotebookFragment page = openNotebook(openNotebooks("alice"), 0, "Physics");

        // Optics holds no drops, so opening it only shows the empty-chapter toast.
        chapterRow(page, "Optics").performClick();
        next(page.getActivity(), ChapterActivity.class);
        waitFor("empty toast", () -> getString(R.string.toast_empty_chapter).equals(ShadowToast.getTextOfLatestToast()));

        chapterRow(page, "Mechanics").performClick();
        ChapterActivity activity = next(page.getActivity(), ChapterActivity.class);
        ChapterFragment chapter = fragment(activity);
        // Drops come newest first.
        waitFor("drops", () -> titles(chapter).equals(List.of("moon orbits", "apple falls")));
        // After navigation item 2, "apple falls", the only drop with a reply, comes first.
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        assertEquals(List.of("apple falls", "moon orbits"), titles(chapter));

        clickRow(chapter, "moon orbits");
        // The detail screen gets the drop as a "tweet" string extra that holds its text.
        assertTrue(started(activity, DropDetailActivity.class).getStringExtra("tweet").contains("moon orbits"));
    }

    @Test
    public void ownerMovesADropToAnotherChapterAndRemovesOne() {
        String carol = member("carol");
        String shore = note(carol, "Shore", "rocks", "sections", "Pools,Sand");
        String sea = fileDrop(carol, shore, 0, "sea anemone opens at dusk");
        fileDrop(carol, shore, 0, "crab moults");
        fileDrop(carol, shore, 0, "beadlet anemone colour");
        call(carol, "POST", "reply/create", "regarding_id", sea, "content", "pretty");
        NotebookFragment page = openNotebook(openNotebooks("carol"), 2, "Shore");
        waitFor("chapters", () -> chapterTitles(page).contains("Pools"));
        chapterRow(page, "Pools").performClick();
        ChapterActivity activity = next(page.getActivity(), ChapterActivity.class);
        ChapterFragment chapter = fragment(activity);
        // All three drops are in Pools, the first chapter.
        waitFor("drops", () -> titles(chapter).size() == 3);
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        // Section ids in chapter order: index 0 is Pools, index 1 is Sand.
        List<String> sections = chapters(carol, shore, "section_id");

        clickRow(chapter, "crab moults");
        // Tapping a drop opens an operations dialog; item 1 moves the drop and opens the chapter
        // picker.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        pickChapter("Shore", "Sand");
        waitFor("moved", () -> titles(chapter).equals(List.of("sea anemone opens at dusk", "beadlet anemone colour")));
        // The moved drop is now the only one the server lists in Sand.
        assertEquals(List.of("crab moults"), drops(carol, sections.get(1)));

        clickRow(chapter, "beadlet anemone colour");
        // Item 2 removes the drop from the chapter after a confirmation.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        confirm();
        waitFor("removed", () -> titles(chapter).equals(List.of("sea anemone opens at dusk")));
        assertEquals(List.of("sea anemone opens at dusk"), drops(carol, sections.get(0)));
        // Of the two drops left in the list before removal, only one still matches "anemone".
        searchFor(chapter, "anemone");
        assertEquals(List.of("sea anemone opens at dusk"), titles(chapter));
    }

    @Test
    public void recreatedChapterPageDropsTheDialogsOfTheTappedDrop() {
        String carol = member("carol");
        String shore = note(carol, "Shore", "rocks", "sections", "Pools,Sand");
        fileDrop(carol, shore, 0, "crab moults");
        NotebookFragment page = openNotebook(openNotebooks("carol"), 2, "Shore");
        chapterRow(page, "Pools").performClick();
        ActivityController<ChapterActivity> controller = Robolectric.buildActivity(ChapterActivity.class,
                started(page.getActivity(), ChapterActivity.class)).setup();
        // Each round leaves a dialog showing: the operations, then the chapter picker, then the
        // delete confirmation; the recreated page shows none, as the tapped drop is gone with it.
        for (int item = 0; item <= 2; item++) {
            // Fetched anew each round because each recreate replaces the fragment.
            ChapterFragment chapter = fragment(controller.get());
            waitFor("drops", () -> titles(chapter).equals(List.of("crab moults")));
            clickRow(chapter, "crab moults");
            if (item > 0) {
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
                idle();
            }
            // The single dialog open before the recreate is the one the round reached.
            assertEquals(1, count(controller.get(), DialogFragment.class));
            controller.recreate();
            idle();
            assertEquals(0, count(controller.get(), DialogFragment.class));
            assertEquals(1, count(controller.get(), ChapterFragment.class));
        }
        // Nothing was confirmed in any round, so the drop is still in the first chapter.
        assertEquals(List.of("crab moults"), drops(carol, chapters(carol, shore, "section_id").get(0)));
    }

    /*
     * Job 5: filing a drop
     */

    @Test
    public void filingADropOffersANewNotebookFirstThenFilesItInAChapter() {
        String alice = member("alice");
        // The account owns no notebook, only its own post.
        call(alice, "POST", "status/create", "content", "my idea");
        TopActivity top = signIn("alice", "pw", TopActivity.class);
        TimeLineFragment timeline = page(top, 0);
        waitFor("timeline", () -> titles(timeline).contains("my idea"));
        clickRow(timeline, "my idea");
        DropDetailActivity detail = next(top, DropDetailActivity.class);

        pickMenu(detail, R.id.put_into_note);
        // With no notebook, filing first offers a dialog whose positive button creates one.
        waitFor("no notebook", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(getString(R.string.button_create_notebook), ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm();
        Intent createIntent = started(detail, NotebookNewActivity.class);
        NotebookNewActivity create = launch(createIntent);
        ((TextView) create.findViewById(R.id.etTitle)).setText("Ideas");
        ((TextView) create.findViewById(R.id.edSummary)).setText("good ones");
        ((TextView) create.findViewById(R.id.chapter_title)).setText("Good");
        pickMenu(create, R.id.ok);
        waitFor("created", create::isFinishing);
        // Returns the form's result to the detail screen, as the system would on finishing.
        deliverResult(detail, createIntent, create);
        // Creating a notebook from here must leave the retweet count at 0.
        assertEquals("no retweet", "0", ((TextView) detail.findViewById(R.id.retweet)).getText().toString());

        pickMenu(detail, R.id.put_into_note);
        pickChapter("Ideas", "Good");
        // The account's only notebook.
        String ideas = strings(call(alice, "GET", "note/user"), "note_id").get(0);
        waitFor("filed", () -> drops(alice, chapters(alice, ideas, "section_id").get(0)).equals(List.of("my idea")));
        ListView drop = ((ListFragment) fragment(detail)).getListView();
        // The detail page shows how many notebooks hold the drop: 1 now, 2 after the second
        // filing.
        waitFor("count shown", () -> text(drop).contains(String.format(getString(R.string.num_notes), 1)));
        note(alice, "More", "m", "sections", "Best");
        pickMenu(detail, R.id.put_into_note);
        pickChapter("More", "Best");
        waitFor("new count shown", () -> text(drop).contains(String.format(getString(R.string.num_notes), 2)));
    }

    /*
     * Job 6: search of one's filed drops
     */

    @Test
    public void searchFindsTheDropsFiledInMyNotebooks() {
        String alice = member("alice");
        String food = note(alice, "Food", "f");
        // Three drops filed in the account's own notebook; "banana" does not match the key below.
        for (String text : new String[] {"apple pie", "banana", "apple tart"}) {
            fileDrop(alice, food, 0, text);
        }
        String carol = member("carol");
        // A matching drop filed by another account, in its own notebook, must not be found.
        fileDrop(carol, note(carol, "Other", "o"), 0, "apple juice");
        TopActivity top = openNotebooks("alice");
        // Selects the mine tab before picking the drop search from the menu.
        page(top, 2);
        pickMenu(top, R.id.search_drop_from_notebook);
        CommonFragmentActivity activity = next(top, CommonFragmentActivity.class);
        SearchTweetFragment search = fragment(activity);
        searchFor(search, "apple");
        // Only the account's two apple drops, newest first.
        waitFor("found", () -> titles(search).equals(List.of("apple tart", "apple pie")));
        clickRow(search, "apple pie");
        assertTrue(started(activity, DropDetailActivity.class).getStringExtra("tweet").contains("apple pie"));
    }

    /*
     * Job 7: a user's notebooks, the notebooks holding a drop
     */

    @Test
    public void homepageNotebookCountListsTheUsersPublicNotebooks() {
        String carol = member("carol");
        note(carol, "Physics", "forces");
        // Private notebooks are left out of the count and the list, so the count is 2.
        note(carol, "Secret", "s", "is_private", "1");
        note(carol, "Chemistry", "acids");
        member("alice");
        TopActivity top = openNotebooks("alice");
        NotebookHotFragment hot = page(top, 0);
        waitFor("hot list", () -> titles(hot).contains("Physics"));
        row(hot, "Physics").findViewById(R.id.avatar).performClick();
        CommonFragmentActivity homepage = next(top, CommonFragmentActivity.class);
        TextView count = (TextView) homepage.findViewById(R.id.tvNote);
        waitFor("profile", () -> count.getText().toString().equals(String.format(getString(R.string.num_profile_notes), 2)));
        count.performClick();
        CommonFragmentActivity activity = next(homepage, CommonFragmentActivity.class);
        ListFragment notebooks = fragment(activity);
        // The owner's public notebooks, newest first.
        waitFor("notebooks", () -> titles(notebooks).equals(List.of("Chemistry", "Physics")));
        clickRow(notebooks, "Physics");
        NotebookFragment page = notebookPage(next(activity, NotebookActivity.class));
        waitFor("page", () -> text(page.getListView()).contains("forces"));
    }

    @Test
    public void dropPageListsTheNotebooksHoldingItAndOpensOne() {
        String carol = member("carol");
        String drop = id(call(carol, "POST", "status/create", "content", "famous"));
        // Files the drop into the first chapter of five public notebooks, "Book 1" to "Book 5".
        for (int i = 1; i <= 5; i++) {
            String section = chapters(carol, note(carol, "Book " + i, "d" + i), "section_id").get(0);
            call(carol, "POST", "note/fav/create", "post_id", drop, "section_id", section);
        }
        // One more, private holder that the count and list must leave out.
        String secret = chapters(carol, note(carol, "Secret", "s", "is_private", "1"), "section_id").get(0);
        call(carol, "POST", "note/fav/create", "post_id", drop, "section_id", secret);
        // Looks the owner's user id up in the server's store, and makes the signed-in account the
        // owner's friend so the drop reaches its timeline.
        call(member("alice"), "POST", "friend/create", "id", String.valueOf(server.store.findByLogin("carol").id));
        TopActivity top = signIn("alice", "pw", TopActivity.class);
        TimeLineFragment timeline = page(top, 0);
        waitFor("timeline", () -> titles(timeline).contains("famous"));
        clickRow(timeline, "famous");
        DropDetailActivity detail = next(top, DropDetailActivity.class);
        ListView page = ((ListFragment) fragment(detail)).getListView();
        // The bar that leads to the holders list; it is waited on until it is both present and
        // shown.
        waitFor("holders bar", () -> page.findViewById(R.id.more) != null && page.findViewById(R.id.more).isShown());
        assertTrue(text(page).contains(String.format(getString(R.string.num_notes), 5)));
        page.findViewById(R.id.more).performClick();
        CommonFragmentActivity activity = next(detail, CommonFragmentActivity.class);
        NoteUserFragment holders = fragment(activity);
        waitFor("holders", () -> titles(holders).size() == 5);
        clickRow(holders, "Book 5");
        NotebookFragment notebook = notebookPage(next(activity, NotebookActivity.class));
        // The opened notebook page shows Book 5's description "d5".
        waitFor("notebook", () -> text(notebook.getListView()).contains("d5"));
    }

    /*
     * Helpers: the server
     */

    /**
     * Registers an account that follows the notebook "Welcome" of an editor, so that it logs in
     * to the main screen; gives its token. The password is "pw".
     */
    private String member(String name) {
        // On the first call only, the editor and its Welcome notebook are created; the editor
        // itself does not follow Welcome.
        if (mEditor == null) {
            mEditor = register("editor", "pw");
            mWelcome = note(mEditor, "Welcome", "for new users", "sections", "first");
        }
        String token = register(name, "pw");
        call(token, "POST", "note/follow/create", "id", mWelcome);
        return token;
    }

    private int id(String token) {
        // The numeric user id from the account's profile reply.
        return call(token, "GET", "profile").getAsJsonObject("item").get("user_id").getAsInt();
    }

    /** The id in a reply's item: a notebook's or a drop's. */
    private static String id(JsonObject reply) {
        JsonObject item = reply.getAsJsonObject("item");
        // note/create replies with note_id and status/create with post_id; the item is checked for
        // note_id first.
        return item.get(item.has("note_id") ? "note_id" : "post_id").getAsString();
    }

    private String note(String token, String title, String description, String... more) {
        // Builds flat key/value pairs: e.g. note(t, "Physics", "forces", "sections",
        // "Mechanics,Optics") sends title, Physics, description, forces, sections,
        // Mechanics,Optics.
        String[] fields = new String[4 + more.length];
        System.arraycopy(new String[] {"title", title, "description", description}, 0, fields, 0, 4);
        System.arraycopy(more, 0, fields, 4, more.length);
        return id(call(token, "POST", "note/create", fields));
    }

    /** Posts a drop and files it in the notebook's chapter at the index; gives the drop's id. */
    private String fileDrop(String token, String noteId, int chapter, String text) {
        // The chapter index counts in the order the server lists the notebook's chapters, so 0 is
        // the first.
        String drop = id(call(token, "POST", "status/create", "content", text));
        call(token, "POST", "note/fav/create", "post_id", drop, "section_id",
                chapters(token, noteId, "section_id").get(chapter));
        return drop;
    }

    private List<String> chapters(String token, String noteId, String field) {
        // One field of each chapter of the notebook, in server order.
        return strings(call(token, "GET", "note/section/show/" + noteId), field);
    }

    private List<String> drops(String token, String sectionId) {
        // The text of each drop filed in the chapter.
        return strings(call(token, "GET", "note/section/drops/" + sectionId), "data.text");
    }

    private static int total(JsonObject reply) {
        // The reply's total field, which the tests compare with expected counts of replies and
        // followers.
        return reply.get("total").getAsInt();
    }

    /** A field (a dotted path) of each item of a list reply, null where there is none. */
    private static List<String> strings(JsonObject reply, String path) {
        // E.g. for path foreign.note_id and an item {"foreign": {"note_id": "7"}} it adds "7";
        // where a step is missing or not an object it adds null.
        List<String> out = new ArrayList<String>();
        for (JsonElement e : reply.getAsJsonArray("items")) {
            for (String name : path.split("\\.")) {
                e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(name) : null;
            }
            out.add(e == null ? null : e.getAsString());
        }
        return out;
    }

    /*
     * Helpers: the screens
     */

    private static String getString(int id) {
        // Resource strings from the running application, to compare with toasts and view texts.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fragment(Activity activity) {
        // The first fragment in the activity's support manager, cast to the type the caller
        // expects.
        return (T) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0);
    }

    /** From the app's start to the notebook pages, through the sliding menu. */
    private TopActivity openNotebooks(String username) {
        TopActivity top = signIn(username, "pw", TopActivity.class);
        // The sliding menu's view exists only after it has been laid out, so it is waited on
        // before the lookup.
        waitFor("menu", () -> top.getMenuFragment().getView() != null);
        ListView menu = (ListView) top.getMenuFragment().getView().findViewById(R.id.listView);
        // MenuFragment.ID_NOTEBOOK serves as the child index, the position and the id, so that
        // entry has to be a visible child.
        menu.performItemClick(menu.getChildAt(MenuFragment.ID_NOTEBOOK), MenuFragment.ID_NOTEBOOK, 0);
        idle();
        return top;
    }

    /** Selects the tab and gives its page. */
    private static <T> T page(TopActivity top, int tab) {
        top.getSupportActionBar().selectTab(top.getSupportActionBar().getTabAt(tab));
        idle();
        @SuppressWarnings("unchecked")
        T page = (T) top.getPagerAdapter().getSelected();
        return page;
    }

    /** Opens the notebook from the list of the tab. */
    private NotebookFragment openNotebook(TopActivity top, int tab, String title) {
        ListFragment list = page(top, tab);
        // The row is waited on first, since the tab loads its list from the server.
        waitFor(title, () -> titles(list).contains(title));
        clickRow(list, title);
        return notebookPage(next(top, NotebookActivity.class));
    }

    /** The notebook page, once it is composed (a moment after it opens, as time passes). */
    private static NotebookFragment notebookPage(NotebookActivity activity) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The page is read as the activity's first fragment.
        return fragment(activity);
    }

    /** The texts (notebook titles, drop texts) of the rows a list shows. */
    private static List<String> titles(ListFragment list) {
        ListView lv = list.getListView();
        List<String> out = new ArrayList<String>();
        // Items that are not Textable are skipped, so the list holds only the rows that carry a
        // text.
        for (int i = 0; i < lv.getCount(); i++) {
            if (lv.getItemAtPosition(i) instanceof Textable) {
                out.add(((Textable) lv.getItemAtPosition(i)).getText());
            }
        }
        return out;
    }

    private static View row(ListFragment list, String title) {
        ListView lv = list.getListView();
        // Runs pending work first so the list's children match its items.
        idle();
        for (int i = 0; i < lv.getCount(); i++) {
            Object item = lv.getItemAtPosition(i);
            if (item instanceof Textable && ((Textable) item).getText().equals(title)) {
                // Adapter positions map to children by subtracting the first visible position; a
                // row scrolled off screen gives null here.
                return lv.getChildAt(i - lv.getFirstVisiblePosition());
            }
        }
        // An AssertionError, not null, when no row has the title.
        throw new AssertionError("no row " + title);
    }

    private static void clickRow(ListFragment list, String title) {
        View row = row(list, title);
        int position = list.getListView().getPositionForView(row);
        // The row's position serves as both position and id for the item click.
        list.getListView().performItemClick(row, position, position);
        idle();
    }

    private static void searchFor(ListFragment list, String key) {
        ((TextView) list.getListView().findViewById(R.id.text)).setText(key);
        list.getListView().findViewById(R.id.search).performClick();
        idle();
    }

    /** What a list (its row views and users) or a view shows: the texts of its visible text views. */
    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                // Items that are Views are walked like any view; User items add their screen name
                // and '|'; other items add nothing.
                sb.append(item instanceof View ? text((View) item)
                        : item instanceof User ? ((User) item).screen_name + "|" : "");
            }
        } else if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            // Hidden views add nothing; a visible empty text view still adds '|'.
            sb.append(((TextView) view).getText()).append('|');
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static RowComment2 commentRow(NotebookFragment page, String text) {
        ListView list = page.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Comment rows are the list's items themselves, so their text is read from the item
            // view.
            if (item instanceof RowComment2 && text((View) item).contains(text)) {
                return (RowComment2) item;
            }
        }
        // Null when no comment row holds the text, which lets waitFor conditions test for
        // presence.
        return null;
    }

    /** The chapter rows the page shows. */
    private static List<RowChapter> chapterRows(NotebookFragment page) {
        List<RowChapter> out = new ArrayList<RowChapter>();
        ListView list = page.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof RowChapterGroup) {
                // Chapter rows sit inside group items, under their linearLayout.
                ViewGroup rows = (ViewGroup) ((View) list.getItemAtPosition(i)).findViewById(R.id.linearLayout);
                for (int j = 0; j < rows.getChildCount(); j++) {
                    if (rows.getChildAt(j) instanceof RowChapter) {
                        out.add((RowChapter) rows.getChildAt(j));
                    }
                }
            }
        }
        return out;
    }

    private static List<String> chapterTitles(NotebookFragment page) {
        List<String> out = new ArrayList<String>();
        for (RowChapter row : chapterRows(page)) {
            // Titles come from each row's chapter, not from its text views.
            out.add(row.getChapter().title);
        }
        return out;
    }

    private static RowChapter chapterRow(NotebookFragment page, String title) {
        // Both lists below come from chapterRows in one order, so the title's index picks its row.
        waitFor(title, () -> chapterTitles(page).contains(title));
        return chapterRows(page).get(chapterTitles(page).indexOf(title));
    }

    /**
     * Puts a finger on the row, opens its spinner and picks the item, as a user does; the row is
     * looked up again while a reload has it off screen.
     */
    private static void pickInSpinner(Supplier<View> row, int index) {
        ListView[] popup = new ListView[1];
        waitFor("the spinner's list", () -> {
            View r = row.get();
            // A row detached by a reload is skipped, and the supplier is asked again for a fresh
            // one.
            if (!r.isAttachedToWindow()) {
                return false;
            }
            long t = SystemClock.uptimeMillis();
            // A down then cancel touches the row without making it a click.
            r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
            Spinner spinner = (Spinner) r.findViewById(R.id.spinner);
            spinner.performClick();
            idle();
            // The spinner's popup is a private field read by reflection; its list stays null until
            // the popup shows, which makes the condition retry.
            popup[0] = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(spinner, "mPopup"),
                    "getListView");
            return popup[0] != null;
        });
        // The index counts the popup list's children, i.e. the spinner's items as shown.
        popup[0].getChildAt(index).performClick();
        idle();
    }

    /** Picks an options menu item: the activity hands it to its page or fragments. */
    private static void pickMenu(Activity activity, int itemId) {
        // A RoboMenuItem carrying only the id, handed to the activity as the options panel would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
        idle();
    }

    /** In the chapter picker that shows: the notebook, then its chapter, then OK. */
    private static void pickChapter(String notebook, String chapter) {
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The OK button is enabled once the picker has loaded, so the lists are read only after
        // that.
        waitFor("chapter picker", () -> dialog.findViewById(R.id.tvOk).isEnabled());
        for (int id : new int[] {R.id.province, R.id.city}) {
            ListView list = (ListView) dialog.findViewById(id);
            idle();
            for (int i = 0; i < list.getCount(); i++) {
                // The province list holds notebook titles and the city list chapter titles; every
                // row equal to the wanted title is clicked, notebook first so its chapters load.
                if (list.getItemAtPosition(i).equals(id == R.id.city ? chapter : notebook)) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
        }
        dialog.findViewById(R.id.tvOk).performClick();
        idle();
    }

    /** Types into the text field of the dialog that shows, and confirms it. */
    private static void enterInDialog(String text) {
        idle();
        // The first EditText found in the latest dialog's window.
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        confirm();
    }

    private static EditText editText(View view) {
        // Depth first, in child order; the view itself is checked only after its children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private static void confirm() {
        // Idles first so the dialog is showing, and again after the click so its handlers run.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
