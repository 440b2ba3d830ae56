/*
 * Shows the tweets filed under one notebook chapter, fetched fresh from
 * note/section/drops/<section_id>, and lets the viewer sort them from the action bar list, filter
 * them by search key and open one in DropDetailActivity. When the notebook belongs to the current
 * user, tapping a tweet opens an operation dialog instead: view, move to another chapter, or
 * delete. Moving posts the tweet to the chosen chapter and, once that succeeds, removes it from
 * this one. Deleting posts to note/fav/destroy and sets the activity result to 10000. The chapter
 * and its ownership come from JSON extras in onActivityCreated, which must run before any load or
 * click.
 */
package com.pelbevo.moshui.ui.notebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.DeleteSuccessListener;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.io.SuccessResponseListener;
import com.pelbevo.moshui.model.Chapter;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.model.Sortable;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.model.Tweets;
import com.pelbevo.moshui.row.RowTweet;
import com.pelbevo.moshui.row.SearchBar;
import com.pelbevo.moshui.ui.NetworkListSearchFragment;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.ui.homepage.DropDetailActivity;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import java.util.Comparator;

import org.json.JSONObject;

public class ChapterFragment extends
        NetworkListSearchFragment<Tweet, RowTweet> implements
        PullToRefreshBase.OnRefreshListener<ListView>, ActionBar.OnNavigationListener,
        SearchBar.OnSearchListener, DialogInterface.OnClickListener,
        SelectChapterDialogFragment.OnChapterSelcectedListener {
    public static final String TAG = LogUtils.makeLogTag(ChapterFragment.class);

    /**
     * Lists the R.array.tweet_operation entries with the target fragment as click listener, so
     * the chosen index reaches onClick(DialogInterface, int), which treats 0 as open, 1 as move
     * and any other index as delete. The tapped tweet is not kept when the screen is recreated,
     * so a restored copy dismisses itself.
     */
    public static class OperationDialogFragment extends DialogFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setItems(R.array.tweet_operation, (ChapterFragment) getTargetFragment());
            return builder.create();
        }
    }

    /**
     * Completes a move: only after the create request succeeds and the base listener has handled
     * the response is the tweet removed from the current chapter, so a failed create leaves it
     * where it was.
     */
    private class PutIntoNoteSuccessListener extends SuccessResponseListener {
        public PutIntoNoteSuccessListener() {
            super(self);
        }

        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);
            removeTweet(getClickedItem());
        }
    }

    /**
     * Null until onActivityCreated finds a chapter extra; its section_id addresses both the list
     * URL and the delete request.
     */
    private Chapter mChapter;
    private SelectChapterDialogFragment mSelectChapterDialogFragment;
    /**
     * True only when the notebook extra's owner is the current user; it switches item clicks from
     * opening the tweet to showing the operation dialog.
     */
    private boolean mIsMyNote = false;

    /**
     * Constructor
     */
    public ChapterFragment() {
        super(Tweet[].class, new RowTweet.Factory(), Tweets.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup action bar
        ActionBar actionBar = mActivity.getSupportActionBar();
        // The themed context makes the dropdown follow the action bar's theme.
        Context context = actionBar.getThemedContext();
        ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(context,
                R.array.tweets_operation, android.R.layout.simple_spinner_item);
        list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // List navigation with this fragment as callback sends each dropdown choice to
        // onNavigationItemSelected.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(list, this);

        // set up dialogs
        mSelectChapterDialogFragment = new SelectChapterDialogFragment();
        mSelectChapterDialogFragment.setOnChapterSelcectedListener(this);

        setHasOptionsMenu(true);
        // Caching is off so every visit shows the chapter's current contents.
        setCacheEnable(false);
        setImmediateSearch(true);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Comparator<Sortable> comparator;
        // Position 0 sorts by creation time, 1 by follower count and any other position by comment
        // count, each largest first.
        if (itemPosition == 0) { // by create time
            comparator = Comparators.COMPARATOR_CREATE_TIME;
        } else if (1 == itemPosition) { // by follower
            comparator = Comparators.COMPARATOR_FOLLOWER;
        } else { // by comment count
            comparator = Comparators.COMPARATOR_COMMENT;
        }

        // Reorders only the items the adapter already holds; no request is sent.
        mViewAdapter.sort(comparator);
        return true;
    }

    @Override
    protected void onAdapterItemClick(ViewAdapter2<Tweet, RowTweet> adapter, Tweet item,
            int position, long id) {
        super.onAdapterItemClick(adapter, item, position, id);
        // Owners get the operation dialog, whose actions read mCurrentPosition; everyone else
        // opens the tweet directly.
        if (mIsMyNote) {
            OperationDialogFragment operationDialog = new OperationDialogFragment();
            operationDialog.setTargetFragment(this, 0);
            operationDialog.show(getFragmentManager(), "");
        } else {
            gotoTweet(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the launching intent carries extras; both keys inside them are optional.
        final Bundle extras = mActivity.getIntent().getExtras();

        String chapterJson = extras.getString("chapter");
        // Only with a chapter does the list get its adapter and first load, because UriBuilder
        // reads mChapter.section_id.
        if (chapterJson != null) {
            mChapter = new Gson().fromJson(chapterJson, Chapter.class);
            mActivity.getSupportActionBar().setTitle(mChapter.title);
            setListAdapter(mViewAdapter);
            refresh();
        }
        String noteJson = extras.getString("notebook");
        // Without a notebook extra mIsMyNote stays false, so clicks just open the tweet.
        if (noteJson != null) {
            Note note = new Gson().fromJson(noteJson, Note.class);
            mIsMyNote = note.user.isMe();
        }
    }

    private void removeTweet(Tweet tweet) {
        // Posts post_id with this chapter's section_id; DeleteSuccessListener receives the adapter
        // and mCurrentPosition, so that position must still match the tweet when the response
        // arrives. Result 10000 is the code NotebookBaseFragment.onActivityResult answers with a
        // refresh.
        final String url = UriUtils.postUrl("note/fav/destroy");
        PostBody pb = new PostBody();
        pb.append("post_id", tweet.post_id);
        pb.append("section_id", mChapter.section_id);
        String body = pb.toString();
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body,
                new DeleteSuccessListener(this, mViewAdapter, mCurrentPosition), this);
        fireRequest(request);
        showDialogue();
        mActivity.setResult(10000);
    }

    // ================================================
    // event handlers
    // ================================================
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onSearch(String key) {
        // Filters the loaded items only; no request is sent.
        mViewAdapter.getFilter().filter(key);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Receives the operation dialog's choice: 0 opens the tweet at mCurrentPosition, 1 shows
        // the chapter picker, any other index asks to confirm deletion.
        if (which == 0) {
            gotoTweet(mViewAdapter.getItem(mCurrentPosition));
        } else if (1 == which) {
            mSelectChapterDialogFragment.show(getFragmentManager(), null);
        } else {
            // Only "yes" acts, removing the item at mCurrentPosition, so that position must still
            // point at the tapped tweet when the user confirms. A copy restored with the screen
            // goes away, as the tapped tweet is not kept.
            Utils.showConfirmDialog(this, R.string.dialog_confirm_delete,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeTweet(mViewAdapter.getItem(mCurrentPosition));
                            showDialogue();
                        }
                    });
        }
    }

    private void gotoTweet(Tweet tweet) {
        Intent intent = new Intent(mActivity, DropDetailActivity.class);
        // The tweet travels as JSON under the tweet extra; request code 99 comes back to
        // onActivityResult, which only passes it to the base class.
        intent.putExtra("tweet", new Gson().toJson(tweet));
        startActivityForResult(intent, 99);
    }

    // ================================================
    // implement interfaces
    // ================================================

    @Override
    public void onChapterSelected(int chapterId) {
        // The picker returns only the target chapter id; the tweet is the clicked item.
        // Invalidating MINE makes the user's own notebook list reload, or drops its disk cache if
        // that fragment is not registered, since its contents change.
        Tweet tweet = getClickedItem();
        putIntoNote(tweet, chapterId);
        mSelectChapterDialogFragment.dismiss();
        showDialogue();
        NoteUtils.invalidate(NoteUtils.MINE);
    }

    private void putIntoNote(Tweet tweet, int chapterId) {
        // A move is two requests in order: this create to the target chapter, then, from
        // PutIntoNoteSuccessListener, the delete from this chapter.
        String url = UriUtils.postUrl("note/fav/create");
        PostBody pb = new PostBody();
        pb.append("post_id", tweet.post_id);
        pb.append("section_id", chapterId);
        String body = pb.toString();
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body,
                new PutIntoNoteSuccessListener(), this);
        fireRequest(request);
        NoteUtils.invalidate(NoteUtils.MINE);
    }

    @Override
    protected Uri.Builder UriBuilder() {
        // For section_id 42 the path ends in note/section/drops/42.
        return UriUtils.PullBuilder().appendEncodedPath("note/section/drops").appendEncodedPath(
                "" + mChapter.section_id);
    }

    @Override
    protected boolean isCacheValid() {
        return false; // always load fresh
    }

    @Override
    public void onNetworkError(VolleyError error) {
        onErr(error);
    }

    @Override
    public void onNoNotebook() {

    }

    @Override
    protected String emptyResultToast() {
        // Toast shown when the chapter holds no tweets.
        return getString(R.string.toast_empty_chapter);
    }
}
