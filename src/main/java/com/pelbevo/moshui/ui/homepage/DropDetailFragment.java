/*
 * Shows one drop (a Tweet) with its comments in a list and lets the user reply by text or voice,
 * delete the drop or their own comments, retweet, share, and file the drop into a notebook
 * chapter. onActivityCreated gets the tweet either as JSON from the intent or by fetching it by
 * id. composePage then builds the header rows and starts the paged comment load, which
 * requestCommentData appends to. Posting, deleting and note filing go through fireRequest and
 * change mTweet's counters, which refreshViews pushes back into the header rows.
 * setResultAndIntent hands the edited tweet, or a deleted flag, back to the screen that launched
 * this one.
 */
package com.pelbevo.moshui.ui.homepage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crittercism.app.Crittercism;
import com.github.kevinsawicki.wishlist.ActivityUtils;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.MultipartRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.io.SuccessResponseListener;
import com.pelbevo.moshui.model.Comment;
import com.pelbevo.moshui.model.Comments;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.model.TweetSingle;
import com.pelbevo.moshui.row.CollectorsBar;
import com.pelbevo.moshui.row.ReplyBar;
import com.pelbevo.moshui.row.RowComment2;
import com.pelbevo.moshui.row.RowTweet;
import com.pelbevo.moshui.row.StatisticsBar;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.IBase;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.ViewAdapter;
import com.pelbevo.moshui.ui.notebook.NoteUtils;
import com.pelbevo.moshui.ui.notebook.NotebookNewActivity;
import com.pelbevo.moshui.ui.notebook.SelectChapterDialogFragment;
import com.pelbevo.moshui.util.AnimationThread;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;
import com.pelbevo.moshui.util.Voice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DropDetailFragment extends BaseListFragment implements
        PullToRefreshBase.OnRefreshListener<ListView>, ReplyBar.OnEventListener,
        RowComment2.OnReplyClickListener, View.OnClickListener,
        SelectChapterDialogFragment.OnChapterSelcectedListener {
    public static final String TAG = LogUtils.makeLogTag(DropDetailFragment.class);

    /**
     * Saved in onCreateOptionsMenu so that composePage can show the delete item; it stays null
     * until the menu has been created.
     */
    private Menu mMenu;
    private SelectChapterDialogFragment mSelectChapterDialogFragment;

    private ViewAdapter mViewAdapter;

    private RowTweet mRowTweet;
    private StatisticsBar mCommentStatisticsBar;

    private Tweet mTweet;
    private Voice mVoice;
    /**
     * rowReplying is the comment being answered, or null when the reply goes to the drop itself.
     * rowToDelete is held from the delete confirmation until deleteComment's response removes that
     * row.
     */
    private RowComment2 rowReplying, rowToDelete;

    private FrameLayout mFlRecording;
    private ImageView mIvRecording;
    /**
     * Created on each record press, then stopped and cleared on release; while recording it
     * animates mIvRecording from mVoice.
     */
    private AnimationThread animationThread;

    private FrameLayout mFlReplyTo;
    private TextView mTvReplyTo;
    private ImageView mIvClose;


    /**
     * Shared static builder; postComment builds a fresh URL string from it on every send.
     */
    private final static Uri.Builder URI_SEND = UriUtils.PostBuilder()
            .appendEncodedPath("reply/create");

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFlRecording = (FrameLayout) view.findViewById(R.id.flRecording);
        mIvRecording = (ImageView) mFlRecording.findViewById(R.id.ivRecording);

        mFlReplyTo = (FrameLayout) view.findViewById(R.id.flReplyTo);
        mTvReplyTo = (TextView) view.findViewById(R.id.tvReplyTo);
        mIvClose = (ImageView) view.findViewById(R.id.ivClose);
        mIvClose.setOnClickListener(this);

        mListView.setDividerHeight(1);
        mListView.setDrawSelectorOnTop(false);

        ReplyBar replyBar = (ReplyBar) view.findViewById(R.id.replyBar);
        replyBar.setOnEventListener(this);

        setHasOptionsMenu(true);
        setCacheEnable(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity.getSupportActionBar().setTitle("");

        mViewAdapter = new ViewAdapter();
        mVoice = new Voice();

        // Pulling from the end loads the next page of comments instead of reloading from the top.
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mPullToRefreshView.setOnRefreshListener(this);

        // A full tweet as JSON under "tweet" takes priority. Otherwise a nonzero "tweet_id" starts
        // a fetch, and 0, which is also what getInt returns when the key is absent, closes the
        // screen with an error.
        Bundle bundle = mActivity.getIntent().getExtras();
        String tweetStr = bundle.getString("tweet");
        if (tweetStr != null) {
            mTweet = new Gson().fromJson(tweetStr, Tweet.class);
            // Clears the playback flag carried in the serialized tweet so the header row starts
            // idle.
            mTweet.isVoicePlaying = false;
            composePage();

            Crittercism.leaveBreadcrumb(tweetStr);
        } else {
            int tweetId = bundle.getInt("tweet_id");
            if (tweetId != 0) {
                requestTweet(tweetId);
                Crittercism.leaveBreadcrumb("tweet id = " + tweetId);
            } else {
                onErr("bad tweet id");
                Crittercism.leaveBreadcrumb("bad tweet id");
                mActivity.finish();
            }
        }
    }

    /**
     * Adds the header rows in a fixed order: the tweet row, the collectors bar only when
     * notes_count is nonzero, then the comment count bar. Comment rows are appended after these by
     * requestCommentData. This also runs again from MySuccessResponseListener after the adapter
     * has been cleared.
     */
    private void composePage() {
        mActivity.getSupportActionBar().setTitle(mTweet.user.screen_name);

        mRowTweet = new RowTweet(mActivity, mTweet, true);
        mViewAdapter.add(mRowTweet);

        if (mTweet.notes_count != 0) {
            mViewAdapter.add(new CollectorsBar(mActivity, mTweet, this));
        }

        mCommentStatisticsBar = new StatisticsBar(mActivity)
                .setComments(mTweet.reply_count);
        mViewAdapter.add(mCommentStatisticsBar);
        setListAdapter(mViewAdapter);

        // If the menu has not been created yet, mMenu is null. The resulting NullPointerException
        // is logged and reported instead of crashing, and onCreateOptionsMenu shows the item.
        if (mTweet.user.login_name.equals(App.getLoginName())) {
            try {
                mMenu.findItem(R.id.delete).setVisible(true);
            } catch (NullPointerException e) {
                LogUtils.LOGW(TAG, Log.getStackTraceString(e));
                Crittercism.logHandledException(e);
            }
        }

        // With no replies, no comment request is made at all.
        if (mTweet.reply_count != 0) {
            refresh();
        }

        // When the screen was opened from a push notification, that push is marked read using the
        // id in the intent.
        if (IntentUtils.isFromPushService(mActivity)) {
            ApiUtils.markRead(IntentUtils.getPushId(mActivity.getIntent()));
        }
    }

    /**
     * Press starts recording and the level animation. Release stops both and posts a voice comment
     * if the recording is long enough. Send posts the typed text.
     */
    @Override
    public void onEvent(ReplyBar.OnEventListener.Event e, String data) {

        if (ReplyBar.OnEventListener.Event.REC_PRESSED == e) {
            mVoice.startRecording();
            mFlRecording.setVisibility(View.VISIBLE);
            animationThread = new AnimationThread(mVoice, mIvRecording);
            animationThread.start();

        } else if (ReplyBar.OnEventListener.Event.REC_RELEASED == e) {
            mFlRecording.setVisibility(View.GONE);
            mVoice.stopRecording();
            animationThread.stopThread();
            animationThread = null;

            // A getDuration below 1500 is rejected: for example, 1200 shows the too-short toast
            // and nothing is sent, while 2000 posts the recorded file.
            if (mVoice.getDuration() < 1500) {
                ToastUtils.showShort(mActivity, R.string.error_voice_too_short);
            } else {
                postComment(COMMENT_TYPE.COMMENT_VOICE, mVoice.getFileName());
            }

        } else if (ReplyBar.OnEventListener.Event.SEND_CLICKED == e) {
            postComment(COMMENT_TYPE.COMMENT_TEXT, data);

        } else {
            LogUtils.LOGE(TAG, "unknown event");
        }
    }

    public static enum COMMENT_TYPE {
        COMMENT_TEXT, COMMENT_VOICE
    }

    /**
     * Sends a multipart reply. regarding_id is always set, and reply_to only when a comment row is
     * being answered. data is either the path of the recorded file, sent as the audio part, or the
     * text sent as content.
     */
    private void postComment(COMMENT_TYPE type, String data) {
        String URL = URI_SEND.build().toString();

        HashMap<String, File> files = new HashMap<String, File>();
        final HashMap<String, String> strings = new HashMap<String, String>();
        strings.put("regarding_id", String.valueOf(mTweet.post_id));

        if (rowReplying != null) {
            strings.put("reply_to", String.valueOf(rowReplying.getUserId()));
        }

        if (COMMENT_TYPE.COMMENT_VOICE == type) {
            files.put("audio", new File(data));
        } else {
            strings.put("content", data);
        }

        // On success the cache is invalidated and the token reset before refresh. The next comment
        // response therefore replaces the existing comment rows from the first page instead of
        // appending duplicates.
        MultipartRequest request = new MultipartRequest(URL, this,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        LogUtils.LOGD(TAG, response);
                        invalidateCache();
                        resetToken();
                        refresh();
                        dismissDialogue();

                        ToastUtils.showShort(mActivity,
                                R.string.ok_comment_posted);
                    }
                }, files, strings);

        // Reply status is cleared right after reply_to has been copied into the request, so the
        // banner closes while the post is in flight. The progress dialog is dismissed in the
        // success listener.
        fireRequest(request);
        clearReplyStatus();
        showDialogue(R.string.dialog_posting_comment);
    }

    /**
     * Builds the pull URL for one comment page. For example, post 42 with token 17 gives
     * .../reply/status/42?previous=17, and updateToken advances the token after each page.
     */
    private Uri.Builder UriBuilder() {
        return UriUtils.PullBuilder()
                .appendEncodedPath("reply/status")
                .appendEncodedPath(mTweet.post_id + "")
                .appendQueryParameter("previous",
                        String.valueOf(mPreviousToken));
    }

    /**
     * Every request error also stops the pull-to-refresh spinner, so the list never stays in its
     * loading state.
     */
    @Override
    public void onErr(String log, int errorId, Throwable e) {
        super.onErr(log, errorId, e);
        mPullToRefreshView.onRefreshComplete();
    }

    /**
     * Used when the intent carried only an id. mTweet stays null until this response arrives and
     * composePage runs.
     */
    private void requestTweet(int tweetId) {
        Uri.Builder builder = UriUtils.GetBuilder()
                .appendEncodedPath("status/show")
                .appendEncodedPath(String.valueOf(tweetId));

        String URL = builder.build().toString();

        Response.Listener<TweetSingle> listener = new Response.Listener<TweetSingle>() {

            @Override
            public void onResponse(TweetSingle tweetSingle) {
                mTweet = tweetSingle.item;
                composePage();
            }
        };

        SafeGsonRequest<TweetSingle> request = new SafeGsonRequest<TweetSingle>(
                URL, TweetSingle.class, null, listener, this);

        fireRequest(request);
    }

    private void requestCommentData() {
        String URL = UriBuilder().build().toString();

        Response.Listener<Comments> listener = new Response.Listener<Comments>() {

            @Override
            public void onResponse(Comments comments) {
                // After invalidateCache, for example following a new post, the first response
                // removes every RowComment2 but keeps the header rows. It takes the reply count
                // from the server total and marks the cache valid, so later pages append.
                if (!isCacheValid()) {
                    // stale data: drop the old comment rows before adding new ones
                    ArrayList<View> viewsToRemove = new ArrayList<View>();
                    for (View v : mViewAdapter.getList()) {
                        if (v instanceof RowComment2) {
                            viewsToRemove.add(v);
                        }
                    }

                    mViewAdapter.removeAll(viewsToRemove);
                    mTweet.reply_count = comments.total;
                    refreshViews();
                    validateCache();
                }

                // Each comment becomes a row after the existing ones, with this fragment as its
                // reply and delete listener.
                for (Comment c : comments.items) {
                    mViewAdapter.add(new RowComment2(mActivity, c,
                            DropDetailFragment.this));
                }

                mViewAdapter.notifyDataSetChanged();
                // Moves the previous token forward for the next pull, then ends the refresh
                // animation.
                updateToken(comments);
                mPullToRefreshView.onRefreshComplete();
            }
        };

        SafeGsonRequest<Comments> request = new SafeGsonRequest<Comments>(URL,
                Comments.class, null, listener, this);

        fireRequest(request);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        requestCommentData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases mVoice whenever the screen pauses.
        mVoice.release();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        inflater.inflate(R.menu.drop_detail, menu);
        if (mTweet != null && mTweet.user.login_name.equals(App.getLoginName())) {
            menu.findItem(R.id.delete).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Up goes to TopActivity when the screen was opened from a push. Otherwise the current
            // tweet is set as the result before finishing.
            if (IntentUtils.isFromPushService(mActivity)) {
                ActivityUtils.goHome(mActivity, TopActivity.class);
            } else {
                setResultAndIntent(false);
                mActivity.finish();
            }
            break;

        case R.id.delete:
            deleteDrop();
            break;

        case R.id.retweet:
            // Passes the tweet as JSON. A RESULT_OK return lands in onActivityResult and counts as
            // one more repost.
            Intent intentRetweet = new Intent(mActivity, RetweetActivity.class);
            intentRetweet.putExtra("tweet", new Gson().toJson(mTweet));
            startActivityForResult(intentRetweet, 99);
            break;

        case R.id.share:
            IntentUtils.share(this, mTweet.data.text);
            break;

        case R.id.put_into_note:
            // The chapter dialog reports back through onChapterSelected, onNetworkError or
            // onNoNotebook, and each of these dismisses it.
            mSelectChapterDialogFragment = new SelectChapterDialogFragment();
            mSelectChapterDialogFragment
                    .setOnChapterSelcectedListener(DropDetailFragment.this);
            mSelectChapterDialogFragment.show(getFragmentManager(), null);
            break;

        default:
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * HomepageBaseFragment.onActivityResult reads these extras: a true deleted flag makes it
     * remove the row, and otherwise the tweet JSON replaces the row.
     */
    private void setResultAndIntent(boolean isDeleted) {
        Intent intent = new Intent();
        if (isDeleted) {
            intent.putExtra("com.pelbevo.moshui.KEY_IS_TWEET_DELETED", true);
        } else {
            intent.putExtra("tweet", new Gson().toJson(mTweet));
        }
        mActivity.setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Files the drop into the chosen section by post_id and section_id, then tells NoteUtils to
     * invalidate.
     */
    private void putIntoNote(Tweet tweet, int sectionId) {
        String URL = UriUtils.postUrl("note/fav/create");
        PostBody pb = new PostBody();

        pb.append("post_id", tweet.post_id);
        pb.append("section_id", sectionId);

        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(URL, pb.toString(),
                new MySuccessResponseListener(this), this);
        fireRequest(request);

        NoteUtils.invalidate(NoteUtils.MINE);
    }

    /**
     * On success it counts the new note, clears every row and recomposes the page so the
     * collectors bar appears or updates. composePage reloads the comments from the first page when
     * there are replies.
     */
    private class MySuccessResponseListener extends SuccessResponseListener {

        public MySuccessResponseListener(IBase iBase) {
            super(iBase);
        }

        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);
            mTweet.notes_count++;
            mViewAdapter.clear();
            invalidateCache();
            composePage();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_drop_detail;
    }

    @Override
    public void onReplyClicked(RowComment2 row, RowComment2.OnReplyClickListener.Action action) {
        if (RowComment2.OnReplyClickListener.Action.REPLY == action) {
            rowReplying = row;
            // Shows the reply-to banner with the target user's name; the next post carries that
            // user's id as reply_to.
            mTvReplyTo.setText(String.format(getString(R.string.reply_to),
                    row.getUserName()));
            mFlReplyTo.setVisibility(View.VISIBLE);

        } else if (RowComment2.OnReplyClickListener.Action.CANCEL_REPLY == action) {
            clearReplyStatus();

        } else if (RowComment2.OnReplyClickListener.Action.DELETE == action) {
            // Kept in a field because the confirmation callback runs later, and deleteComment
            // reads it then.
            rowToDelete = row;

            Utils.showConfirmDialog(this, R.string.dialog_confirm_delete,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteComment();
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mIvClose) {
            clearReplyStatus();
        }
    }

    /**
     * Does nothing when no reply is pending, so it can safely follow every post, the close button
     * and the back key.
     */
    private void clearReplyStatus() {
        if (rowReplying != null) {
            rowReplying.setReplyStatus(false);
            rowReplying = null;
            mFlReplyTo.setVisibility(View.GONE);
        }
    }

    /**
     * Back only cancels a pending reply and reports it as consumed. With no reply pending it
     * returns false, leaving back to normal handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // detect if back button is pressed
        if (keyCode == KeyEvent.KEYCODE_BACK && rowReplying != null) {
            clearReplyStatus();
            consumed = true;
        }

        return consumed;
    }

    /**
     * Deletes rowToDelete's comment. On success it removes the row and lowers reply_count by one,
     * so the header counts match without a reload.
     */
    private void deleteComment() {
        String URL = UriUtils.GetBuilder()
                .appendEncodedPath("reply/destroy")
                .appendEncodedPath(String.valueOf(rowToDelete.getCommentId()))
                .build().toString();

        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(URL,
                null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mViewAdapter.remove(rowToDelete);
                        mViewAdapter.notifyDataSetChanged();

                        mTweet.reply_count--;
                        refreshViews();
                        dismissDialogue();

                        ToastUtils.showShort(mActivity, R.string.ok_deleted);
                    }
                }, self);

        fireRequest(request);
        showDialogue(R.string.dialog_loding);
    }

    /**
     * Deletes the whole drop. On success the deleted flag is set as the result before finishing,
     * so the list screen removes the row.
     */
    private void deleteDrop() {
        String URL = UriUtils.GetBuilder()
                .appendEncodedPath("status/destroy")
                .appendEncodedPath(String.valueOf(mTweet.post_id)).build()
                .toString();

        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(URL,
                null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        setResultAndIntent(true);
                        mActivity.finish();

                        ToastUtils.showShort(mActivity, R.string.ok_deleted);
                    }
                }, self);

        fireRequest(request);
        showDialogue(R.string.dialog_loding);
    }

    /**
     * Rebinds the existing tweet row and count bar from mTweet in place after any counter change.
     */
    private void refreshViews() {
        mCommentStatisticsBar.setComments(mTweet.reply_count);
        new RowTweet.Factory().convert(mRowTweet, mTweet, null);
    }

    /**
     * A RESULT_OK return from the retweet (request 99) bumps the repost count, redraws, and resets
     * the activity result so the caller receives the updated tweet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 99) {
            mTweet.repost_count++;
            refreshViews();
            setResultAndIntent(false);
        }
    }

    /**
     * The selected index is sent as section_id. A progress dialog stays up until the note request
     * finishes.
     */
    @Override
    public void onChapterSelected(int index) {
        mSelectChapterDialogFragment.dismiss();

        putIntoNote(mTweet, index);
        showDialogue();
    }

    @Override
    public void onNetworkError(VolleyError error) {
        mSelectChapterDialogFragment.dismiss();
        onErr(error);
    }

    /**
     * Offers to create a notebook. The AlertDialog is wrapped in a DialogFragment so the fragment
     * manager shows and dismisses it.
     */
    @Override
    public void onNoNotebook() {
        mSelectChapterDialogFragment.dismiss();

        DialogFragment dialog = new NoNotebookDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.show(mActivity.getSupportFragmentManager(), "");
    }

    /**
     * The offer to create a notebook; the new notebook screen is started from the target fragment,
     * so a copy restored with the activity still works.
     */
    public static class NoNotebookDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_no_notebook);

            builder.setPositiveButton(
                    getString(R.string.button_create_notebook),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            getTargetFragment().startActivityForResult(new Intent(getActivity(),
                                    NotebookNewActivity.class), 98);
                        }
                    });

            builder.setNegativeButton(getString(R.string.cancel), null);

            return builder.create();
        }
    }
}
