/*
 * Runs the app's drop screens against the test server. The @Before method registers an editor with
 * a notebook, and bob. signInFollowingBob then signs alice in to the main screen, after she
 * follows both. Tests seed drops, comments and notebook filings by server calls, drive the UI with
 * simulated clicks, pulls and touches, and wait for asynchronous loads with waitFor. Helpers find
 * rows by scrolling the list, fake a pull gesture, and fake a held record button that writes a
 * small 3GPP file. Another helper posts a multipart drop through an HTTP proxy aimed at the
 * server's port.
 */
package com.pelbevo.moshui.ui.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbevo.moshui.AppTestBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.row.CollectorsBar;
import com.pelbevo.moshui.row.ReplyBar;
import com.pelbevo.moshui.row.RowComment2;
import com.pelbevo.moshui.row.SearchBar;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.ViewAdapter;
import com.pelbevo.moshui.ui.notebook.NotebookNewActivity;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.widget.TweetImageView;
import com.pelbevo.moshui.widget.TweetSpan;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import notesserver.FileStore;

import org.apache.commons.io.FileUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The drop jobs from the app's start: timeline, discovery, a drop's page with its comments,
 * deleting one's own drop, retweeting, the photo viewer. The helpers serve NewDropTest too.
 */
public class DropsTest extends AppTestBase {

    /**
     * Tokens of bob and the editor, and the id of the editor's notebook, all set anew before each
     * test.
     */
    private String bob;
    private String editor;
    private String note;

    /** Bob, whom alice follows, and an editor with a notebook that she follows, as set-up users do. */
    @Before
    public void accounts() {
        editor = register("editor", "editor-pw");
        // The notebook gets one section, named "first"; tests file drops into it by looking up
        // that section's id.
        note = call(editor, "POST", "note/create", "title", "Welcome", "sections", "first")
                .getAsJsonObject("item").get("note_id").getAsString();
        bob = register("bob", "bob-pw1");
    }

