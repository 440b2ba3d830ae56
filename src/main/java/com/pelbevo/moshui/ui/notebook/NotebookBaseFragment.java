/*
 * Base for the notebook list screens: loads Note items with offset addressing into RowNotebook
 * rows and opens a note on tap. Subclasses choose an optional action-bar spinner by returning its
 * array resource, 0 for none. The options menu starts NotebookNewActivity or re-sorts the loaded
 * notes with Comparators, and onStart reloads whenever isCacheValid is false. Results from child
 * screens drive the rest: code 10000 refreshes, 10010 hands the returned note to setClickedItem,
 * and request 1040 tells the server of the note shared from a row.
 */
package com.pelbevo.moshui.ui.notebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.model.Notes;
import com.pelbevo.moshui.model.Sortable;
import com.pelbevo.moshui.row.RowNotebook;
import com.pelbevo.moshui.row.SearchBar;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.ISpinner;
import com.pelbevo.moshui.ui.NetworkListSearchFragment;
import com.pelbevo.moshui.ui.NoteSpinnerAdapter;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.Utils;

import java.util.Comparator;

public abstract class NotebookBaseFragment extends
    NetworkListSearchFragment<Note, RowNotebook> implements
    PullToRefreshBase.OnRefreshListener<ListView>, SearchBar.OnSearchListener,
    AdapterView.OnItemClickListener, ISpinner {
    public static final String TAG = LogUtils.makeLogTag(NotebookBaseFragment.class);
    protected Menu mMenu;
    protected NoteSpinnerAdapter<CharSequence> mSpinnerAdapter;
    private Note mSharedNote;

    public NotebookBaseFragment() {
        super(Note[].class, new RowNotebook.Factory(), Notes.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A transparent divider 10 pixels high turns the divider into a gap between rows.
        mListView.setDivider(getResources().getDrawable(
            android.R.color.transparent));
        mListView.setDividerHeight(10);
        setAddressType(BaseListFragment.AddressType.OFFSET);

        // Zero means no spinner, so mSpinnerAdapter stays null and getSpinnerAdapter returns null.
        if (getSpinnerAdapterArray() != 0) {
            mSpinnerAdapter = Utils.setupSpinner(this, this,
                getSpinnerAdapterArray());
        }
        setAdapterExtra(this);

        setToastResId(R.string.num_note_updated);
    }

    @Override
    protected void onAdapterItemClick(
        ViewAdapter2<Note, RowNotebook> adapter, Note item, int position,
        long id) {
        super.onAdapterItemClick(adapter, item, position, id);
        IntentUtils.gotoNote(this, item);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        request();
    }

    protected void shareNotebook(Note note) {
        // The shared text is the share_note string with the note's title appended directly, with
        // no separator added.
        mSharedNote = note;
        String text = getString(R.string.share_note);
        text += note.title;
        IntentUtils.share(this, text);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notebooks, menu);
        mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort items set a comparator and break to the sort, new_notebook returns at once, and
        // other ids reach the superclass.
        boolean handled = true;
        Comparator<Sortable> comparator = null;
        switch (item.getItemId()) {
        case R.id.new_notebook:
            /**
             * start new notebook activity
             */
            final Intent intent = new Intent(mActivity,
                NotebookNewActivity.class);
            // Its result comes back to onActivityResult, where result 10000 refreshes the list.
            startActivityForResult(intent, 99);
            return handled;
        case R.id.sort_by_modify_time:
            comparator = Comparators.COMPARATOR_MODIFY_TIME;
            break;
        case R.id.sort_by_create_time:
            comparator = Comparators.COMPARATOR_CREATE_TIME;
            break;
        case R.id.sort_by_follower:
            comparator = Comparators.COMPARATOR_FOLLOWER;
            break;
        case R.id.sort_by_comment:
            comparator = Comparators.COMPARATOR_COMMENT;
            break;
        default:
            break;
        }
        if (comparator != null) {
            // Reorders the loaded notes in place; no request is sent.
            mViewAdapter.sort(comparator);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public SpinnerAdapter getSpinnerAdapter() {
        return mSpinnerAdapter;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a list whose cache is no longer valid reloads when the user
        // returns to it.
        if (!isCacheValid()) {
            refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes are checked first, so request 1040 shares only when the result is neither
        // 10000 nor 10010; for example, request 1040 with result 10000 refreshes instead.
        if (10000 == resultCode) {
            refresh();
        } else if (10010 == resultCode) {
            Note note = IntentUtils.getExtra(data, Note.class);
            if (note != null) {
                // A missing note extra is only logged, leaving the clicked item unchanged.
                setClickedItem(note);
            } else {
                LogUtils.LOGW(TAG, "empty return note");
            }
        } else if (1040 == requestCode) {
            LogUtils.LOGI(TAG, "resultCode = " + resultCode);
            ApiUtils.shareNote(mSharedNote);
        }
    }

    /**
     * Array resource for the action-bar spinner, or 0 for none.
     */
    protected abstract int getSpinnerAdapterArray();
}
