/*
 * Lists the user's own notes, filters them on the device, and offers edit, delete and share from
 * each row's operation spinner. Edit serialises the note to JSON and opens NotebookNewActivity,
 * which switches to modify mode when it sees that extra. Delete first asks for confirmation
 * through OnDeleteListener, then calls note/destroy. The fragment registers with NoteUtils under
 * key 2, which NotebookNewActivity invalidates after a save, and unregisters on detach.
 */
package com.pelbevo.moshui.ui.notebook;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.DeleteSuccessListener;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.row.RowNotebook;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

public class NotebookMineFragment extends NotebookBaseFragment {
    
    /**
     * Set when delete is chosen. It is read later by the confirmation listener and handed to
     * DeleteSuccessListener.
     */
    private Note mNoteToDelete;
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchBar.setHint(R.string.hint_filter_note);
        setImmediateSearch(true);
        NoteUtils.register(NoteUtils.MINE, this);
    }
    
    @Override
    protected Uri.Builder UriBuilder() {
        return UriUtils.PullBuilder().appendEncodedPath("note/user");
    }
    
    @Override
    public void onSearch(String key) {
        // Filtering runs on the adapter's data only; UriBuilder adds no search parameter for this
        // list.
        mViewAdapter.getFilter().filter(key);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.search_drop_from_notebook:
            // Opens the favourite-drop search screen hosted as a fragment.
            Intent intent = IntentUtils.makeFragmentIntent(this, SearchTweetFragment.class, null);
            startActivity(intent);
            break;
        
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }
    
    @Override
    public int getSpinnerAdapterArray() {
        return R.array.notebook_operation_mine;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Note note = RowNotebook.getLastTouchRow().getNote();
        // id 0 edits, 1 deletes after confirmation, anything else shares. The "notebook" extra key
        // is the one NotebookNewActivity reads to enter modify mode.
        if (0 == id) { // modify
            String json = new Gson().toJson(note, Note.class);
            Intent modify = new Intent(mActivity, NotebookNewActivity.class);
            modify.putExtra("notebook", json);
            startActivityForResult(modify, 99);
        } else if (1 == id) {
            mNoteToDelete = note;
            // No request is sent here; the note is only remembered until the dialog is confirmed.
            Utils.showConfirmDialog(this, R.string.dialog_confirm_delete, new OnDeleteListener());
        } else { //share
            shareNotebook(note);
        }
    }
    
    private void deleteNote(Note note) {
        // The note id is built into the URL, and the request has a null body.
        String url = UriUtils.getUrl("note/destroy", "" + note.getId());
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, null, new DeleteSuccessListener(this, mViewAdapter, mNoteToDelete), this);
        fireRequest(request);
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        NoteUtils.unregister(NoteUtils.MINE);
    }
    
    /**
     * Runs on any dialog click that reaches it; the which argument is not checked. It shows the
     * progress dialog before sending the delete.
     */
    private class OnDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showDialogue();
            deleteNote(mNoteToDelete);
        }
    }
}
