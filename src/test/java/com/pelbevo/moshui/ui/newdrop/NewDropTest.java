/*
 * Exercises the new-drop screen on Robolectric against a faked device: before each test it sets
 * OpenGL, a media provider, mounted storage, and camera and gallery activities, while shadows
 * replace GPUImage's capture and file decoding. Each test signs alice in and opens NewDropActivity
 * from the main menu. Pictures come through the picture dialog and FilterActivity, with the
 * camera's file written by shoot() at a chosen EXIF orientation, and voice comes through
 * DropsTest.record. Most tests then press OK and check the screen, toasts, the server through
 * call(...) and the log. Recreation, drafts kept by back, auto-share to bound SNS accounts and
 * refusals are covered as well.
 */
package com.pelbevo.moshui.ui.newdrop;

import static com.pelbevo.moshui.ui.homepage.DropsTest.find;
import static com.pelbevo.moshui.ui.homepage.DropsTest.launchForResult;
import static com.pelbevo.moshui.ui.homepage.DropsTest.pick;
import static com.pelbevo.moshui.ui.homepage.DropsTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelbevo.moshui.AppTestBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.row.SearchBar;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.homepage.TimeLineFragment;
import com.pelbevo.moshui.util.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * A new drop from the main screen's menu: a picture from the camera or the gallery through the
 * filter screen, a voice, topics, a draft, sharing to bound SNS, and the rules they rest on.
 */
