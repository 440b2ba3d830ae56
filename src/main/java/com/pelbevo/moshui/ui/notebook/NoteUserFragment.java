/*
 * Lists the notes that contain one tweet, loaded from note/bydrop/<tweet_id> without caching and
 * without the search bar; tapping a note opens it through IntentUtils.gotoNote with its note_id.
 */
package com.pelbevo.moshui.ui.notebook;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.model.Notes;
import com.pelbevo.moshui.row.RowNoteUser;
import com.pelbevo.moshui.ui.NetworkListSearchFragment;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.UriUtils;

public class NoteUserFragment extends NetworkListSearchFragment<Note, RowNoteUser> {
    /**
     * Read as an int extra in onViewCreated, defaulting to 0 when the intent has no tweet_id;
     * UriBuilder puts it into the path as is.
     */
    private long mTweetId;

    public NoteUserFragment() {
        super(Note[].class, new RowNoteUser.Factory(), Notes.class);
    }

    @Override
    protected Uri.Builder UriBuilder() {
        return UriUtils.PullBuilder().appendEncodedPath("note/bydrop")
            .appendEncodedPath(String.valueOf(mTweetId));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTweetId = mActivity.getIntent().getIntExtra("tweet_id", 0);
        setCacheEnable(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removes the search bar header from the list, so this screen offers no search.
        mListView.removeHeaderView(mSearchBar);
    }

    @Override
    protected void onAdapterItemClick(ViewAdapter2<Note, RowNoteUser> adapter, Note item,
        int position, long id) {
        super.onAdapterItemClick(adapter, item, position, id);
        IntentUtils.gotoNote(item.note_id, mActivity);
    }
}
