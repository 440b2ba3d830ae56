/*
 * Shows the popular notes list, optionally narrowed by a title search, and lets the user follow,
 * share or open a note from each row's operation spinner. The list URL is note/hot, with a title
 * query parameter added only when a search key is set. A follow posts the note id to
 * note/follow/create. On success it calls NoteUtils.invalidate(FOLLOWING), so the followed list
 * registered under that key can reload.
 */
package com.pelbevo.moshui.ui.notebook;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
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

public class NotebookHotFragment extends NotebookBaseFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchBar.setHint(R.string.hint_search_note);
        setImmediateSearch(true);
    }

    @Override
    protected Uri.Builder UriBuilder() {
        Uri.Builder b = UriUtils.PullBuilder().appendEncodedPath("note/hot");
        // A null or empty key leaves out the parameter and requests the unfiltered list.
        if (!TextUtils.isEmpty(mSearchKey)) {
            b.appendQueryParameter("title", mSearchKey);
        }
        return b;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.search_drop_from_notebook).setVisible(false);
    }
    
    @Override
    public int getSpinnerAdapterArray() {
        return R.array.notebook_operation_hot;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The note is taken from the row last touched, not from position; the spinner's id selects
        // the action.
        Note note = RowNotebook.getLastTouchRow().getNote();
        if (0 == id) {
            // id 0 follows, 1 shares, anything else opens the note, matching the
            // notebook_operation_hot array. The request is queued first and the progress dialog is
            // shown right after.
            follow(note);
            showDialogue();
        } else if (1 == id) {
            shareNotebook(note);
        } else { //goto note
            IntentUtils.gotoNote(this, note);
        }
    }
    
    private void follow(final Note note) {
        String url = UriUtils.PostBuilder().appendEncodedPath("note/follow/create").build().toString();
        String body = new PostBody().append("id", note.note_id).toString();
        
        // A local subclass keeps the base success handling and adds only the invalidation of the
        // followed list.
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
