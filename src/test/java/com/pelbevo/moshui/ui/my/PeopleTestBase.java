package com.pelbevo.moshui.ui.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevo.moshui.AppTestBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.row.SearchBar;
import com.pelbevo.moshui.ui.TopActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Helpers of the people and topics tests: the menu, pages, lists and activities opened for a result. */
public abstract class PeopleTestBase extends AppTestBase {

    /**
     * From the app's start to the main screen, with its sliding menu ready, as signInToTop does,
     * for a user who chose a tag (托福) at set-up and whom the named new users follow.
     */
    protected TopActivity top(String username, String... followers) {
        String editor = register("editor", "editor-pw");
        String note = call(editor, "POST", "note/create", "title", "Welcome", "description", "notes",
                "is_private", "0", "sections", "first").getAsJsonObject("item").get("note_id").getAsString();
        String me = register(username, username + "-pw");
        call(me, "POST", "note/follow/create", "id", note);
        call(me, "POST", "tag/update", "id", "1");
        String id = call(me, "GET", "profile").getAsJsonObject("item").get("user_id").getAsString();
        for (String f : followers) {
            call(register(f, f + "-pw"), "POST", "friend/create", "id", id);
        }
        TopActivity top = signIn(username, username + "-pw", TopActivity.class);
        waitFor("menu", () -> top.getMenuFragment() != null && top.getMenuFragment().getView() != null);
        return top;
    }

    /** Picks a row of the sliding menu and gives the page of that class it shows. */
    protected static <T extends Fragment> T menu(TopActivity top, int id, Class<T> cls) {
        ListView lv = (ListView) top.getMenuFragment().getView().findViewById(R.id.listView);
        lv.performItemClick(null, id, id);
        idle();
        return fragment(top, cls);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity of an intent that the given one started for a result. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T openForResult(Activity from, Intent intent) {
        ActivityController<T> c = (ActivityController<T>) Robolectric.buildActivity(classOf(intent), intent);
        shadowOf(c.get()).setCallingActivity(new ComponentName(from, from.getClass()));
        T activity = c.setup().get();
        idle();
        return activity;
    }

    /** Types a key into a list's search bar (the lists that search as one types). */
    protected static void search(ListFragment f, String key) {
        ((EditText) searchBar(f).findViewById(R.id.text)).setText(key);
        idle();
    }

    /** Types a key into a list's search bar and taps its search button. */
    protected static void searchAndTap(ListFragment f, String key) {
        ((EditText) searchBar(f).findViewById(R.id.text)).setText(key);
        searchBar(f).findViewById(R.id.search).performClick();
        idle();
    }

    private static SearchBar searchBar(ListFragment f) {
        ListView lv = f.getListView();
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (lv.getChildAt(i) instanceof SearchBar) {
                return (SearchBar) lv.getChildAt(i);
            }
        }
        throw new AssertionError("no search bar");
    }

    /** Waits until the list holds n rows. */
    protected static ListView rows(ListFragment f, int n) {
        waitFor(n + " rows", () -> f.getListAdapter() != null && f.getListAdapter().getCount() == n);
        return f.getListView();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void assertText(String expected, View root, int id) {
        assertEquals(expected, text(root, id));
    }

    /** The list's row view at an adapter position, as laid out. */
    protected static View row(ListFragment f, int position) {
        ListView lv = f.getListView();
        return lv.getChildAt(position + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    /** Selects a tab of the main screen's action bar. */
    protected static <T extends Fragment> T tab(TopActivity top, int i, Class<T> cls) {
        top.getSupportActionBar().selectTab(top.getSupportActionBar().getTabAt(i));
        idle();
        return fragment(top, cls);
    }

    /** Taps the first link (a mention or topic) in the text of the first drop shown in the view. */
    protected static void clickLink(View view) {
        TextView text = (TextView) view.findViewById(R.id.text);
        Spanned s = (Spanned) text.getText();
        s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(text);
    }
}
