/*
 * Drives the settings page of the top screen against the local notes server that the base class
 * runs, with one test per feature. Each test signs in a fresh user through openSettings, which
 * stores the top screen and the settings list in fields that the row and bind helpers read later.
 * Tests tap rows by position: 2 and 3 bind networks, 5 toggles auto share, 6 changes the password,
 * 8 sends feedback, 9 checks for updates and 10 signs out. They then check the server's store,
 * toasts, dialogs, the account manager and the download manager. publishVersion restarts the
 * server with an edited seed, so tests call it before the screens that read the new version.
 */
package com.pelbevo.moshui.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelbevo.moshui.AppTestBase;
import com.pelbevo.moshui.MainActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.account.AccountConstants;
import com.pelbevo.moshui.account.LoginActivity;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.row.RowSnsSetting;
import com.pelbevo.moshui.service.PushService;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.login.RenrenAuthActivity;
import com.pelbevo.moshui.ui.login.TencentAuthActivity;
import com.pelbevo.moshui.util.SnsTokenUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import notesserver.NotesServer;
import notesserver.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings page, opened from the sliding menu's last row. */
public class SettingsTest extends AppTestBase {

    /**
     * The signed-in top screen, set by openSettings; every later step and helper reads it.
     */
    private TopActivity mTop;
    /**
     * Assigned inside openSettings' wait condition, so it is only set once the list holds more
     * than ten rows.
     */
    private ListView mList;

    /**
     * Signs in with the password "pw", which the password test later gives as the old password.
     * Row 6 of the sliding menu opens settings.
     */
    private void openSettings(String username) {
        mTop = signInToTop(username, "pw");
        ListView menu = (ListView) mTop.findViewById(R.id.listView);
        clickRow(menu, 6);
        // Requiring more than ten rows guarantees that every position the tests tap exists, up to
        // 10 for sign-out.
        waitFor("settings", () -> mTop.getPagerAdapter().getSelected() instanceof SettingFragment
                && (mList = ((SettingFragment) mTop.getPagerAdapter().getSelected()).getListView()).getCount() > 10);
    }

    @Test
    public void bindsAndUnbindsSnsAccountsButKeepsTheLastOne() {
        openSettings("kate");
        // Tencent sits at row 2. The server keeps each binding in the account's sns map, keyed by
        // that same number.
        bind(2, TencentAuthActivity.class);
        Store.Account kate = server.store.findByLogin("kate");
        waitFor("tencent bound", () -> kate.sns.containsKey(2));
        assertTrue(row(2).isBinded());
        String uid = kate.sns.get(2).get("oauth_uid").getAsString();
        // Signing in on the server with the stored oauth_uid returns kate's id, which proves the
        // binding exists on the server and not only on the device.
        assertEquals(kate.id, call(null, "POST", "auth/oauth", "oauth_uid", uid, "oauth_platform", "2")
                .get("user_id").getAsInt());

        // With only one network bound, tapping it is refused with a toast, and the server keeps
        // the binding.
        clickRow(mList, 2);
        assertToast(R.string.toast_last_binded_account);
        assertTrue(kate.sns.containsKey(2));

        bind(3, RenrenAuthActivity.class);
        waitFor("renren bound", () -> kate.sns.containsKey(3));
        String nickname = kate.sns.get(3).get("nickname").getAsString();
        // The row label joins the platform name with the nickname that the server stored.
        assertEquals("Renren (" + nickname + ")", ((TextView) row(3).findViewById(R.id.text)).getText().toString());
        // Now that Renren is bound, Tencent is no longer the last binding, so the same tap unbinds
        // it.
        clickRow(mList, 2);
        waitFor("tencent unbound", () -> !kate.sns.containsKey(2));
        assertFalse(row(2).isBinded());

        // Opened again while the server cannot be reached: the token kept on the device stays.
        server.stop();
        // Clearing the toasts stops an older toast from satisfying the wait below.
        ShadowToast.reset();
        mTop.showPages(6);
        waitFor("no network", () -> mTop.getString(R.string.error_no_network).equals(ShadowToast.getTextOfLatestToast()));
        // Platform 3's token must still be on the device after the failed refresh.
        assertNotNull(SnsTokenUtils.getToken(mTop, 3));
    }

