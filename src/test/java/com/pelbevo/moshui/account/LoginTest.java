/*
 * Runs each account flow end to end against the test server. Screens are opened with launch(),
 * form rows are set with fill(), menu items are picked, and server replies are awaited on the main
 * looper. A child screen's result reaches its parent only through deliverResult, called innermost
 * first as the host would, and only after the child is finishing. Outcomes are checked on App's
 * current user, the AccountManager, toasts and the server's store.
 */
package com.pelbevo.moshui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelbevo.moshui.AppTestBase;
import com.pelbevo.moshui.MainActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.row.RowChapterTitle;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.login.LoginForgotPasswdActivity;
import com.pelbevo.moshui.ui.login.LoginResetPasswdActivity;
import com.pelbevo.moshui.ui.login.LoginUserInfoActivity;
import com.pelbevo.moshui.ui.login.RegisterByMail;
import com.pelbevo.moshui.ui.login.RenrenAuthActivity;
import com.pelbevo.moshui.ui.login.RetrievePasswdByMail;
import com.pelbevo.moshui.ui.login.SinaAuthActivity;

import java.util.function.Consumer;

import notesserver.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account jobs: login, registration, SNS sign-in, forgotten password, setup, expiry. */
public class LoginTest extends AppTestBase {

    @Test
    public void passwordLoginChecksInputThenKeepsTheAccountAndOpensSetup() {
        register("alice", "secret1");
        LoginActivity login = openLogin();
        // Empty fields are refused locally, so their toasts can be asserted at once.
        enterLogin(login, "", "secret1");
        assertToast(R.string.error_username_null);
        enterLogin(login, "alice", "");
        assertToast(R.string.error_passwd_null);
        // A wrong password has to reach the server first, so its refusal toast is awaited rather
        // than asserted.
        enterLogin(login, "alice", "wrong");
        waitFor("refusal", () -> "wrong username or password".equals(ShadowToast.getTextOfLatestToast()));

        enterLogin(login, "alice", "secret1");
        awaitNext(login, LoginUserInfoActivity.class);
        assertEquals("alice", App.getMe().login_name);
        // A successful login leaves exactly one account of the app's type, holding the password as
        // typed.
        Account[] accounts = AccountManager.get(login).getAccountsByType(AccountConstants.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("secret1", AccountManager.get(login).getPassword(accounts[0]));
    }

    @Test
    public void setUpUserStartsOnTheMainScreenAfterAColdStart() {
        // The main screen passes through onDestroy before the Application is run again.
        destroy(signInToTop("dave", "pw"));
        // A new process of the app: the host runs its Application again.
        RuntimeEnvironment.getApplication().onCreate();
        // With the account already set up, MainActivity routes straight to TopActivity, skipping
        // both welcome and login.
        started(launch(MainActivity.class), TopActivity.class);
    }

    @Test
    public void registerByMailThenLogsIn() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.regiesterByMail).performClick();
        // The registration screen is started for a result, so its intent is kept for
        // deliverResult.
        Intent intent = started(login, RegisterByMail.class);
        RegisterByMail register = launch(intent);
        // fill writes the texts into the form's rows in the order the rows sit in the layout.
        fill(register, "carol", "pw9", "pw9", "carol@mail.example");
        clickMenu(register, R.id.ok);
        // The result is ready only once the screen is finishing, so the test waits for that.
        waitFor("registered", register::isFinishing);
        deliverResult(login, intent, register);
        awaitNext(login, LoginUserInfoActivity.class);
        assertEquals("carol", App.getMe().login_name);
        // The mail address typed into the form must reach the server's record.
        assertEquals("carol@mail.example", server.store.findByLogin("carol").email);
    }

    @Test
    public void snsSignInCreatesAnAccountOnceThenLogsIntoIt() {
        LoginActivity login = openLogin();
        signInWithSns(login, R.id.sina, SinaAuthActivity.class);
        // A new SNS identity with no linked account leads to account creation.
        Intent intent = awaitStarted(login, CreateAccountActivity.class);
        CreateAccountActivity create = launch(intent);
        // Three refusals are checked in turn, each by its toast: empty name, empty password, then
        // a repeat that does not match.
        fill(create, "", "pw", "pw");
        clickMenu(create, R.id.ok);
        assertToast(R.string.error_username_null);
        fill(create, "erin", "", "");
        clickMenu(create, R.id.ok);
        assertToast(R.string.error_passwd_null);
        fill(create, "erin", "pw", "px");
        clickMenu(create, R.id.ok);
        assertToast(R.string.error_passwd_not_identical);
        fill(create, "erin", "pw", "pw");
        // A valid form finishes without waiting, which deliverResult checks straight away.
        clickMenu(create, R.id.ok);
        deliverResult(login, intent, create);
        awaitNext(login, LoginUserInfoActivity.class);
        Store.Account erin = server.store.findByLogin("erin");
        // erin's record now has an SNS link under key 1.
        assertTrue(erin.sns.containsKey(1));

        // The same SNS account now logs straight into erin's account.
        App.cleanMeAndToken();
        LoginActivity again = launch(LoginActivity.class);
        signInWithSns(again, R.id.sina, SinaAuthActivity.class);
        awaitNext(again, LoginUserInfoActivity.class);
        assertEquals("erin", App.getMe().login_name);
    }

    @Test
    public void forgottenPasswordProvedBySnsSetsANewOne() {
        // frank signs up through Renren, then forgets his password.
        LoginActivity login = openLogin();
        signInWithSns(login, R.id.renren, RenrenAuthActivity.class);
        // This sign-in links frank's account to Renren, which later serves as proof.
        Intent intent = awaitStarted(login, CreateAccountActivity.class);
        CreateAccountActivity create = launch(intent);
        fill(create, "frank", "old", "old");
        clickMenu(create, R.id.ok);
        deliverResult(login, intent, create);
        awaitNext(login, LoginUserInfoActivity.class);

        // Row 2 of the forgotten-password list is expected to open the Renren screen. That screen
        // finishes on its own, so the proof step does nothing.
        forgotPassword(launch(LoginActivity.class), 2, RenrenAuthActivity.class, renren -> { }, "new");

        assertEquals("frank", App.getMe().login_name);
        // After the reset, the old password is refused; loginStatus turns that refusal into 403.
        assertEquals(403, loginStatus("frank", "old"));
    }

    @Test
    public void forgottenPasswordProvedByMailSetsANewOne() {
        // The raw call is used so that a mail address is stored; register() sends none.
        call(null, "POST", "auth/register", "username", "gina", "password", "old", "email", "g@mail.example");
        // Row 3 is expected to open the mail proof, which takes the name and address and returns
        // them when OK is picked.
        forgotPassword(openLogin(), 3, RetrievePasswdByMail.class, mail -> {
            fill(mail, "gina", "g@mail.example");
            clickMenu(mail, R.id.ok);
        }, "new");

        assertEquals("gina", App.getMe().login_name);
        assertEquals(403, loginStatus("gina", "old"));
    }

    @Test
    public void newUserPicksTagsThenFollowsThenReachesTheMainScreen() {
        register("hana", "pw");
        LoginUserInfoActivity setup = signIn("hana", "pw", LoginUserInfoActivity.class);
        ListView tags = (ListView) setup.findViewById(android.R.id.list);
        // The tag list is treated as loaded only once it has more than one row.
        waitFor("tags", () -> tags.getAdapter() != null && tags.getCount() > 1);
        clickMenu(setup, R.id.ok);
        // OK with no tag picked is refused.
        assertToast(R.string.error_selection_null);
        clickRow(tags, 0);
        clickRow(tags, 1);
        clickMenu(setup, R.id.ok);

        ListView[] users = new ListView[1];
        // The user list replaces the tag list under the same id, so the wait checks the view's
        // identity as well as its contents.
        waitFor("recommended users", () -> (users[0] = (ListView) setup.findViewById(android.R.id.list)) != tags
                && users[0].getAdapter() != null && users[0].getCount() > 0);
        // Checked, then another set with nothing checked, and back, where it is unchecked: none is followed.
        clickRow(users[0], 0);
        ListFragment follow = (ListFragment) setup.getSupportFragmentManager().findFragmentById(R.id.container);
        // Two rounds of "another set" go away from the first set and come back to it.
        for (int i = 0; i < 2; i++) {
            setup.findViewById(R.id.another_set).performClick();
            waitFor("another set", () -> follow.getListAdapter() != null && follow.getListAdapter().getCount() > 0);
            idle();
        }
        // This tap leaves nothing selected, as the refused OK below shows; the next tap selects
        // the row again.
        clickRow(users[0], 0);
        // Clears earlier toasts so the assertion sees the toast from this OK, not an identical
        // older one.
        ShadowToast.reset();
        clickMenu(setup, R.id.ok);
        assertToast(R.string.error_selection_null);
        clickRow(users[0], 0);
        clickMenu(setup, R.id.ok);
        awaitNext(setup, TopActivity.class);

        Store.Account hana = server.store.findByLogin("hana");
        assertEquals(2, hana.tagIds.size());
        // A fresh token for hana's record lets the test query the server as her.
        JsonObject following = call(server.store.newToken(hana), "GET", "friend/following");
        assertEquals(1, following.getAsJsonArray("items").size());
    }

    @Test
    public void anExpiredTokenReturnsToLogin() throws Exception {
        TopActivity top = signInToTop("ivan", "pw");
        int port = server.port();
        // A new server on the same port takes the first one's place, so the app's next call
        // carries a token the first server issued. The test expects that call to be refused and to
        // lead back to login with no current user.
        server.stop();
        server = notesserver.NotesServer.start(port);
        top.showPages(2);
        awaitNext(top, LoginActivity.class);
        assertNull(App.getMe());
    }

    private void signInWithSns(LoginActivity login, int row, Class<? extends Activity> authClass) {
        login.findViewById(row).performClick();
        Intent intent = started(login, authClass);
        Activity auth = launch(intent);
        // The auth screen finishes by itself once sign-in completes; its result then goes back to
        // login.
        waitFor("sns sign-in", auth::isFinishing);
        deliverResult(login, intent, auth);
    }

    /**
     * From the login screen's forgotten password to the row of a proof screen, where the user
     * proves who they are; then a new password is set, which logs in.
     */
    private void forgotPassword(LoginActivity login, int row, Class<? extends Activity> proofClass,
            Consumer<Activity> prove, String password) {
        login.findViewById(R.id.forgotPasswd).performClick();
        Intent forgotIntent = started(login, LoginForgotPasswdActivity.class);
        LoginForgotPasswdActivity forgot = launch(forgotIntent);
        clickRow((ListView) forgot.findViewById(R.id.listView), row);
        Intent proofIntent = started(forgot, proofClass);
        Activity proof = launch(proofIntent);
        prove.accept(proof);
        waitFor("proof", proof::isFinishing);
        // The proof result goes to the forgot screen first; only then is the forgot screen
        // finishing, so its own result can go to login.
        deliverResult(forgot, proofIntent, proof);
        deliverResult(login, forgotIntent, forgot);
        // With the proof delivered, login is expected to start the reset screen next.
        resetPassword(login, password);
    }

    private void resetPassword(LoginActivity login, String password) {
        Intent intent = started(login, LoginResetPasswdActivity.class);
        LoginResetPasswdActivity reset = launch(intent);
        // The new password is entered twice, in the form's first two rows.
        fill(reset, password, password);
        clickMenu(reset, R.id.ok);
        waitFor("new password", reset::isFinishing);
        deliverResult(login, intent, reset);
        awaitNext(login, LoginUserInfoActivity.class);
    }

    private int loginStatus(String username, String password) {
        try {
            call(null, "POST", "auth/login", "username", username, "password", password);
            return 200;
        } catch (IllegalStateException e) {
            // A refusal whose body holds 40300 counts as 403; any other refusal counts as 0.
            return e.getMessage().contains("40300") ? 403 : 0;
        }
    }

    private static void fill(Activity activity, String... texts) {
        // Each text goes to the RowChapterTitle at the same index among the layout's children.
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.linearLayout);
        for (int i = 0; i < texts.length; i++) {
            ((RowChapterTitle) rows.getChildAt(i)).getEditText().setText(texts[i]);
        }
    }

}
