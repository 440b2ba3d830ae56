package com.pelbevo.moshui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelbevo.moshui.account.LoginActivity;
import com.pelbevo.moshui.service.PushService;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.welcome.WelcomeActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import notesserver.NotesServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app under Robolectric against the stand-in notes server, started for each test on a
 * free port; the app reaches it through the JVM's proxy settings. The helpers do the host's part:
 * opening the activities the app starts, handing results back, creating the push service, and
 * letting the main looper run while replies come in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthenticatingAccountManager.class)
public abstract class AppTestBase {

    protected NotesServer server;
    private PushService mPushService;
    private final Map<Activity, ActivityController<?>> mControllers = new HashMap<>();

    @Before
    public void startServer() {
        if (Boolean.getBoolean("test.log")) {
            ShadowLog.stream = System.out;
        }
        server = NotesServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The fragments of that class the activity holds. */
    protected static int count(FragmentActivity activity, Class<?> cls) {
        int n = 0;
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            n += cls.isInstance(f) ? 1 : 0;
        }
        return n;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets the main looper run, with its clock going on as time passes (animations, delayed
     * posts), until the condition holds, as replies arrive from the network.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Opens an activity for the intent, as the host does. The host creates and starts the push
     * service that TopActivity starts and binds, which Robolectric does not do.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component.getClassName().equals(TopActivity.class.getName()) && mPushService == null) {
            mPushService = Robolectric.buildService(PushService.class).create()
                    .startCommand(0, 1).get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), PushService.class),
                    mPushService.onBind(null));
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(component.getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            mControllers.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The intent of the activity that the given one started last, checked for its class. */
    protected static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " was not started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Closes an activity that launch() opened, through onDestroy, as the host does. */
    protected void destroy(Activity activity) {
        mControllers.remove(activity).pause().stop().destroy();
        idle();
    }

    /** Opens the activity that the given one started last. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        return launch(started(from, expected));
    }

    /** Waits until the given activity starts another, checked for its class. */
    protected static Intent awaitStarted(final Activity from, Class<? extends Activity> expected) {
        final Intent[] intent = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** Waits until the given activity starts another, and opens it. */
    protected <T extends Activity> T awaitNext(final Activity from, Class<T> expected) {
        return launch(awaitStarted(from, expected));
    }

    /** Hands a finished child's result back to the activity that started it for a result. */
    protected static void deliverResult(Activity parent, Intent startedIntent, Activity child) {
        assertEquals(true, child.isFinishing());
        shadowOf(parent).receiveResult(startedIntent, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    /** An item of the options menu that the window had the activity create. */
    protected static MenuItem menuItem(Activity activity, int itemId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            menu = new RoboMenu(activity);
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        }
        MenuItem item = menu.findItem(itemId);
        assertNotNull("no menu item " + itemId, item);
        return item;
    }

    /** Picks an item of the activity's options menu, as the host does when the user taps it. */
    protected static void clickMenu(Activity activity, int itemId) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, itemId));
        idle();
    }

    protected static void assertToast(int resId) {
        assertEquals(RuntimeEnvironment.getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the row of the list's adapter at index, below any header rows, as the user does. */
    protected static void clickRow(ListView list, int index) {
        int position = list.getHeaderViewsCount() + index;
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** From the app's start on a new install: the welcome pages, then the login screen. */
    protected LoginActivity openLogin() {
        MainActivity main = launch(MainActivity.class);
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        ((ViewPager) welcome.findViewById(R.id.vp_pages)).setCurrentItem(3);
        idle();
        MainActivity again = next(welcome, MainActivity.class);
        return next(again, LoginActivity.class);
    }

    /** Logs in with a name and password from the login screen; gives the login screen back. */
    protected LoginActivity enterLogin(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.userName)).setText(username);
        ((EditText) login.findViewById(R.id.passwd)).setText(password);
        login.onLoginClick(login.findViewById(R.id.passwd));
        return login;
    }

    /** From the app's start to the screen that opens after a password login. */
    protected <T extends Activity> T signIn(String username, String password, Class<T> expected) {
        return awaitNext(enterLogin(openLogin(), username, password), expected);
    }

    /**
     * From the app's start to the main screen, for a new account made at the server that follows
     * a notebook of another account ("editor"), as a set-up user does.
     */
    protected TopActivity signInToTop(String username, String password) {
        String editor = register("editor", "editor-pw");
        String note = call(editor, "POST", "note/create", "title", "Welcome", "description",
                "notes for new users", "is_private", "0", "sections", "first")
                .getAsJsonObject("item").get("note_id").getAsString();
        call(register(username, password), "POST", "note/follow/create", "id", note);
        return signIn(username, password, TopActivity.class);
    }

    /*
     * Another device: calls to the server as a given user, the way the app sends them.
     */

    /** Registers an account at the server and returns its access token. */
    protected String register(String username, String password) {
        return call(null, "POST", "auth/register", "username", username, "password", password)
                .get("access_token").getAsString();
    }

    /** One API call; fields go in the query for GET and in a PostBody-like form for POST. */
    protected JsonObject call(String token, String method, String path, String... fields) {
        StringBuilder form = new StringBuilder("access_token=" + token + "&source=2");
        for (int i = 0; i < fields.length; i += 2) {
            form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        try {
            String url = "http://www.notes.example/v2.0/" + path;
            if (method.equals("GET")) {
                url += (path.contains("?") ? "&" : "?") + form;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(new Proxy(
                    Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
            conn.setRequestMethod(method);
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                String body = IOUtils.toString(in, StandardCharsets.UTF_8);
                if (status >= 400) {
                    throw new IllegalStateException(path + " refused: " + body);
                }
                return JsonParser.parseString(body).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