    @Test
    public void autoShareIsKeptAcrossRestarts() {
        openSettings("liam");
        // Row 5 toggles auto share on.
        clickRow(mList, 5);
        assertTrue(App.getSetting().autoShare);
        // Running Application.onCreate again acts as a restart, and the flag must still be set
        // afterwards.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(App.getSetting().autoShare);
    }

    @Test
    public void changesThePasswordAfterItsChecks() {
        openSettings("mia");
        clickRow(mList, 6);
        CommonFragmentActivity page = next(mTop, CommonFragmentActivity.class);
        // An empty repeat field is caught on the device with error_passwd_null.
        setPasswords(page, "pw", "new", "");
        clickMenu(page, R.id.ok);
        assertToast(R.string.error_passwd_null);
        // A repeat of "neu" against "new" fails the match check.
        setPasswords(page, "pw", "new", "neu");
        clickMenu(page, R.id.ok);
        assertToast(R.string.error_passwd_not_identical);
        // Both device checks pass here, so the request reaches the server, and its refusal text is
        // shown as the toast.
        setPasswords(page, "wrong", "new", "new");
        clickMenu(page, R.id.ok);
        waitFor("refusal", () -> "the old password is wrong".equals(ShadowToast.getTextOfLatestToast()));

        setPasswords(page, "pw", "new", "new");
        clickMenu(page, R.id.ok);
        waitFor("changed", page::isFinishing);
        assertToast(R.string.ok_change_passwd);
        AccountManager am = AccountManager.get(page);
        // The account manager stores the new password for the app's one account.
        assertEquals("new", am.getPassword(am.getAccountsByType(AccountConstants.ACCOUNT_TYPE)[0]));
        // Signing in on the server with "new" confirms that the change reached it.
        call(null, "POST", "auth/login", "username", "mia", "password", "new");
    }

    @Test
    public void sendsFeedbackUnlessEmpty() {
        openSettings("noah");
        // Row 8 opens the feedback page.
        clickRow(mList, 8);
        FeedbackActivity feedback = next(mTop, FeedbackActivity.class);
        clickMenu(feedback, R.id.ok);
        assertToast(R.string.error_feedback_null);
        ((EditText) feedback.findViewById(R.id.editText)).setText("Q&A page: 100% better + faster");
        clickMenu(feedback, R.id.ok);
        waitFor("sent", feedback::isFinishing);
        assertToast(R.string.ok_feedback);
        // The characters &, %, + and : must reach the server's store unchanged.
        assertEquals("Q&A page: 100% better + faster", server.store.feedback().get(0).content);
    }

