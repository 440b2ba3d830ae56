/*
 * Lists notes related to a single note by fetching note/likes/<id>, with the id taken from the
 * "notebook_id" intent extra. Pull-to-refresh and the base class cache are turned off. Rows reuse
 * the hot list's operations: follow, share or open. A follow posts to note/follow/create and then
 * calls NoteUtils.invalidate(FOLLOWING) so the followed list can reload. The search_drop_from_notebook
 * menu item is hidden and, if selected, consumed without action.
 */
package com.pelbevo.moshui.ui.notebook;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.io.SuccessResponseListener;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.row.RowNotebook;
import com.pelbevo.moshui.ui.IBase;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.UriUtils;

import org.json.JSONObject;

public class NotebookRelatedFragment extends NotebookBaseFragment {
    
    private int mNoteId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.notebook_related);
        setHasOptionsMenu(true);
        // Clears any adapter and puts the list in its not-shown state until data arrives.
        setListAdapter(null);
        setListShown(false);
        // A missing extra gives 0, so the request becomes note/likes/0.
        mNoteId = getActivity().getIntent().getIntExtra("notebook_id", 0);
        setCacheEnable(false);
    }

    @Override
    protected Uri.Builder UriBuilder() {
        return UriUtils.PullBuilder().appendEncodedPath("note/likes").appendEncodedPath("" + mNoteId);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // Returns true without doing anything, so the base class never handles this item.
        case R.id.search_drop_from_notebook:
            break;
            
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.search_drop_from_notebook).setVisible(false);
    }
    
    @Override
    public int getSpinnerAdapterArray() {
        // Reuses the hot list's spinner array, so ids 0, 1 and others mean follow, share and open,
        // as in onItemClick below.
        return R.array.notebook_operation_hot;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Note note = RowNotebook.getLastTouchRow().getNote();
        if (0 == id) {
            follow(note);
            showDialogue();
        } else if (1 == id) {
            shareNotebook(note);
        } else { //goto note
            IntentUtils.gotoNote(this, note);
        }
    }
    
    /**
     * Same flow as NotebookHotFragment.follow: queue the request, and on success invalidate key 1.
     */
    private void follow(final Note note) {
        String url = UriUtils.PostBuilder().appendEncodedPath("note/follow/create").build().toString();
        String body = new PostBody().append("id", note.note_id).toString();
        
        class MySuccessResponseListener extends SuccessResponseListener {
            public MySuccessResponseListener(IBase base) {
                super(base);
            }
            
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                NoteUtils.invalidate(NoteUtils.FOLLOWING);
            }
        }
        
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body, new MySuccessResponseListener(this), this);
        fireRequest(request);
    }
}
