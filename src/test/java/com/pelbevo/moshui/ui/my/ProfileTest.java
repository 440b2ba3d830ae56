/*
 * Drives the profile screens end to end on Robolectric against the notes server held in `server`:
 * another user's homepage with follows, mentions and notebooks; editing and saving the basic and
 * other-info tabs; pickers that outlive activity recreation; refusals of bad input; and a cover
 * and an avatar uploaded from the gallery. Tests seed accounts and posts with call(token, method,
 * path, key/value pairs...), open screens from the TopActivity menu, launch each intent a screen
 * starts, and check both the views and the server's Store. The photo helper sets up the device's
 * gallery, storage and GL so FilterActivity can run on the host.
 */
package com.pelbevo.moshui.ui.my;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.row.RowCommonArrow;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.MenuFragment;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.newdrop.FilterActivity;
import com.pelbevo.moshui.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import notesserver.FileStore;
import notesserver.NotesServer;
import notesserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * instrumentedPackages makes Robolectric instrument the GPUImage library's classes, which
 * ShadowCapture needs before it can replace GPUImageView.capture().
 */
@Config(shadows = ProfileTest.ShadowCapture.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class ProfileTest extends PeopleTestBase {

    /**
     * GPUImage's capture reads the shown picture back from OpenGL, which the host lacks: this
     * gives a picture of the view's size, as the device would.
     */
    @Implements(GPUImageView.class)
    public static class ShadowCapture extends ShadowViewGroup {
        /**
         * The real GPUImageView behind this shadow, injected by Robolectric; its size sets the
         * captured picture's size.
         */
        @RealObject
        private GPUImageView mView;

        @Implementation
        protected Bitmap capture() {
            // Math.max keeps each side at least 1, since createBitmap refuses a zero width or
            // height, which a view not yet laid out reports.
            Bitmap b = Bitmap.createBitmap(Math.max(1, mView.getWidth()), Math.max(1, mView.getHeight()),
                    Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFF808080);
            return b;
        }
    }

    /**
     * Bob renames himself Bob, mentions carol in a drop, makes one public notebook, then follows
     * alice. Alice's page must count him, lead through her follower list to his page, let her
     * follow him, and open carol's page and his notebook list from there.
     */
    @Test
    public void homepageOfAnotherUserShowsDropsAndFollows() {
        String bob = register("bob", "bob-pw");
        call(bob, "POST", "profile", "screen_name", "Bob");
        register("carol", "carol-pw");
        call(bob, "POST", "status/create", "content", "hello [AT carol]carol[/AT]");
        call(bob, "POST", "note/create", "title", "Words", "description", "d", "is_private", "0", "sections", "a");
        TopActivity top = top("alice");
        // App.getMe() is read only here, after top("alice"), to give bob's follow alice's id.
        call(bob, "POST", "friend/create", "id", "" + App.getMe().user_id);

        MyHomepageFragment mine = menu(top, MenuFragment.ID_MYSELF, MyHomepageFragment.class);
        View header = mine.getListView();
        // Waiting on the follower count, not just the name, makes sure the header holds data that
        // includes bob's follow.
        waitFor("my page", () -> text(header, R.id.tvFollower).equals("1 followers"));
        assertText("alice", header, R.id.tvName);
        header.findViewById(R.id.tvFollower).performClick();
        // The follower count opens a CommonFragmentActivity holding MyFriendFragment, whose one
        // row is bob.
        CommonFragmentActivity friends = next(top, CommonFragmentActivity.class);
        MyFriendFragment followers = fragment(friends, MyFriendFragment.class);
        rows(followers, 1);
        clickRow(followers.getListView(), 0);

        // Bob's page: one row (his drop), his screen name, one notebook and no followers, since
        // alice has not yet followed him.
        CommonFragmentActivity bobs = next(friends, CommonFragmentActivity.class);
        MyHomepageFragment page = fragment(bobs, MyHomepageFragment.class);
        rows(page, 1);
        View v = page.getListView();
        assertText("Bob", v, R.id.tvName);
        assertText("1 notebooks", v, R.id.tvNote);
        assertText("0 followers", v, R.id.tvFollower);
        Store.Account b = server.store.findByLogin("bob");
        // Waits until bob's cover URL is in the app cache under the key made with 0, 0, so the
        // page has fetched the cover before the follow is tapped.
        waitFor("cover", () -> App.getCache().get(Utils.getCacheKey(Store.coverUrl(b.id), 0, 0)) != null);
        // Tapping the relationship icon makes alice follow bob: the count goes from 0 to 1 and the
        // server's Store records the follow.
        v.findViewById(R.id.ivRelationship).performClick();
        waitFor("follow", () -> text(v, R.id.tvFollower).equals("1 followers"));
        assertTrue(server.store.follows(App.getMe().user_id, b.id));

        // clickLink taps the mention in bob's drop; the page it opens must show carol's name.
        clickLink(v);
        MyHomepageFragment carol = fragment(next(bobs, CommonFragmentActivity.class), MyHomepageFragment.class);
        waitFor("carol", () -> text(carol.getListView(), R.id.tvName).equals("carol"));

        // The notebook count opens MyNotebook, listing the one notebook bob created.
        v.findViewById(R.id.tvNote).performClick();
        rows(fragment(next(bobs, CommonFragmentActivity.class), MyNotebook.class), 1);
    }

    /** alice's own page, opened from the menu once it shows her name; gives its list, header included. */
    private static View myPage(TopActivity top) {
        View header = menu(top, MenuFragment.ID_MYSELF, MyHomepageFragment.class).getListView();
        // Waiting on the name ensures alice's profile is in the header before callers tap its
        // buttons.
        waitFor("my page", () -> text(header, R.id.tvName).equals("alice"));
        return header;
    }

    /**
     * Bob's school gives the school search a known name to suggest. Alice then changes her name,
     * intro and gender, adds a tag, and picks a school, an exam and a place, then saves; the
     * header and the server's profile must hold every change.
     */
    @Test
    public void editProfileFromMyPage() {
        call(register("bob", "bob-pw"), "POST", "profile", "school", "北山大学附中");
        TopActivity top = top("alice");
        View header = myPage(top);
        header.findViewById(R.id.ivSetting).performClick();
        // started() gives the intent top started for MyInfoActivity; it is kept so deliverResult
        // can hand the saved result back later.
        Intent started = started(top, MyInfoActivity.class);
        MyInfoActivity info = launch(started);
        MyBasicInfoFragment basic = fragment(info, MyBasicInfoFragment.class);
        ((EditText) basic.getView().findViewById(R.id.etName)).setText("Alice W");
        ((EditText) basic.getView().findViewById(R.id.etIntro)).setText("notes every day");
        // One tap on the gender button; the saved profile must then carry gender 1.
        basic.getView().findViewById(R.id.ibGender).performClick();

        MyOtherInfoFragment other = fragment(info, MyOtherInfoFragment.class);
        SelectDialogFragment dialog = openTagDialog(info);
        // Position 2 is checked as well as her one existing tag, so after OK the server holds two
        // tags and the row reads 托福,GRE.
        dialog.mLv1.performItemClick(null, 2, 2);
        dialog.mTvOk.performClick();
        Store.Account a = server.store.findByLogin("alice");
        // Tags are posted from the dialog itself, before the profile is saved, so the server's
        // account is polled for them.
        waitFor("tags posted", () -> a.tagIds.size() == 2);
        assertEquals("托福,GRE", ((RowCommonArrow) other.getListAdapter().getItem(0)).getTextMiddle().toString());

        pick(info, other, 1, "北山大学附中", "北山", "北山大学"); // the last of two suggestions, typed on
        pick(info, other, 2, "My exam", "My exam"); // a new name

        ((RowCommonArrow) other.getListAdapter().getItem(3)).performClick();
        // idle() lets the fragment transaction run so the location SelectDialogFragment can be
        // found.
        idle();
        SelectDialogFragment places = fragment(info, SelectDialogFragment.class);
        assertEquals(info.getString(R.string.my_location), places.mTvTitle.getText().toString());
        choose(places.mLv1, 0);
        choose(places.mLv2, 0);
        choose(places.mLv1, 1); // another province: its city is still to be picked
        // OK now, with a province chosen but none of its cities, must leave the dialog added
        // rather than close it.
        places.mTvOk.performClick();
        idle();
        assertTrue(places.isAdded());
        // The second city of that province completes the choice; the saved profile then reads 上海
        // 徐汇区 with city_id 202.
        choose(places.mLv2, 1);
        places.mTvOk.performClick();
        idle();

        clickMenu(info, R.id.ok);
        // The test takes MyInfoActivity finishing as the sign that the save is done.
        waitFor("saved", info::isFinishing);
        // Hands the finished activity's result to top, after which the header shows the new name
        // and intro.
        deliverResult(top, started, info);
        assertText("Alice W", header, R.id.tvName);
        assertText("notes every day", header, R.id.tvIntro);
        // The profile is read back from the server with the app's token, to check what was stored
        // field by field.
        JsonObject p = call(App.getToken(), "GET", "profile").getAsJsonObject("item");
        assertEquals("Alice W", p.get("screen_name").getAsString());
        assertEquals(1, p.get("gender").getAsInt());
        assertEquals("北山大学附中", p.get("school").getAsString());
        assertEquals("My exam", p.get("exam").getAsString());
        assertEquals("上海 徐汇区", p.get("province").getAsString() + " " + p.get("city").getAsString());
        assertEquals(202, p.get("city_id").getAsInt());
    }

    /** Opens the tags dialog from the other-info tab's tags row, once it shows the user's one tag. */
    private static SelectDialogFragment openTagDialog(MyInfoActivity info) {
        RowCommonArrow tags = (RowCommonArrow) fragment(info, MyOtherInfoFragment.class).getListAdapter().getItem(0);
        // Waits for the row to show the one tag already on the server, so its data has loaded
        // before it is tapped.
        waitFor("tags", () -> tags.getTextMiddle().toString().equals("托福"));
        tags.performClick();
        idle();
        SelectDialogFragment dialog = fragment(info, SelectDialogFragment.class);
        // The test takes the OK button becoming enabled as the sign that the tag list has loaded.
        waitFor("tag list", () -> dialog.mTvOk.isEnabled());
        return dialog;
    }

    /** Picks a school or exam (row) through ChangeInfoFragment: types keys in turn and taps the last row. */
    private void pick(MyInfoActivity info, MyOtherInfoFragment other, int row, String name, String... keys) {
        ((RowCommonArrow) other.getListAdapter().getItem(row)).performClick();
        // The row starts a CommonFragmentActivity holding ChangeInfoFragment; its intent is kept
        // for deliverResult.
        Intent intent = started(info, CommonFragmentActivity.class);
        CommonFragmentActivity change = launch(intent);
        ChangeInfoFragment f = fragment(change, ChangeInfoFragment.class);
        // Each key is searched in turn, waiting for at least one suggestion before the next, e.g.
        // 北山 then 北山大学 for the school.
        for (String key : keys) {
            search(f, key);
            waitFor(key, () -> f.getListAdapter().getCount() > 0);
        }
        // The last row is tapped: for the school, the second of two suggestions; for the exam, the
        // entry that gives back the typed name.
        clickRow(f.getListView(), f.getListAdapter().getCount() - 1);
        deliverResult(info, intent, change);
        // The row on the other-info tab must now show the chosen name.
        assertEquals(name, ((RowCommonArrow) other.getListAdapter().getItem(row)).getTextMiddle().toString());
    }

    /** Taps a row of a list in a picker dialog. */
    private static void choose(ListView lv, int position) {
        // performItemClick gets a real row view from the adapter, with its position and id, as a
        // touch would; idle() then runs whatever the click posted.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
        idle();
    }

    /**
     * Each picker is opened and the activity is recreated, as on turning the phone, and the picker
     * must still work: the avatar chooser on my page and on the basic tab, the tag dialog, and the
     * place dialog.
     */
    @Test
    public void avatarTagAndPlaceDialogsOutliveTurning() {
        // A controller is built from top's intent so the activity can be recreated; setup() takes
        // it through create, start and resume.
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class, top("alice").getIntent()).setup();
        myPage(top.get()).findViewById(R.id.ivAvatar).performClick();
        idle();
        top.recreate();
        idle();
        // After recreate the latest dialog must still be the avatar chooser; its item 1 then
        // starts FilterActivity, the same item photo() uses for the gallery.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(top.get().getString(R.string.dialog_change_avatar), shadowOf(chooser).getTitle());
        shadowOf(chooser).clickOnItem(1);
        idle();
        started(top.get(), FilterActivity.class);

        myPage(top.get()).findViewById(R.id.ivSetting).performClick();
        ActivityController<MyInfoActivity> info = Robolectric.buildActivity(MyInfoActivity.class, started(top.get(), MyInfoActivity.class)).setup();
        idle();
        fragment(info.get(), MyBasicInfoFragment.class).getView().findViewById(R.id.ivAvatar).performClick();
        idle();
        info.recreate();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        started(info.get(), FilterActivity.class);

        openTagDialog(info.get());
        info.recreate();
        idle();
        // The recreated tag dialog is a new SelectDialogFragment, so it is looked up again and its
        // list awaited again.
        SelectDialogFragment tags = fragment(info.get(), SelectDialogFragment.class);
        waitFor("tag list", () -> tags.mTvOk.isEnabled());
        tags.mLv1.performItemClick(null, 2, 2);
        tags.mTvOk.performClick();
        Store.Account a = server.store.findByLogin("alice");
        // Position 2 of the list adds tag id 3 on the server.
        waitFor("tags posted", () -> a.tagIds.contains(3));

        ((RowCommonArrow) fragment(info.get(), MyOtherInfoFragment.class).getListAdapter().getItem(3)).performClick();
        idle();
        info.recreate();
        idle();
        // The place dialog, opened from row 3 and recreated, still works: province 1 and city 1
        // set city_id 202 on the activity's profile, before any save.
        SelectDialogFragment places = fragment(info.get(), SelectDialogFragment.class);
        choose(places.mLv1, 1);
        choose(places.mLv2, 1);
        places.mTvOk.performClick();
        assertEquals(202, info.get().getProfile().city_id);
    }

    /**
     * Checks on OK refuse an empty name, a 15-letter name and, with a 14-letter name, a 57-letter
     * intro, each with its own toast, and the screen stays open. Unchecking the only tag is
     * refused too, and the server keeps her name and her one tag.
     */
    @Test
    public void profileChecksRefuseBadNamesIntrosAndNoTags() {
        TopActivity top = top("alice");
        View header = myPage(top);
        header.findViewById(R.id.ivSetting).performClick();
        MyInfoActivity info = next(top, MyInfoActivity.class);
        View basic = fragment(info, MyBasicInfoFragment.class).getView();
        EditText name = (EditText) basic.findViewById(R.id.etName);
        EditText intro = (EditText) basic.findViewById(R.id.etIntro);
        String[] names = {"", "abcdefghijklmno", "abcdefghijklmn"}; // empty, 15, 14
        // The third intro is 57 'y's; the first two intros are empty, so only the name is at fault
        // in those cases.
        String[] intros = {"", "", new String(new char[57]).replace('\0', 'y')};
        int[] refusals = {R.string.error_username_null, R.string.error_username_oversize, R.string.error_intro_oversize};
        // Case i pairs names[i] and intros[i] with the toast refusals[i]; e.g. i = 2 passes the
        // 14-letter name and fails on the intro.
        for (int i = 0; i < 3; i++) {
            name.setText(names[i]);
            intro.setText(intros[i]);
            clickMenu(info, R.id.ok);
            assertEquals(info.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(info.isFinishing());
        }

        SelectDialogFragment dialog = openTagDialog(info);
        dialog.mLv1.performItemClick(null, 0, 0); // unchecks the one tag
        dialog.mTvOk.performClick();
        assertEquals(info.getString(R.string.error_selection_null), ShadowToast.getTextOfLatestToast());
        // Nothing reached the server: the name is still alice and one tag remains.
        Store.Account a = server.store.findByLogin("alice");
        assertEquals("alice", a.screenName);
        assertEquals(1, a.tagIds.size());
    }

    /**
     * A mention of a name no user has shows error_no_user. After ghostly registers, a search for
     * ghost finds that account, but the page must still refuse, since the name differs.
     */
    @Test
    public void mentionOfUnknownNameShowsNoUser() {
        TopActivity top = top("alice");
        call(App.getToken(), "POST", "status/create", "content", "hi [AT ghost]ghost[/AT]");
        MyHomepageFragment mine = menu(top, MenuFragment.ID_MYSELF, MyHomepageFragment.class);
        rows(mine, 1);
        clickLink(mine.getListView());
        next(top, CommonFragmentActivity.class);
        waitFor("refusal", () -> top.getString(R.string.error_no_user).equals(ShadowToast.getTextOfLatestToast()));

        register("ghostly", "ghostly-pw"); // found by the name, but named otherwise
        // reset() clears the first toast so the second wait can only pass on a new one.
        ShadowToast.reset();
        clickLink(mine.getListView());
        next(top, CommonFragmentActivity.class);
        waitFor("refusal again", () -> top.getString(R.string.error_no_user).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A cover from my page and an avatar from the basic tab, each through the gallery and the
     * filter screen. The server must store exactly the bytes the filter produced, and the app must
     * cache the image under its new URL.
     */
    @Test
    public void coverOnMyPageAndAvatarOnBasicTabFromGallery() throws Exception {
        TopActivity top = top("alice");
        View header = myPage(top);
        Store.Account a = server.store.findByLogin("alice");

        header.findViewById(R.id.ivCover).performClick();
        byte[] sent = photo(top, "cover.jpg");
        // coverPath is set once the upload lands; the stored file is then compared byte for byte
        // with the filtered picture.
        waitFor("cover", () -> a.coverPath != null);
        assertArrayEquals(sent, server.files.get(NotesServer.NOTES_HOST, a.coverPath).data);
        // FileStore.url turns the stored path into the URL the app loads, which is also the base
        // of the cache key.
        String cover = FileStore.url(NotesServer.NOTES_HOST, a.coverPath);
        waitFor("new cover shown", () -> App.getCache().get(Utils.getCacheKey(cover, 0, 0)) != null);

        header.findViewById(R.id.ivSetting).performClick();
        MyInfoActivity info = next(top, MyInfoActivity.class);
        fragment(info, MyBasicInfoFragment.class).getView().findViewById(R.id.ivAvatar).performClick();
        sent = photo(info, "avatar.jpg");
        waitFor("avatar", () -> a.avatarPath != null);
        assertArrayEquals(sent, server.files.get(NotesServer.NOTES_HOST, a.avatarPath).data);
        String avatar = FileStore.url(NotesServer.NOTES_HOST, a.avatarPath);
        waitFor("new avatar shown", () -> App.getCache().get(Utils.getCacheKey(avatar, 0, 0)) != null);
    }

    /**
     * Picks the gallery in the dialog now open, hands FilterActivity the picture the gallery returns
     * (a new JPEG file of that name), skips the filter and hands the filtered picture back; gives
     * the bytes of that picture. (The camera's path needs the device's media store.)
     */
    private byte[] photo(FragmentActivity host, String picked) throws Exception {
        idle();
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so this reports OpenGL ES
        // 2.0; it is set before the filter screen starts.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // The gallery path needs external storage reading as mounted and the Pictures folder in
        // place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        ShadowPackageManager pm = shadowOf(host.getPackageManager());
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "device.apps";
        app.activityInfo.name = "device.apps.Picture";
        // Registers an activity for ACTION_PICK so the gallery intent resolves.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), app);

        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        Intent filterIntent = started(host, FilterActivity.class);
        FilterActivity filter = launch(filterIntent);
        // FilterActivity starts the gallery itself when it launches; that intent is taken so it
        // can be answered.
        Intent device = shadowOf(filter).getNextStartedActivity();
        File picture = new File(Environment.getExternalStorageDirectory(), picked);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A 64×48 JPEG written under external storage comes back to the filter as the gallery's
        // result, by file Uri.
        shadowOf(filter).receiveResult(device, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        CountDownLatch loaded = new CountDownLatch(1); // GPUImage loads the picture in the background
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so countDown runs only after the
        // tasks queued before it; await gives up after 60 seconds without failing.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await(60, TimeUnit.SECONDS);
        idle();
        filter.findViewById(R.id.skip).performClick();
        idle();
        // The filter's result carries the filtered file's Uri under filtered_image_uri; reading
        // that file gives the bytes the upload must match.
        Uri filtered = shadowOf(filter).getResultIntent().getParcelableExtra("filtered_image_uri");
        // Handing the result to host starts the upload that the caller then waits for.
        deliverResult(host, filterIntent, filter);
        return Files.readAllBytes(new File(filtered.getPath()).toPath());
    }
}