    @Test
    public void updateCheckOffersANewerVersionAndDownloadsIt() throws Exception {
        // External storage is reported as mounted for the download that follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Publishing happens before sign-in, so the timeline's check on opening already sees 1.1.
        publishVersion("1.1", 1);
        openSettings("olga");
        // The timeline checked silently on opening.
        String title = mTop.getString(R.string.dialog_confirm_upgrade, "1.1");
        waitFor("silent offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The silent offer is dismissed, so the wait below can tell the manual check's own dialog
        // apart from it.
        offer.dismiss();

        clickRow(mList, 9);
        AlertDialog[] latest = new AlertDialog[1];
        // The wait loops until a dialog other than the dismissed one is titled with version 1.1.
        waitFor("offer", () -> (latest[0] = ShadowAlertDialog.getLatestAlertDialog()) != offer
                && offer.getContext().getString(R.string.dialog_confirm_upgrade, "1.1")
                        .equals(shadowOf(latest[0]).getTitle()));
        AlertDialog dialog = latest[0];
        assertFalse(shadowOf(dialog).isCancelable());
        // Accepting the offer queues a download with request id 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = (DownloadManager) mTop.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://www.notes.example/download/latest.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        dm.remove(0); // the user cancels it
        mTop.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        // Completion of a removed download must not start any activity.
        assertNull(shadowOf(mTop).getNextStartedActivity());

        // Once 1.0 is published, the same tap reports that the app is already up to date.
        publishVersion("1.0", 0);
        clickRow(mList, 9);
        waitFor("latest", () -> mTop.getString(R.string.toast_is_already_latest)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void upgradeOfferAndExitQuestionGoAwayWhenTheScreenIsRecreated() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        publishVersion("1.1", 0);
        TopActivity top = signInToTop("rosa", "pw");
        String title = top.getString(R.string.dialog_confirm_upgrade, "1.1");
        waitFor("offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The back key on the top screen raises the exit question alongside the offer.
        top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        top.recreate(); // the screen turns while both ask
        idle();
        AlertDialog[] offer = new AlertDialog[1];
        // After recreation exactly one dialog may be showing, and it must be the offer. The old
        // screen's offer and the exit question must both be gone.
        waitFor("only the new screen's offer", () -> {
            List<Dialog> showing = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
            return showing.size() == 1 && title.equals(shadowOf(offer[0] = (AlertDialog) showing.get(0)).getTitle());
        });
        offer[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the new screen's offer queues a download, so the count is 1.
        assertEquals(1, shadowOf((DownloadManager) top.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void signOutStopsPushesAndTheNextStartGoesToLogin() {
        openSettings("paul");
        // Row 10 signs out.
        clickRow(mList, 10);
        assertEquals(PushService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        started(mTop, LoginActivity.class);
        assertTrue(mTop.isFinishing());
        // A fresh launch of MainActivity lands on login again, so sign-out also cleared the stored
        // account.
        started(launch(MainActivity.class), LoginActivity.class);
    }

    /**
     * Offsets by the header count because getItemAtPosition counts headers. With one header,
     * row(2) reads adapter item 3.
     */
    private RowSnsSetting row(int position) {
        return (RowSnsSetting) mList.getItemAtPosition(mList.getHeaderViewsCount() + position);
    }

    /**
     * Taps the row, expects a start-for-result aimed at authClass, and runs that activity from the
     * captured intent. After it finishes, its result goes back to mTop, the way a real return
     * would.
     */
    private void bind(int position, Class<? extends Activity> authClass) {
        clickRow(mList, position);
        Intent intent = shadowOf(mTop).getNextStartedActivityForResult().intent;
        assertEquals(authClass.getName(), intent.getComponent().getClassName());
        Activity auth = launch(intent);
        waitFor("sns sign-in", auth::isFinishing);
        deliverResult(mTop, intent, auth);
    }

    /**
     * Fills the old, new and repeated password fields in that order.
     */
    private static void setPasswords(Activity page, String old, String password, String again) {
        ((EditText) page.findViewById(R.id.etOriginalPasswd)).setText(old);
        ((EditText) page.findViewById(R.id.etPasswd)).setText(password);
        ((EditText) page.findViewById(R.id.etPasswdAgain)).setText(again);
    }

    /**
     * Restarts the notes server with another latest version in its seed, as its operator does; it
     * forgets what it held, which the update check does not need.
     */
    private void publishVersion(String name, int limit) throws Exception {
        // Starts from stubs/server/seed.json and changes only version_name and version_limit in
        // its version object.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonObject("version").addProperty("version_name", name);
        seed.getAsJsonObject("version").addProperty("version_limit", limit);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // NotesServer.start reads the seed path from the notes.seed property.
        System.setProperty("notes.seed", file.toString());
        // The old port is reused so the app's server address still reaches the new server.
        int port = server.port();
        server.stop();
        server = NotesServer.start(port);
        // Clearing the property makes later restarts fall back to the default seed.
        System.clearProperty("notes.seed");
    }

}