    @Test
    public void timelineShowsFollowedDropsNewestFirstPagesBothWaysAndOpensDropAndAuthor() throws IOException {
        // The oldest drop carries a photo and a 2-second voice. Twenty-four drops from the loop
        // and one more after it make 25 newer drops, so the first page of 25 leaves the photo drop
        // for the next, older page.
        int photoDrop = postDrop(bob, "old one", threeGpp(2000));
        call(bob, "POST", "reply/create", "regarding_id", String.valueOf(photoDrop), "content", "first!");
        for (int i = 1; i < 25; i++) {
            call(bob, "POST", "status/create", "content", "drop " + i);
        }
        // This drop carries topic, mention and notebook markup. The row shows them as #tea#,
        // @editor and the notebook title, with one TweetSpan each.
        call(bob, "POST", "status/create", "content", "[T]tea[/T] with [AT editor]editor[/AT] in [N p=" + note + "]Welcome[/N]");
        TopActivity top = signInFollowingBob();
        TimeLineFragment tl = (TimeLineFragment) top.getPagerAdapter().getSelected();
        waitFor("newest page", () -> tl.getListAdapter().getCount() == 25);
        PullToRefreshListView ptr = (PullToRefreshListView) tl.getView().findViewById(R.id.pullToRefreshListView);
        View newest = row(ptr, 0);
        TextView text = (TextView) newest.findViewById(R.id.text);
        assertEquals("#tea# with @editor in  Welcome ", text.getText().toString());
        assertEquals(3, ((Spanned) text.getText()).getSpans(0, text.length(), TweetSpan.class).length);
        assertEquals("bob", ((TextView) newest.findViewById(R.id.author_name)).getText().toString());
        assertEquals(View.GONE, newest.findViewById(R.id.img).getVisibility());

        // Pulling from the end loads the one older drop, so the count goes from 25 to 26.
        pull(ptr, true);
        waitFor("older page", () -> tl.getListAdapter().getCount() == 26);
        // Position 25 is the 26th item, the photo drop. Its comment count of 1 comes from bob's
        // reply above.
        View old = row(ptr, 25);
        assertEquals("old one", ((TextView) old.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, old.findViewById(R.id.voiceDrop).getVisibility());
        assertEquals("1", ((TextView) old.findViewById(R.id.comment)).getText().toString());
        assertEquals(View.VISIBLE, old.findViewById(R.id.img).getVisibility());
        old.findViewById(R.id.avatar).performClick();
        Intent author = started(top, CommonFragmentActivity.class);
        assertEquals("bob", IntentUtils.getExtra(author, User.class).login_name);
        ListView lv = ptr.getRefreshableView();
        // The list position is the adapter position plus the header rows that ListView counts.
        lv.performItemClick(old, 25 + lv.getHeaderViewsCount(), 0);
        // The drop is handed to its page as a JSON string extra.
        Tweet opened = new Gson().fromJson(started(top, DropDetailActivity.class).getStringExtra("tweet"), Tweet.class);
        assertEquals(photoDrop, opened.post_id);

        call(bob, "POST", "status/create", "content", "newer");
        // A pull from the top fetches the newer drop and puts it first.
        pull(ptr, false);
        waitFor("newer drop", () -> tl.getListAdapter().getCount() == 27);
        assertEquals("newer", ((Tweet) tl.getListAdapter().getItem(0)).data.text);
    }

    @Test
    public void discoveryListsEveryonesDropsSearchesByKeyAndResetsWhenTheKeyIsCleared() {
        call(bob, "POST", "status/create", "content", "green tea");
        call(editor, "POST", "status/create", "content", "black coffee");
        TopActivity top = signInFollowingBob();
        // Tab 1 is discovery, which lists everyone's drops. It includes the editor's, although
        // alice does not follow the editor.
        top.getSupportActionBar().getTabAt(1).select();
        idle();
        DiscoveryFragment discovery = (DiscoveryFragment) top.getPagerAdapter().getSelected();
        waitFor("public drops", () -> discovery.getListAdapter().getCount() == 2);

        SearchBar bar = find(discovery.getView(), SearchBar.class);
        ((EditText) bar.findViewById(R.id.text)).setText("coffee");
        bar.findViewById(R.id.search).performClick();
        // The search leaves only the drop whose text holds the key.
        waitFor("found", () -> discovery.getListAdapter().getCount() == 1
                && "black coffee".equals(((Tweet) discovery.getListAdapter().getItem(0)).data.text));
        // Clearing the key brings back the full list of two.
        bar.findViewById(R.id.clear).performClick();
        waitFor("all again", () -> discovery.getListAdapter().getCount() == 2);
    }

    @Test
    public void photoViewerShowsTheCachedPhotoZoomableAndSavesItUnderPicturesOnlyWithStorage() throws IOException {
        // This drop has a photo and no voice.
        postDrop(bob, "look", null);
        TopActivity top = signInFollowingBob();
        TimeLineFragment tl = (TimeLineFragment) top.getPagerAdapter().getSelected();
        waitFor("drop", () -> tl.getListAdapter().getCount() == 1);
        TweetImageView photo = (TweetImageView) row((PullToRefreshListView) tl.getView()
                .findViewById(R.id.pullToRefreshListView), 0).findViewById(R.id.img);
        // The viewer shows the bitmap the row already holds, so the tap waits until that bitmap is
        // loaded.
        waitFor("photo", photo::isBitmapReady);
        photo.performClick();
        PhotoViewActivity viewer = next(top, PhotoViewActivity.class);
        ImageView shown = (ImageView) viewer.findViewById(R.id.iv_photo);
        // The viewer holds the very same Bitmap instance as the row.
        assertSame(((BitmapDrawable) photo.getDrawable()).getBitmap(), ((BitmapDrawable) shown.getDrawable()).getBitmap());
        assertEquals(ImageView.ScaleType.MATRIX, shown.getScaleType());

        Button save = find(viewer.findViewById(android.R.id.content), Button.class);
        // Storage is not mounted yet, so the first save is refused with a toast; mounting it lets
        // the second save succeed.
        save.performClick();
        assertEquals(viewer.getString(R.string.error_no_sdcard), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        save.performClick();
        assertEquals(viewer.getString(R.string.ok_picture_saved), ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "imoshui/1.png");
        assertTrue(saved.length() > 0);
    }

    @Test
    public void commentsRefuseEmptyTextAndShortVoiceAndShowTheServersRefusal() throws IOException {
        int drop = call(bob, "POST", "status/create", "content", "soon gone").getAsJsonObject("item").get("post_id").getAsInt();
        TopActivity top = signInFollowingBob();
        DropDetailActivity detail = launch(tapRow(top, 0));
        DropDetailFragment f = (DropDetailFragment) detail.getSupportFragmentManager().getFragments().get(0);
        ReplyBar bar = (ReplyBar) detail.findViewById(R.id.replyBar);
        bar.findViewById(R.id.send).performClick();
        // Sending with an empty text box is refused with the comment-null toast.
        assertEquals(detail.getString(R.string.error_comment_null), ShadowToast.getTextOfLatestToast());

        bar.findViewById(R.id.switch_to_voice).performClick();
        // A 1200 ms recording is rejected as too short; the 2000 ms one in the next test is
        // accepted.
        record(bar.findViewById(R.id.record), 1200);
        assertEquals(detail.getString(R.string.error_voice_too_short), ShadowToast.getTextOfLatestToast());

        // The drop is deleted at the server after its page has opened, so the comment sent next
        // fails there.
        call(bob, "GET", "status/destroy/" + drop);
        bar.findViewById(R.id.switch_to_text).performClick();
        ((EditText) bar.findViewById(R.id.editText)).setText("still there?");
        bar.findViewById(R.id.send).performClick();
        // The server's error text reaches the user as a toast. No comment row is added, and the
        // server holds no reply.
        waitFor("refusal", () -> ("no such drop: " + drop).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, comments(f).size());
        assertEquals(0, call(bob, "GET", "reply/all").get("total").getAsInt());
    }

    @Test
    public void dropDetailShowsNotebooksAndCommentsTakesTextReplyAndVoiceCommentsDeletesOwnAndShares() throws IOException {
        int drop = call(bob, "POST", "status/create", "content", "hello").getAsJsonObject("item").get("post_id").getAsInt();
        // Bob's own comment is the one comment row the page waits for below.
        call(bob, "POST", "reply/create", "regarding_id", String.valueOf(drop), "content", "bob says");
        String section = call(editor, "GET", "note/section/show/" + note).getAsJsonArray("items").get(0)
                .getAsJsonObject().get("section_id").getAsString();
        // Filing the drop into the editor's notebook is what makes the notebook bar show an
        // avatar.
        call(editor, "POST", "note/fav/create", "post_id", String.valueOf(drop), "section_id", section);
        TopActivity top = signInFollowingBob();
        DropDetailActivity detail = launch(tapRow(top, 0));
        DropDetailFragment f = (DropDetailFragment) detail.getSupportFragmentManager().getFragments().get(0);
        waitFor("comments", () -> comments(f).size() == 1);
        // Item 1 of the page's adapter is the bar of notebooks that hold the drop.
        CollectorsBar notebooks = (CollectorsBar) f.getListAdapter().getItem(1);
        waitFor("notebook", () -> notebooks.findViewById(R.id.avatar1).getVisibility() == View.VISIBLE);

        ReplyBar bar = (ReplyBar) detail.findViewById(R.id.replyBar);
        ((EditText) bar.findViewById(R.id.editText)).setText("nice");
        bar.findViewById(R.id.send).performClick();
        waitFor("text comment", () -> comments(f).size() == 2);
        assertEquals(detail.getString(R.string.ok_comment_posted), ShadowToast.getTextOfLatestToast());

        // The comment rows run newest first, so row 1 is bob's. Its reply button shows the
        // reply-to strip.
        comments(f).get(1).findViewById(R.id.reply).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.flReplyTo).getVisibility());
        ((EditText) bar.findViewById(R.id.editText)).setText("sure");
        bar.findViewById(R.id.send).performClick();
        waitFor("reply", () -> comments(f).size() == 3);
        // The reply is now the newest, row 0, and is labelled with the user it answers.
        assertEquals(detail.getString(R.string.reply_to, "bob"),
                ((TextView) comments(f).get(0).findViewById(R.id.replyTo)).getText().toString());

        bar.findViewById(R.id.switch_to_voice).performClick();
        record(bar.findViewById(R.id.record), 2000);
        waitFor("voice comment", () -> comments(f).size() == 4);
        // A 2000 ms recording is shown as "2 s".
        assertEquals("2 s", ((TextView) comments(f).get(0).findViewById(R.id.seconds)).getText().toString());
        // Every media source reports 2000 ms, so running the looper that long plays a clip to its
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        View clip = comments(f).get(0).findViewById(R.id.voiceComment);
        View playing = clip.findViewById(R.id.playing);
        for (int i = 0; i < 2; i++) { // played to its end, it plays again on the next tap
            clip.performClick();
            idle();
            assertEquals(View.VISIBLE, playing.getVisibility());
            // Advancing the main looper 2000 ms ends the clip, which hides the playing indicator.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(View.INVISIBLE, playing.getVisibility());
        }

        // This deletes row 0, the voice comment alice just posted.
        comments(f).get(0).findViewById(R.id.delete).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> comments(f).size() == 3);
        // The server keeps three replies: bob's, alice's text comment and her reply.
        assertEquals(3, call(bob, "GET", "reply/status/" + drop).get("total").getAsInt());

