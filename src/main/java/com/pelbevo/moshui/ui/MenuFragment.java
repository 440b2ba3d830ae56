/*
 * Builds the sliding navigation menu, made of seven list rows plus a topic footer, and forwards
 * each click by list position to an OnMenuClickListener. The ID_ constants equal those positions,
 * and the footer sits at position 7 (ID_TOPIC_TODAY). Once a PushService is connected, the
 * fragment observes it. Each push update is reposted to the UI thread and refreshes the note and
 * message badge counts. The host must be a TopActivity for get to work. onCreateView must run
 * before any badge method, because those methods use rows that fill creates.
 */
package com.pelbevo.moshui.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Push;
import com.pelbevo.moshui.model.Pushes;
import com.pelbevo.moshui.row.RowSlidingMenu;
import com.pelbevo.moshui.row.RowSlidingMenuTopic;
import com.pelbevo.moshui.service.PushService;
import com.pelbevo.moshui.ui.notebook.NoteUtils;
import com.pelbevo.moshui.util.LogUtils;

import java.util.Observable;
import java.util.Observer;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener, Observer {
    public static final int ID_HOMEPAGE = 0;
    public static final int ID_MYSELF = 1;
    public static final int ID_NOTEBOOK = 2;
    public static final int ID_FRIENDS = 3;
    public static final int ID_MESSAGES = 4;
    public static final int ID_TOPICS = 5;
    public static final int ID_SETTING = 6;
    public static final int ID_TOPIC_TODAY = 7;
    private static final String TAG = LogUtils.makeLogTag(MenuFragment.class);
    private ListView mListView;
    private ViewAdapter mViewAdapter;
    private RowSlidingMenuTopic mRowSlidingMenuTopic;
    private OnMenuClickListener mOnMenuClickListener;
    private RowSlidingMenu mRowNote;
    private RowSlidingMenu mRowMessage;
    private RowSlidingMenu mRowMyself;
    private int mNewMessageCount;

    /**
     * Casts the host to TopActivity, so any other activity type throws ClassCastException.
     */
    public static MenuFragment get(Activity activity) {
        return ((TopActivity) activity).getMenuFragment();
    }

    public interface OnMenuClickListener {
        public void onMenuClicked(int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sliding_menu, null);
        mListView = (ListView) view.findViewById(R.id.listView);
        fill();
        return view;
    }

    /**
     * The order of the add calls sets each row's list position, and that order must stay in step
     * with the ID_ constants. Reordering the rows means renumbering the constants.
     */
    private void fill() {
        Context c = getActivity();
        mViewAdapter = new ViewAdapter();
        mViewAdapter.add(new RowSlidingMenu(c).setText(R.string.homepage));
        mRowMyself = new RowSlidingMenu(c).setText(App.getScreenName());
        mViewAdapter.add(mRowMyself);
        mRowNote = new RowSlidingMenu(c).setText(R.string.notebook);
        mViewAdapter.add(mRowNote);
        mViewAdapter.add(new RowSlidingMenu(c).setText(R.string.friends));
        mRowMessage = new RowSlidingMenu(c).setText(R.string.messages);
        mViewAdapter.add(mRowMessage);
        mViewAdapter.add(new RowSlidingMenu(c).setText(R.string.topics));
        mViewAdapter.add(new RowSlidingMenu(c).setText(R.string.setting));
        // The footer is added before setAdapter, which older ListView versions require. It follows
        // the seven adapter rows, so it lands at position 7.
        mListView.addFooterView(mRowSlidingMenuTopic = new RowSlidingMenuTopic(c));
        mListView.setAdapter(mViewAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Shows counts from any pushes the service already holds, then registers for later changes.
     * doUnbindService removes the registration and must be called before the service goes away.
     */
    public void onServiceConnected(PushService service) {
        Pushes pushes = service.getPushes();
        if (pushes != null) {
            updateNotifiers(pushes);
        }
        service.addObserver(this);
    }

    public void doUnbindService(PushService service) {
        service.deleteObserver(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The footer row was created in fill during onCreateView, so it exists by the time its
        // content is loaded here.
        mRowSlidingMenuTopic.loadContent();
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.mOnMenuClickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtils.LOGD(TAG, "Menu clicked #" + position);
        if (mOnMenuClickListener != null) {
            mOnMenuClickListener.onMenuClicked(position);
        }
    }

    @Override
    public void update(Observable observable, final Object data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNotifiers((Pushes) data);
            }
        });
    }

    private void updateNotifiers(Pushes pushes) {
        updateNoteCount(NoteUtils.getNewCount());
        // The message badge counts only AT and TWEET_COMMENT pushes. For example, 2 mentions plus
        // 3 comments gives 5.
        mNewMessageCount = pushes.getTypeCount(Push.AT) + pushes.getTypeCount(Push.TWEET_COMMENT);
        updateMessageCount();
    }

    public void updateNoteCount(int count) {
        mRowNote.setNotifier(count);
    }

    private void updateMessageCount() {
        mRowMessage.setNotifier(mNewMessageCount);
    }

    /**
     * The count is clamped at zero. With 5 pending, decreasing by 7 yields 0 rather than -2.
     */
    public void decreaseMessageCount(int count) {
        mNewMessageCount -= count;
        mNewMessageCount = (mNewMessageCount < 0) ? 0 : mNewMessageCount;
        updateMessageCount();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.LOGV(TAG, "onStart");
        // Re-reads the screen name on every start, so a name changed elsewhere shows when the menu
        // returns.
        mRowMyself.setText(App.getScreenName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            LogUtils.LOGV(TAG, "onActivityCreated with savedInstanceState");
        }
    }
}
