/*
 * Tests the topic lists and the topic and user pickers, posting drops through the server API,
 * where a topic is marked as [T]title[/T]. The first test opens the hot topics list, searches it,
 * follows a topic link inside a drop and checks the user's own topics tab. The second fills a new
 * drop through both pickers and checks the text the editor builds.
 */
package com.pelbevo.moshui.ui.topic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Topic;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.MenuFragment;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.my.PeopleTestBase;
import com.pelbevo.moshui.ui.newdrop.EditorFragment;
import com.pelbevo.moshui.ui.newdrop.NewDropActivity;
import com.pelbevo.moshui.ui.user.UserSearchFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The PeopleTestBase helpers sign users in, open screens and wait for the expected row counts.
 */
public class TopicsTest extends PeopleTestBase {

    @Test
    public void hotAndMyTopicsOpenTheirDrops() {
        String bob = register("bob", "bob-pw");
        TopActivity top = top("alice");
        call(bob, "POST", "status/create", "content", "learning [T]GRE words[/T] today");
        call(bob, "POST", "status/create", "content", "[T]Daily English[/T] hi");
        // Bob posts once in each topic and alice also posts in GRE words, giving it two drops, so
        // it is expected first among the hot topics.
        call(App.getToken(), "POST", "status/create", "content", "my [T]GRE words[/T] list");

        TopicHotFragment hot = menu(top, MenuFragment.ID_TOPICS, TopicHotFragment.class);
        rows(hot, 2);
        assertEquals("GRE words", ((Topic) hot.getListAdapter().getItem(0)).title);
        searchAndTap(hot, "daily");
        rows(hot, 1);
        clickRow(hot.getListView(), 0);
        TopicFragment daily = fragment(next(top, CommonFragmentActivity.class), TopicFragment.class);
        rows(daily, 1);
        // A topic link inside a drop opens the topic by its title.
        clickLink(daily.getListView());
        Intent byTitle = started(daily.getActivity(), CommonFragmentActivity.class);
        // The link carries no topic_id, so the lookup must go by title alone.
        assertEquals(0, byTitle.getIntExtra("topic_id", 0));
        TopicFragment titled = fragment(launch(byTitle), TopicFragment.class);
        rows(titled, 1);
        assertEquals("[T]Daily English[/T] hi", ((Tweet) titled.getListAdapter().getItem(0)).data.text);

        // Tab 1 holds only alice's topic. Opening it lists both drops in GRE words.
        TopicMineFragment mine = tab(top, 1, TopicMineFragment.class);
        rows(mine, 1);
        clickRow(mine.getListView(), 0);
        TopicFragment gre = fragment(next(top, CommonFragmentActivity.class), TopicFragment.class);
        rows(gre, 2);
    }

    @Test
    public void pickersInsertATopicAndAUserIntoANewDrop() {
        TopActivity top = top("alice");
        call(App.getToken(), "POST", "status/create", "content", "my [T]GRE words[/T] list");
        String bob = register("bob", "bob-pw");
        call(bob, "POST", "profile", "screen_name", "Bob");
        // Alice follows bob, so the user picker offers him.
        call(App.getToken(), "POST", "friend/create", "id", "" + server.store.findByLogin("bob").id);
        clickMenu(top, R.id.new_drop);
        NewDropActivity newDrop = next(top, NewDropActivity.class);
        // The dialog that opens with the new-drop screen is cancelled first, so the editor can be
        // reached.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        EditorFragment editor = fragment(newDrop, EditorFragment.class);

        editor.getView().findViewById(R.id.topic).performClick();
        Intent intent = started(newDrop, CommonFragmentActivity.class);
        CommonFragmentActivity picker = openForResult(newDrop, intent);
        SelectTopicFragment topics = fragment(picker, SelectTopicFragment.class);
        rows(topics, 1); // my topics
        search(topics, "GRE words");
        rows(topics, 1); // found, not offered again
        search(topics, "fresh topic");
        rows(topics, 1); // offered as new
        clickRow(topics.getListView(), 0);
        // Delivering the picker's result inserts the chosen topic into the editor.
        deliverResult(newDrop, intent, picker);

        editor.getView().findViewById(R.id.at).performClick();
        intent = started(newDrop, CommonFragmentActivity.class);
        picker = openForResult(newDrop, intent);
        UserSearchFragment users = fragment(picker, UserSearchFragment.class);
        rows(users, 1); // whom I follow
        clickRow(users.getListView(), 0);
        deliverResult(newDrop, intent, picker);
        // The topic tag and the mention tag each end with a space, in the order they were picked.
        assertEquals("[T]fresh topic[/T] [AT bob]Bob[/AT] ", editor.getDropText());
    }
}