        // Sharing sends the drop's text in an ACTION_SEND intent.
        clickMenu(detail, R.id.share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dropPageTurnedKeepsOnePageAndTheNotebookOfferAndFilingKeepsTheComments() {
        int drop = call(bob, "POST", "status/create", "content", "hello").getAsJsonObject("item").get("post_id").getAsInt();
        call(bob, "POST", "reply/create", "regarding_id", String.valueOf(drop), "content", "bob says");
        TopActivity top = signInFollowingBob();
        // The page is built through a controller so it can be recreated, as on a device turn.
        ActivityController<DropDetailActivity> controller = Robolectric.buildActivity(DropDetailActivity.class, tapRow(top, 0)).setup();
        clickMenu(controller.get(), R.id.put_into_note);
        // Alice has no notebook of her own yet, so the request brings up an AlertDialog, the offer
        // to create one.
        waitFor("no notebook", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        controller.recreate();
        idle();
        DropDetailActivity detail = controller.get();
        // Recreation must not put a second detail fragment on top of the restored one.
        assertEquals(1, count(detail, DropDetailFragment.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        started(detail, NotebookNewActivity.class);

        DropDetailFragment f = (DropDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("comments", () -> comments(f).size() == 1);
        // App.getToken is alice's token, so she now owns a notebook with one section.
        call(App.getToken(), "POST", "note/create", "title", "Mine", "sections", "first");
        clickMenu(detail, R.id.put_into_note);
        // This time a picker dialog opens. Picking waits until its OK button is enabled.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor("chapter picker", () -> picker.findViewById(R.id.tvOk).isEnabled());
        // Each list, province and then city, gets its first entry picked, in that order.
        for (int id : new int[] {R.id.province, R.id.city}) {
            ListView list = (ListView) picker.findViewById(id);
            idle();
            list.performItemClick(list.getChildAt(0), 0, 0);
        }
        picker.findViewById(R.id.tvOk).performClick();
        // Filing puts the notebook bar at item 1, and the comment loaded earlier must remain.
        waitFor("filed", () -> f.getListAdapter().getItem(1) instanceof CollectorsBar);
        waitFor("comments kept", () -> comments(f).size() == 1);
    }

    @Test
    public void ownDropIsDeletedFromItsPageAndLeavesTheTimeline() {
        call(bob, "POST", "status/create", "content", "bob's");
        TopActivity top = signInFollowingBob();
        // Alice's drop is posted after sign-in, so only a pull from the top shows it.
        call(App.getToken(), "POST", "status/create", "content", "mine");
        TimeLineFragment tl = (TimeLineFragment) top.getPagerAdapter().getSelected();
        pull((PullToRefreshListView) tl.getView().findViewById(R.id.pullToRefreshListView), false);
        waitFor("own drop", () -> tl.getListAdapter().getCount() == 2);

        DropDetailActivity others = launch(tapRow(top, 1));
        // The delete item is hidden on bob's drop and shown on alice's own.
        assertFalse(menuItem(others, R.id.delete).isVisible());
        Intent opened = tapRow(top, 0);
        DropDetailActivity detail = launch(opened);
        assertTrue(menuItem(detail, R.id.delete).isVisible());
        clickMenu(detail, R.id.delete);
        waitFor("deleted", detail::isFinishing);
        assertEquals(detail.getString(R.string.ok_deleted), ShadowToast.getTextOfLatestToast());
        // The detail's result is handed back to the main screen by hand. The count is then checked
        // at once, with no wait, and bob's drop is left.
        deliverResult(top, opened, detail);
        assertEquals(1, tl.getListAdapter().getCount());
        assertEquals("bob's", ((Tweet) tl.getListAdapter().getItem(0)).data.text);
        // status/public counts the drops at the server; only bob's is left.
        assertEquals(1, call(bob, "GET", "status/public").get("total").getAsInt());
    }

    @Test
    public void retweetWithPickedTopicAndUserIsPostedCountedAndOpensTheOriginal() {
        int drop = call(bob, "POST", "status/create", "content", "original").getAsJsonObject("item").get("post_id").getAsInt();
        TopActivity top = signInFollowingBob();
        Intent opened = tapRow(top, 0);
        DropDetailActivity detail = launch(opened);
        clickMenu(detail, R.id.retweet);
        Intent retweetIntent = started(detail, RetweetActivity.class);
        RetweetActivity retweet = launch(retweetIntent);
        ((EditText) retweet.findViewById(R.id.editText)).setText("so true ");

        retweet.findViewById(R.id.topic).performClick();
        Intent topicIntent = started(retweet, CommonFragmentActivity.class);
        ActivityController<CommonFragmentActivity> picker = Robolectric.buildActivity(CommonFragmentActivity.class, topicIntent);
        // The picker is told its caller before it is set up, so it can return its pick as a
        // result.
        shadowOf(picker.get()).setCallingActivity(retweet.getComponentName());
        // The picker is turned before the pick: the restored list is the only one, and it picks.
        CommonFragmentActivity topics = picker.setup().recreate().get();
        idle();
        // Exactly one non-null fragment remains after the turn.
        assertEquals(1, topics.getSupportFragmentManager().getFragments().stream().filter(Objects::nonNull).count());
        ListFragment topicList = (ListFragment) topics.getSupportFragmentManager().getFragments().get(0);
        ((EditText) find(topicList.getView(), SearchBar.class).findViewById(R.id.text)).setText("tea");
        pick(topicList, 0);
        // deliverResult passes the picker's result back to the retweet screen, which appends the
        // pick to its text.
        deliverResult(retweet, topicIntent, topics);

        retweet.findViewById(R.id.at).performClick();
        Intent userIntent = started(retweet, CommonFragmentActivity.class);
        CommonFragmentActivity users = launchForResult(retweet, userIntent);
        pick((ListFragment) users.getSupportFragmentManager().getFragments().get(0), 0);
        deliverResult(retweet, userIntent, users);
        // Picks are appended as #topic# and @user, each followed by a space.
        assertEquals("so true #tea# @bob ", ((EditText) retweet.findViewById(R.id.editText)).getText().toString());

        clickMenu(retweet, R.id.ok);
        waitFor("retweet posted", retweet::isFinishing);
        assertEquals(retweet.getString(R.string.ok_retweet_posted), ShadowToast.getTextOfLatestToast());
        JsonObject posted = call(bob, "GET", "status/user/" + server.store.findByLogin("alice").id)
                .getAsJsonArray("items").get(0).getAsJsonObject();
        // At the server the picks are stored as [T] and [AT] markup.
        assertEquals("so true [T]tea[/T] [AT bob]bob[/AT] ", posted.getAsJsonObject("data").get("text").getAsString());
        // The retweet refers to the original drop and raises its repost count to 1.
        assertEquals(drop, posted.getAsJsonObject("regarding").get("post_id").getAsInt());
        assertEquals(1, call(bob, "GET", "status/show/" + drop).getAsJsonObject("item").get("repost_count").getAsInt());

        deliverResult(detail, retweetIntent, retweet);
        assertEquals("1", ((TextView) detail.findViewById(R.id.retweet)).getText().toString());
        // Home on the detail page ends it, and its result is then passed to the main screen.
        detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        deliverResult(top, opened, detail);
        TimeLineFragment tl = (TimeLineFragment) top.getPagerAdapter().getSelected();
        // The retweet joins bob's drop on the timeline, which makes two items.
        waitFor("retweet on the timeline", () -> tl.getListAdapter().getCount() == 2);

        DropDetailActivity retweetPage = launch(tapRow(top, 0));
        // Row 0 is the retweet. Its link to the original opens a separate drop page, whose title
        // becomes bob once the original has loaded.
        retweetPage.findViewById(R.id.tvTurnToOriginal).performClick();
        DropDetailActivity original = next(retweetPage, DropDetailActivity.class);
        waitFor("original by id", () -> original.getSupportActionBar().getTitle() != null
                && "bob".contentEquals(original.getSupportActionBar().getTitle()));
        assertEquals("original", ((TextView) original.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void timelineVoiceClipsPauseSwitchReplayFollowTheirRowAndShowAFailedOne() throws IOException {
        // Two 3-second voice drops; below, all media reports a duration of 3000 ms.
        postDrop(bob, "first voice", threeGpp(3000));
        postDrop(bob, "second voice", threeGpp(3000));
        List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created is recorded, so the last one in the list is the one in use.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        TopActivity top = signInFollowingBob();
        TimeLineFragment tl = (TimeLineFragment) top.getPagerAdapter().getSelected();
        waitFor("drops", () -> tl.getListAdapter().getCount() == 2);
        PullToRefreshListView ptr = (PullToRefreshListView) tl.getView().findViewById(R.id.pullToRefreshListView);
        // Items run newest first, so item 0 is the second voice drop.
        Tweet second = (Tweet) tl.getListAdapter().getItem(0), first = (Tweet) tl.getListAdapter().getItem(1);
        View rowA = row(ptr, 0), a = rowA.findViewById(R.id.voiceDrop), b = row(ptr, 1).findViewById(R.id.voiceDrop);

        a.performClick();
        a.performClick(); // again while it loads
        idle();
        // Two taps during loading still leave the clip playing, not switched off.
        assertTrue(players.get(players.size() - 1).isPlaying());
        // A tap on a playing clip pauses it.
        a.performClick();
        assertFalse(players.get(players.size() - 1).isPlaying());
        // Playing b replaces the player that a used.
        b.performClick();
        idle();
        a.performClick(); // the paused clip again, after another
        idle();
        // This second tap pauses a again.
        a.performClick();
        assertFalse(players.get(players.size() - 1).isPlaying());

        a.performClick();
        // After 3000 ms the clip reaches its end, which clears isVoicePlaying on its drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(second.isVoicePlaying);
        a.performClick(); // after its end
        idle();
        assertTrue(players.get(players.size() - 1).isPlaying());

        tl.getListAdapter().getView(1, rowA, ptr.getRefreshableView()); // the list reuses A's row for the first drop
        a.performClick();
        idle();
        // The tap plays the drop now bound to the row, the first one, not the drop the row showed
        // before.
        assertTrue(first.isVoicePlaying);
        assertTrue(players.get(players.size() - 1).isPlaying());

        b.performClick();
        // A forced I/O error on the newest player makes b show the headset icon. Another tap plays
        // it again.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle();
        assertEquals(View.VISIBLE, b.findViewById(R.id.headset).getVisibility());
        b.performClick();
        idle();
        assertTrue(players.get(players.size() - 1).isPlaying());
        // Lets the last clip run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void aNewerRepostTakesTheRowOfOneWithoutQuotedTextAndShowsItsTextWithALink() {
        String tide = call(bob, "POST", "status/create", "content", "the tide").getAsJsonObject("item").get("post_id").getAsString();
        // The first repost of the tide drop has empty text; a repost of that repost, with the text
        // "again", follows.
        String bare = call(bob, "POST", "status/create", "regarding_id", tide, "content", "").getAsJsonObject("item").get("post_id").getAsString();
        call(bob, "POST", "status/create", "regarding_id", bare, "content", "again");
        TopActivity top = signInFollowingBob();
        TimeLineFragment tl = (TimeLineFragment) top.getPagerAdapter().getSelected();
        waitFor("timeline", () -> tl.getListAdapter().getCount() == 3);
        PullToRefreshListView ptr = (PullToRefreshListView) tl.getView().findViewById(R.id.pullToRefreshListView);
        // Row 0 reposts the one with empty text and hides the quoted original. The same row
        // position must show the quote once a newer repost takes it.
        assertEquals(View.GONE, row(ptr, 0).findViewById(R.id.tvOriginal).getVisibility());

        call(bob, "POST", "status/create", "regarding_id", tide, "content", "see http://www.notes.example/tide");
        pull(ptr, false);
        waitFor("newer repost", () -> tl.getListAdapter().getCount() == 4);
        View newest = row(ptr, 0);
        assertEquals(View.VISIBLE, newest.findViewById(R.id.tvOriginal).getVisibility());
        // The quoted original is shown as "@author: text".
        assertEquals("@bob: the tide", ((TextView) newest.findViewById(R.id.tvOriginal)).getText().toString());
        Spanned text = (Spanned) ((TextView) newest.findViewById(R.id.text)).getText();
        // The web address in the text becomes exactly one URLSpan.
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://www.notes.example/tide", links[0].getURL());
    }

    /** Taps the timeline row at that position; gives the intent of the drop's page it starts. */
    private Intent tapRow(TopActivity top, int position) {
        TimeLineFragment tl = (TimeLineFragment) top.getPagerAdapter().getSelected();
        // Waits until the list holds that position before tapping it.
        waitFor("timeline", () -> tl.getListAdapter().getCount() > position);
        PullToRefreshListView ptr = (PullToRefreshListView) tl.getView().findViewById(R.id.pullToRefreshListView);
        ListView lv = ptr.getRefreshableView();
        // The click position counts the header rows before the adapter position.
        lv.performItemClick(row(ptr, position), position + lv.getHeaderViewsCount(), 0);
        return started(top, DropDetailActivity.class);
    }

    /** Opens a picker started for a result; the host tells it who called. */
    public static CommonFragmentActivity launchForResult(Activity caller, Intent intent) {
        ActivityController<CommonFragmentActivity> controller = Robolectric.buildActivity(CommonFragmentActivity.class, intent);
        // The caller is set before setup, so the picker knows whom to return its pick to.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        controller.setup();
        idle();
        return controller.get();
    }

    /** Waits for the list's rows and taps the one at that position. */
    public static void pick(ListFragment list, int position) {
        waitFor("rows", () -> list.getListAdapter() != null && list.getListAdapter().getCount() > position);
        ListView lv = list.getListView();
        // The view argument is null, and the position includes the header rows.
        lv.performItemClick(null, position + lv.getHeaderViewsCount(), 0);
        idle();
    }

    /** The first view of that class under root. */
    public static <T extends View> T find(View root, Class<T> cls) {
        // Depth-first, in preorder: the root is checked itself, then each child subtree in order.
        // Returns null when nothing matches.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The comment rows of a drop's page, newest first. */
    private static List<View> comments(DropDetailFragment f) {
        // Only RowComment2 views are kept; the adapter also holds other rows, such as the notebook
        // bar.
        return ((ViewAdapter) f.getListAdapter()).getList().stream().filter(v -> v instanceof RowComment2)
                .collect(Collectors.toList());
    }

    /** Holds a record button: the microphone writes a voice of that length, the media framework reads it. */
    public static void record(View button, int millis) throws IOException {
        // Down and up share the down time t. The up's event time of t + millis gives the hold
        // length, so 1200 makes a 1.2 s hold.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Context app = RuntimeEnvironment.getApplication();
        // The file is put in the external cache when storage reads as mounted, and in the internal
        // cache otherwise.
        File file = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? app.getExternalCacheDir() : app.getCacheDir(), "voice.3gp");
        FileUtils.writeByteArrayToFile(file, threeGpp(millis));
        // Registering the path with the shadow media player gives the file that duration when the
        // app reads it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /** A 3GPP voice file of that length: its type and movie header boxes. */
    private static byte[] threeGpp(int millis) {
        // ftyp box: a size of 20, made of 4 bytes of size plus 4 of type plus the 12 bytes after
        // them. moov box: 36, its 8-byte header plus an mvhd of 28. The mvhd holds size, type, 8
        // zero bytes, a zero time and a timescale of 1000. Counting the duration, the buffer is 20
        // + 36 = 56 bytes.
        ByteBuffer b = ByteBuffer.allocate(56).putInt(20).put("ftyp3gp4".getBytes()).putInt(0).put("isom".getBytes());
        b.putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes()).putLong(0).putInt(0).putInt(1000);
        // With 1000 units per second, the duration field is in milliseconds, so 2000 reads as 2 s.
        return b.putInt(millis).array();
    }

    /** From the app's start to the main screen, for alice, who follows bob and the notebook. */
    private TopActivity signInFollowingBob() {
        String alice = register("alice", "secret1");
        call(alice, "POST", "note/follow/create", "id", note);
        // Bob's numeric id is taken from the server's store, since his token is not the id.
        call(alice, "POST", "friend/create", "id", String.valueOf(server.store.findByLogin("bob").id));
        return signIn("alice", "secret1", TopActivity.class);
    }

    /** The row view of the list item at that position, scrolled into view. */
    private static View row(PullToRefreshListView ptr, int position) {
        ListView lv = ptr.getRefreshableView();
        // setSelection scrolls the row into view, and 100 ms of looper time lets layout run before
        // the child is read.
        lv.setSelection(position + lv.getHeaderViewsCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The child index is the list position minus the first visible position. For example,
        // position 25 with one header and first visible 20 gives child 6.
        return lv.getChildAt(position + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    /**
     * The user's pull: down from the top of the list for newer items, up from its end for older
     * ones. The host lays the list out and delivers the touch events.
     */
    public static void pull(PullToRefreshListView ptr, boolean fromEnd) {
        // Waits until no refresh is running before the gesture starts.
        waitFor("a load to end", () -> !ptr.isRefreshing());
        ListView lv = ptr.getRefreshableView();
        if (fromEnd) {
            // Scrolling to the next-to-last list entry puts the list at its end.
            lv.setSelection(lv.getCount() - 2);
        } else {
            lv.setSelection(0);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Finger offsets: the down at 0, moves of 20, 60 and 600 pixels, and the release at 600.
        float[] dy = {0, 20, 60, 600, 600};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dy.length; i++) {
            // The events are 50 ms apart and start at y 150. From the end, the finger goes up:
            // 150, 130, 90, -450, -450; from the top it goes down by the same offsets.
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, 150 + (fromEnd ? -dy[i] : dy[i]), 0));
        }
        // The gesture must have started a refresh.
        assertEquals(PullToRefreshBase.State.REFRESHING, ptr.getState());
        idle();
    }

    /** Bob posts a drop with a photo, and a voice if given, as the app does: multipart status/create. */
    private int postDrop(String token, String text, byte[] voice) throws IOException {
        MultipartEntity body = new MultipartEntity();
        body.addPart("access_token", new StringBody(token));
        body.addPart("content", new StringBody(text));
        // The photo is a generated solid PNG from FileStore.
        body.addPart("photo", new ByteArrayBody(FileStore.solidPng(40, 0x3366CC), "p.png"));
        if (voice != null) {
            body.addPart("audio", new ByteArrayBody(voice, "v.3gp"));
        }
        // The request names the public host but goes through an HTTP proxy on the local server
        // port, so the server receives it under that host name.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://www.notes.example/v2.0/status/create")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", body.getContentType().getValue());
        body.writeTo(conn.getOutputStream());
        // The reply's item.post_id is the new drop's id.
        return JsonParser.parseReader(new InputStreamReader(conn.getInputStream())).getAsJsonObject()
                .getAsJsonObject("item").get("post_id").getAsInt();
    }
}