@Config(shadows = {NewDropTest.ShadowGPUImageView.class, NewDropTest.ShadowFileImageDecoder.class},
        instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class NewDropTest extends AppTestBase {

    /**
     * Stands in for GPUImage's OpenGL rendering, which the host cannot run: capture() gives the
     * picture the view shows, here a plain one of the view's size.
     */
    @Implements(GPUImageView.class)
    public static class ShadowGPUImageView extends ShadowViewGroup {
        /**
         * The real GPUImageView, injected by Robolectric; its width and height set the picture's
         * size.
         */
        @RealObject
        private GPUImageView mView;

        @Implementation
        protected Bitmap capture() {
            // At least 1 per side, since createBitmap refuses 0, which a view not yet measured
            // reports.
            Bitmap b = Bitmap.createBitmap(Math.max(mView.getWidth(), 1), Math.max(mView.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFF808080);
            return b;
        }
    }

    /**
     * The host decoding a picture file for an ImageView, which Robolectric's graphics leave undone
     * on this SDK: it reads the file as a stream, as it decodes other sources.
     */
    @Implements(ImageDecoder.class)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        /**
         * Replaces the native file-descriptor entry point: it opens a stream on the descriptor and
         * passes it, with a fresh scratch buffer, to the stream-based nCreate of
         * ShadowImageDecoder.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source src) throws IOException {
            return nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, src);
        }
    }

    /**
     * Stands in for the device's media provider, which the platform asks to scan the file an app
     * gives the camera (MediaStore.scanFile): it answers a content Uri for the file.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Maps each answered Uri to its file; being static, it lets a test look up the file the
         * app handed the camera, and nothing here clears it.
         */
        static final Map<Uri, File> FILES = new HashMap<Uri, File>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The Uri ends in FILES.size() + 1, so successive calls get 1, 2, 3 and, as the map
            // only grows, never reuse one.
            Uri uri = Uri.parse("content://media/external/images/media/" + (FILES.size() + 1));
            // arg is taken as the file's path; a test later writes the camera's picture into that
            // file.
            FILES.put(uri, new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations return no rows, no type, no Uri and zero changes.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The device's storage, OpenGL ES 2.0, media provider, camera and gallery. */
    @Before
    public void device() {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
        // Registers MediaProvider under the media authority so MediaStore's calls reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both the capture and the pick action resolve to one activity, so the app finds a camera
        // and a gallery; the last test removes the capture entry to reach its no-camera refusal.
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = "host.camera";
            info.activityInfo.name = "host.camera.Main";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
    }

    // A camera photo taken upright (EXIF 6), a 2-second voice, a topic found by searching tea, and
    // typed text are posted. The timeline then shows one drop with the topic tagged in its text,
    // an uploaded photo path and 2.0 seconds of audio.
    @Test
    public void newDropWithCameraPhotoVoiceTopicAndTextIsPostedAndOnTheTimeline() throws IOException {
        TopActivity top = signInToTop("alice", "secret1");
        clickMenu(top, R.id.new_drop);
        Intent newDropIntent = shadowOf(top).getNextStartedActivity();
        NewDropActivity newDrop = launch(newDropIntent);
        // Item 0 of the picture dialog is the camera; FilterActivity then starts the camera with
        // an EXTRA_OUTPUT Uri from MediaProvider.
        Intent filterIntent = attach(newDrop, 0);
        FilterActivity filter = launch(filterIntent);
        Intent camera = shadowOf(filter).getNextStartedActivity();
        // FILES maps that Uri back to its file, which gets orientation 6 before the result
        // arrives; the result has no data, since the file itself holds the picture.
        shoot(MediaProvider.FILES.get(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 6);
        shadowOf(filter).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        filter.findViewById(R.id.skip).performClick();
        // Orientation 6 comes back from the filter as need_rotate 90.
        assertEquals(90, shadowOf(filter).getResultIntent().getIntExtra("need_rotate", 0));
        assertFalse(ShadowToast.showedToast(filter.getString(R.string.error_general)));
        deliverResult(newDrop, filterIntent, filter);

        // record holds the button for 2000 ms; the posted audio lasts 2.0 seconds.
        record(newDrop.findViewById(R.id.recordBtn), 2000);
        ((EditText) newDrop.findViewById(R.id.editText)).setText("my tea ");
        newDrop.findViewById(R.id.topic).performClick();
        Intent topicIntent = shadowOf(newDrop).getNextStartedActivity();
        // The topic picker opens for result; typing tea into its search bar and picking row 0 adds
        // the topic, so the text becomes "my tea [T]tea[/T] ".
        CommonFragmentActivity topics = launchForResult(newDrop, topicIntent);
        ListFragment topicList = (ListFragment) topics.getSupportFragmentManager().getFragments().get(0);
        ((EditText) find(topicList.getView(), SearchBar.class).findViewById(R.id.text)).setText("tea");
        pick(topicList, 0);
        deliverResult(newDrop, topicIntent, topics);

        clickMenu(newDrop, R.id.ok);
        // Posting finishes the screen, so the test waits on isFinishing; the result handed to top
        // then brings the drop onto the timeline.
        waitFor("posted", newDrop::isFinishing);
        assertTrue(ShadowToast.showedToast(newDrop.getString(R.string.ok_drop_posted)));
        deliverResult(top, newDropIntent, newDrop);
        TimeLineFragment tl = (TimeLineFragment) top.getPagerAdapter().getSelected();
        waitFor("on the timeline", () -> tl.getListAdapter().getCount() == 1);
        Tweet posted = (Tweet) tl.getListAdapter().getItem(0);
        assertEquals("my tea [T]tea[/T] ", posted.data.text);
        assertTrue(posted.data.photo.original.startsWith("uploads/photos/"));
        assertEquals(2.0, posted.data.audio.duration, 0.01);
    }

    // Recreating the screen must not add a second EditorFragment, neither at once nor after a
    // picture and a voice are attached. The recreated screen keeps the voice and posts both photo
    // and audio.
    @Test
    public void recreatedNewDropKeepsOneEditorItsDialogPictureAndVoice() throws IOException {
        TopActivity top = signInToTop("alice", "secret1");
        clickMenu(top, R.id.new_drop);
        ActivityController<NewDropActivity> controller = Robolectric.buildActivity(NewDropActivity.class,
                shadowOf(top).getNextStartedActivity()).setup();
        idle();
        controller.recreate();
        NewDropActivity newDrop = controller.get();
        assertEquals(1, count(newDrop, EditorFragment.class));
        Intent filterIntent = attach(newDrop, 0);
        FilterActivity filter = launch(filterIntent);
        Intent camera = shadowOf(filter).getNextStartedActivity();
        // Orientation 0 leaves it undefined; need_rotate must then be 0, and the default of -1
        // makes a missing extra fail.
        shoot(MediaProvider.FILES.get(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 0);
        // This camera answers with an intent that has no data, having written the file it was given.
        shadowOf(filter).receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle();
        filter.findViewById(R.id.skip).performClick();
        assertEquals(0, shadowOf(filter).getResultIntent().getIntExtra("need_rotate", -1));
        deliverResult(newDrop, filterIntent, filter);
        record(newDrop.findViewById(R.id.recordBtn), 2000);

        controller.recreate();
        NewDropActivity restored = controller.get();
        assertEquals(1, count(restored, EditorFragment.class));
        assertEquals(View.VISIBLE, restored.findViewById(R.id.voiceDrop).getVisibility());
        clickMenu(restored, R.id.ok);
        waitFor("posted", restored::isFinishing);
        JsonObject posted = call(App.getToken(), "GET", "status/user").getAsJsonArray("items").get(0).getAsJsonObject()
                .getAsJsonObject("data");
        assertTrue(posted.has("photo"));
        assertEquals(2.0, posted.getAsJsonObject("audio").get("duration").getAsDouble(), 0.01);
    }

    // A gallery picture is copied to the picture dir as beach_.jpg and a 1-second recording is
    // refused as too short. Then the voice menu's items 0 to 2 are tried: item 0 shows the
    // seconds, items 1 and 2 bring back the mic. The picture is deleted in the filter screen, and
    // back keeps text and voice as a draft that the next new drop restores and posts without a
    // photo.
    @Test
    public void galleryPictureIsRemovedVoiceIsPlayedReRecordedAndDeletedAndBackKeepsADraft() throws IOException {
        TopActivity top = signInToTop("alice", "secret1");
        NewDropActivity newDrop = newDrop(top);
        Intent filterIntent = attach(newDrop, 1);
        FilterActivity filter = launch(filterIntent);
        Intent gallery = shadowOf(filter).getNextStartedActivity();
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        shadowOf(filter).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        filter.findViewById(R.id.skip).performClick();
        deliverResult(newDrop, filterIntent, filter);
        // The gallery file is copied into Utils.getPictureDir() as beach_.jpg, the original name
        // with an underscore before the extension.
        assertTrue(new File(Utils.getPictureDir(), "beach_.jpg").length() > 0);

        record(newDrop.findViewById(R.id.recordBtn), 1000);
        assertEquals(newDrop.getString(R.string.error_voice_too_short), ShadowToast.getTextOfLatestToast());
        record(newDrop.findViewById(R.id.recordBtn), 2000);
        View voice = newDrop.findViewById(R.id.voiceDrop);
        voiceMenu(voice, 0);
        assertEquals(View.VISIBLE, voice.findViewById(R.id.seconds).getVisibility());
        voiceMenu(voice, 1);
        assertEquals(View.VISIBLE, newDrop.findViewById(R.id.mic).getVisibility());
        // After item 1 a 3-second take is recorded and item 2 removes it; the final 2.5-second
        // take is the one that gets posted.
        record(newDrop.findViewById(R.id.recordBtn), 3000);
        voiceMenu(voice, 2);
        assertEquals(View.VISIBLE, newDrop.findViewById(R.id.mic).getVisibility());
        newDrop.findViewById(R.id.mic).performClick();
        idle();
        record(newDrop.findViewById(R.id.recordBtn), 2500);

        newDrop.findViewById(R.id.pic).performClick();
        Intent again = shadowOf(newDrop).getNextStartedActivity();
        FilterActivity edit = launch(again);
        // del in the reopened filter removes the picture, so the posted drop has no photo.
        edit.findViewById(R.id.del).performClick();
        deliverResult(newDrop, again, edit);
        ((EditText) newDrop.findViewById(R.id.editText)).setText("for later");
        // Back with text and a voice but no picture finishes the screen and keeps a draft.
        back(newDrop);
        assertTrue(newDrop.isFinishing());

        NewDropActivity restored = newDrop(top);
        // The restored draft opens with no dialog showing, unlike a fresh drop, whose dialog shows
        // in the last test.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("for later", ((EditText) restored.findViewById(R.id.editText)).getText().toString());
        assertEquals(View.VISIBLE, restored.findViewById(R.id.voiceDrop).getVisibility());
        clickMenu(restored, R.id.ok);
        waitFor("posted", restored::isFinishing);
        JsonObject posted = call(App.getToken(), "GET", "status/user").getAsJsonArray("items").get(0).getAsJsonObject()
                .getAsJsonObject("data");
        assertEquals("for later", posted.get("text").getAsString());
        assertFalse(posted.has("photo"));
        assertEquals(2.5, posted.getAsJsonObject("audio").get("duration").getAsDouble(), 0.01);
    }

    @Test
    public void voiceMenuGoesAwayWhenTheScreenIsRecreated() throws IOException {
        NewDropActivity newDrop = newDrop(signInToTop("alice", "secret1"));
        attach(newDrop, 2);
        record(newDrop.findViewById(R.id.recordBtn), 2000);
        newDrop.findViewById(R.id.voiceDrop).performClick();
        idle();
        String title = newDrop.getString(R.string.dialog_select_operation);
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        newDrop.recreate(); // the screen turns while the menu shows
        idle();
        // No shown dialog may still be showing with the menu's title after recreation.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && title.equals(shadowOf((android.app.AlertDialog) d).getTitle())));
    }

    // Platforms 1 to 3 are bound and auto-share is turned on from settings row 5, then a text drop
    // with no picture is posted. The log tag of each platform must record a share with that
    // platform's token and the text, prefixed with R.string.sns_topic and ending in the drop's
    // link.
    @Test
    public void withAutoShareSetANewDropIsSharedToEachBoundSns() {
        TopActivity top = signInToTop("alice", "secret1");
        for (int platform = 1; platform <= 3; platform++) {
            call(App.getToken(), "POST", "setting/oauth/create", "oauth_platform", String.valueOf(platform),
                    "oauth_uid", "uid" + platform, "oauth_token", "token" + platform, "nickname", "alice" + platform,
                    "oauth_expires_in", "86400");
        }
        ListView menu = find(top.getMenuFragment().getView(), ListView.class);
        // Menu item 6 opens settings; the wait holds until its list has more than five rows.
        menu.performItemClick(null, 6, 0);
        ListFragment settings = (ListFragment) top.getPagerAdapter().getSelected();
        waitFor("settings", () -> settings.getListAdapter() != null && settings.getListAdapter().getCount() > 5);
        ListView rows = settings.getListView();
        // Row 5 is clicked at its position plus the header count, since ListView positions include
        // headers; this turns autoShare on.
        rows.performItemClick(settings.getListAdapter().getView(5, null, rows), 5 + rows.getHeaderViewsCount(), 0);
        assertTrue(App.getSetting().autoShare);
        // Menu item 0 brings back the main page before the new drop.
        menu.performItemClick(null, 0, 0);

        NewDropActivity newDrop = newDrop(top);
        attach(newDrop, 2);
        newDrop.findViewById(R.id.skip).performClick();
        ((EditText) newDrop.findViewById(R.id.editText)).setText("sharing this");
        clickMenu(newDrop, R.id.ok);
        waitFor("shared", () -> shared("WeiboStandIn") != null);
        // The drop's post_id from the server completes the link that the shares must carry.
        int id = call(App.getToken(), "GET", "status/user").getAsJsonArray("items").get(0).getAsJsonObject()
                .get("post_id").getAsInt();
        // Two spaces separate the text from the link in the expected share.
        String text = newDrop.getString(R.string.sns_topic) + "sharing this  http://www.notes.example/item/" + id;
        assertTrue(shared("WeiboStandIn").contains("token=token1 text=" + text + " pic="));
        // tweet.jpg must exist, non-empty, in the picture dir alongside the first share's pic
        // field.
        assertTrue(new File(Utils.getPictureDir(), "tweet.jpg").length() > 0);
        assertTrue(shared("TencentWeiboStandIn").contains("token=token2 content=" + text));
        assertTrue(shared("RennStandIn").contains("token=token3 {message=" + text));
    }

    // Unmounted storage refuses the camera with error_no_sdcard, and a missing camera app with
    // error_no_camera. OK on the empty drop shows a refusal and keeps the screen open; after back,
    // the next new drop shows its dialog again, since no draft was kept.
    @Test
    public void pictureNeedsStorageAndACameraAndAnEmptyDropIsRefusedAndLeavesNoDraft() {
        TopActivity top = signInToTop("alice", "secret1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        NewDropActivity newDrop = newDrop(top);
        Intent filterIntent = attach(newDrop, 0);
        deliverResult(newDrop, filterIntent, launch(filterIntent));
        assertEquals(newDrop.getString(R.string.error_no_sdcard), ShadowToast.getTextOfLatestToast());
        newDrop.findViewById(R.id.skip).performClick();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Removing the capture entry leaves no activity for the camera intent.
        shadowOf(newDrop.getPackageManager()).removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "host.camera");
        // pic reopens the picture dialog for the second attempt.
        newDrop.findViewById(R.id.pic).performClick();
        filterIntent = attach(newDrop, 0);
        deliverResult(newDrop, filterIntent, launch(filterIntent));
        assertEquals(newDrop.getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());

        clickMenu(newDrop, R.id.ok);
        waitFor("refusal", () -> "an empty drop: no content, photo or audio".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(newDrop.isFinishing());
        back(newDrop);
        newDrop(top);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** What the SNS stand-in of that tag logged of the last share, or null. */
    private static String shared(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // The last log item's message is the latest share; an empty list gives null, which waitFor
        // keeps retrying.
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }

    /** Opens a new drop from the main screen's menu. */
    private NewDropActivity newDrop(TopActivity top) {
        clickMenu(top, R.id.new_drop);
        return next(top, NewDropActivity.class);
    }

    /** Picks an item of the picture dialog; gives the intent of the filter screen it starts. */
    private static Intent attach(NewDropActivity newDrop, int item) {
        // idle() first so the dialog exists, then again so the activity the click starts is
        // recorded.
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return shadowOf(newDrop).getNextStartedActivity();
    }

    /** The back key, pressed and released. */
    private static void back(Activity activity) {
        // Activity's default back handling acts on the key's release, so a press must come first.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the new drop's voice and picks an item of the menu it offers. */
    private static void voiceMenu(View voice, int item) {
        voice.performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * The camera's picture with that EXIF orientation: 6 when taken with the phone upright (turn
     * 90 degrees clockwise), 0 when the camera leaves it undefined.
     */
    private static void shoot(File file, int orientation) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO writes a plain 64×48 JPEG.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] j = jpeg.toByteArray();
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The EXIF segment is spliced in after the first two bytes, the JPEG start-of-image
            // marker, ahead of ImageIO's own segments; orientation goes into it as a single byte.
            out.write(j, 0, 2);
            out.write(exif);
            out.write(j, 2, j.length - 2);
        }
    }
}
