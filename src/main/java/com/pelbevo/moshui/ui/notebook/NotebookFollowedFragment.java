/*
 * Lists the notes the user follows and tracks how many posts in each are new since the user last
 * looked. Before each reload or filter, the adapter's current list is copied into mOldNoteList.
 * When a response arrives, onResponse compares each note's posts_count with that copy to carry
 * new_count forward, then shows the total on a tab badge and in the menu fragment. The fragment
 * registers with NoteUtils under FOLLOWING on view creation and unregisters on detach, and observes
 * the bound push service likewise; update() reloads the list from the start on the UI thread.
 * Opening a note resets its new_count to zero.
 */
package com.pelbevo.moshui.ui.notebook;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.readystatesoftware.viewbadger.BadgeView;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.DeleteSuccessListener;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.model.ArrayResponse;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.row.RowNotebook;
import com.pelbevo.moshui.service.PushService;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.widget.BadgeTab;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class NotebookFollowedFragment extends NotebookBaseFragment implements
        Observer {

    public static final String TAG = LogUtils
            .makeLogTag(NotebookFollowedFragment.class);

    /**
     * Fetched lazily by ensureBadgeView from the custom view of action bar tab 1, so it stays null
     * until the first badge update.
     */
    private BadgeView mBadge;
    /**
     * Baseline for the new-post diff in onResponse. It is replaced before every reload or filter
     * so that each response is compared with the list shown just before it.
     */
    private ArrayList<Note> mOldNoteList;
    /**
     * The note whose unfollow is in flight. It is handed to DeleteSuccessListener together with
     * the adapter.
     */
    private Note mNoteToRemove;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchBar.setHint(R.string.hint_filter_note);
        setImmediateSearch(true);
        // The FOLLOWING slot must match the unregister call in onDetach and the
        // NoteUtils.invalidate(FOLLOWING) calls made after a follow in the hot and related lists.
        NoteUtils.register(NoteUtils.FOLLOWING, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Gives NoteUtils the adapter's own list object, not a copy.
        NoteUtils.registerFollowedData(mViewAdapter.getArrayList());
        // This snapshot is taken before the first refresh, so the first response is compared with
        // whatever the adapter already holds at this point.
        mOldNoteList = new ArrayList<Note>(mViewAdapter.getArrayList());
        refresh();

        // Each poll of the bound push service reloads the list, as MenuFragment hears it.
        PushService service = ((TopActivity) mActivity).getPushService();
        if (service != null) {
            service.addObserver(this);
        }
    }

    @Override
    protected Uri.Builder UriBuilder() {
        return UriUtils.PullBuilder().appendEncodedPath("note/following");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        RowNotebook row = RowNotebook.getLastTouchRow();
        final Note note = row.getNote();
        // Ids come from the notebook_operation_followed spinner array: 0 unfollows, 1 shares,
        // anything else opens the note. mNoteToRemove must be set before unfollow() because
        // unfollow passes the field, not its argument, to the listener.
        if (0 == id) {
            mNoteToRemove = note;
            unfollow(note);
            showDialogue();
        } else if (1 == id) {
            shareNotebook(note);
        } else { // goto note
            IntentUtils.gotoNote(this, note);
        }

    }

    private void ensureBadgeView() {
        if (null == mBadge) {
            // Tab index 1 is the following tab in NotebookPagerAdapter's order (hot, following,
            // mine). The cast assumes that tab's custom view is a BadgeTab.
            mBadge = ((BadgeTab) mActivity.getSupportActionBar()
                    .getTabAt(1).getCustomView()).getBadgeView();
        }
    }

    private void updateBadgeAndMenu() {
        ensureBadgeView();

        int newCount = getNewCount(mViewAdapter.getArrayList());
        LogUtils.LOGI(TAG, "updateBadgeAndMenu new count " + newCount);
        if (newCount > 0) {
            mBadge.setText(String.valueOf(newCount));
            mBadge.show();
        } else {
            mBadge.hide();
        }
        ((TopActivity) mActivity).getMenuFragment().updateNoteCount(newCount);
    }

    @Override
    public void update(Observable observable, Object data) {
        // refresh() touches views, so it is posted to the UI thread in case the observer is
        // notified from another thread.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The reload starts over, so the list is replaced rather than added to.
                invalidateCache();
                refresh();
            }
        });

    }

    @Override
    public void onResponse(ArrayResponse<Note> response) {
        super.onResponse(response);
        final ArrayList<Note> newList = mViewAdapter.getArrayList();
        // Each note is matched to its snapshot by a linear Iterables.find using Note.equals, with
        // null as the default when there is no match. Example: old posts_count 10 and new_count 2,
        // now posts_count 13, gives 13 - 10 + 2 = 5.
        for (final Note note : newList) {
            Note oldNote = Iterables.find(mOldNoteList, new Predicate<Note>() {

                @Override
                public boolean apply(Note input) {
                    return input.equals(note);
                }
            }, null);
            if (null == oldNote) {
                LogUtils.LOGI(TAG, "new note " + note.note_id);
                // A note not seen before counts all of its posts as new.
                note.new_count = note.posts_count;
            } else {
                LogUtils.LOGI(TAG, "note " + note.note_id + " " + note.posts_count + " "
                        + oldNote.posts_count + " " + oldNote.new_count);
                note.new_count = note.posts_count - oldNote.posts_count
                        + oldNote.new_count;
                // This happens when posts were removed. Example: 5 - 10 + 2 = -3, which becomes 0.
                if (note.new_count < 0) {
                    note.new_count = 0;
                }
            }
        }

        // Runs after every note's new_count has been recomputed, because the badge total is their
        // sum.
        updateBadgeAndMenu();
        mViewAdapter.notifyDataSetChanged();

    }

    private int getNewCount(ArrayList<Note> noteList) {
        int newCount = 0;
        for (Note note : noteList) {
            newCount += note.new_count;
        }

        return newCount;
    }

    @Override
    protected void onAdapterItemClick(
            ViewAdapter2<Note, RowNotebook> adapter, Note item,
            int position, long id) {
        super.onAdapterItemClick(adapter, item, position, id);
        // The list is redrawn and the badge recomputed only when there was something to clear.
        if (item.new_count != 0) {
            item.new_count = 0;
            mViewAdapter.notifyDataSetChanged();
            updateBadgeAndMenu();
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.search_drop_from_notebook).setVisible(false);
    }

    @Override
    public int getSpinnerAdapterArray() {
        return R.array.notebook_operation_followed;
    }
    
    private void unfollow(Note note) {
        String url = UriUtils.postUrl("note/follow/destroy");
        String body = new PostBody().append("id", note.note_id).toString();
        
        // The listener receives mNoteToRemove, which onItemClick set to the same note just before
        // this call.
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body, new DeleteSuccessListener(this, mViewAdapter, mNoteToRemove), this);
        fireRequest(request);
    }

    @Override
    public void onSearch(String key) {
        // Rebases the snapshot before the client-side filter changes the adapter's contents.
        mOldNoteList = new ArrayList<Note>(mViewAdapter.getArrayList());
        mViewAdapter.getFilter().filter(key);
    }
    
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Snapshot is taken before super.onRefresh starts the reload, so onResponse diffs against
        // the list as it was shown before the pull.
        mOldNoteList = new ArrayList<Note>(mViewAdapter.getArrayList());
        super.onRefresh(refreshView);
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        NoteUtils.unregister(NoteUtils.FOLLOWING);
        PushService service = ((TopActivity) mActivity).getPushService();
        if (service != null) {
            service.deleteObserver(this);
        }
    }
}
