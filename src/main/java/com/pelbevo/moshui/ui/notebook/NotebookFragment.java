/*
 * Shows one notebook as a list: header rows for note info, chapters, collectors and comment
 * statistics, followed by pages of comments loaded through pull-to-refresh. From this screen the
 * user can post text or voice comments, reply to or delete comments, follow or unfollow the note,
 * and create, rename, reorder or delete chapters. The note comes either as JSON in the intent or
 * is fetched by id, and composePage then builds the header rows. The chapter list is kept in
 * default shared preferences under a per-note key, so later loads can work out how many posts are
 * new in each chapter. Chapter edits clear the chapter state, so the next refresh rebuilds the
 * whole page instead of only reloading comments.
 */
package com.pelbevo.moshui.ui.notebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.crittercism.app.Crittercism;
import com.github.kevinsawicki.wishlist.ActivityUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.DeleteSuccessListener;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.MultipartRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.io.RefreshableListener;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.io.SuccessResponseListener;
import com.pelbevo.moshui.model.Chapter;
import com.pelbevo.moshui.model.Chapters;
import com.pelbevo.moshui.model.Comment;
import com.pelbevo.moshui.model.Comments;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.model.NoteSingle;
import com.pelbevo.moshui.row.CollectorsBar;
import com.pelbevo.moshui.row.ReplyBar;
import com.pelbevo.moshui.row.RowChapter;
import com.pelbevo.moshui.row.RowChapterGroup;
import com.pelbevo.moshui.row.RowComment2;
import com.pelbevo.moshui.row.RowNoteInfo;
import com.pelbevo.moshui.row.StatisticsBar;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.IBase;
import com.pelbevo.moshui.ui.ISpinner;
import com.pelbevo.moshui.ui.NoteSpinnerAdapter;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.ViewAdapter;
import com.pelbevo.moshui.ui.homepage.DropDetailFragment;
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
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows details of a notebook.
 * 
 */
public class NotebookFragment extends BaseListFragment implements PullToRefreshBase.OnRefreshListener<ListView>,
		ReplyBar.OnEventListener, RowComment2.OnReplyClickListener, View.OnClickListener, ISpinner,
		AdapterView.OnItemClickListener {

	public final static String TAG = LogUtils.makeLogTag(NotebookFragment.class);

	/**
	 * Preference key prefix; the full key is this prefix plus the note id, and its value is a JSON
	 * array of chapters written in onStop and read back in composePage.
	 */
	private static final String CHAPTERS_PREFIX = "chapters_";
	/**
	 * Comment posts reuse this one builder and only ever call build() on it, so every post goes to
	 * the same reply-create path.
	 */
	private static final Uri.Builder URI_SEND = UriUtils.PostBuilder().appendEncodedPath("note/reply/create");

	/**
	 * Tells the shared title dialog and onTitleSet whether OK creates a chapter or renames the
	 * last touched one.
	 */
	enum CHAPTER_OP {
		MODIFY_TITLE, NEW
	}

	private ViewAdapter mViewAdapter;
	private RowNoteInfo mRowNoteInfo;
	private StatisticsBar mCommentStatisticsBar;
	private ProgressBar mProgressBar;
	private RowComment2 rowReplying; // comment being replied

	private TextView mTvReplyTo;
	private ImageView mIvClose;
	private ImageView mIvRecording;
	private FrameLayout mFlRecording;
	private FrameLayout mFlReplyTo;

	private Menu mMenu;
	/**
	 * This flag is not re-read from the server after the first compose; each successful follow or
	 * unfollow response simply flips it.
	 */
	private boolean mIsFollowing;

	private Note mNote;
	private CollectorsBar mCollectorsBar;
	private RowChapterGroup mRowChapterGroup;

	protected NoteSpinnerAdapter<CharSequence> mSpinnerAdapter;
	private CHAPTER_OP mChapterOperation = CHAPTER_OP.NEW;
	/**
	 * Carries the chapter title between ChapterTitleDialog, onTitleSet and newChapter; it is
	 * prefilled with the current title before a rename.
	 */
	String mChapterTitle = "";
	/**
	 * Set in onItemClick before the confirm dialog opens, and read by OnDeleteListener and
	 * deleteChapter once the user confirms.
	 */
	private RowChapter mChapterToDelete;
	private Voice mVoice;
	private AnimationThread animationThread;
	/**
	 * Chapters last received for this note; filled from preferences the first time the page is
	 * composed and saved again in onStop.
	 */
	private ArrayList<Chapter> mChapterList;
	/**
	 * Snapshot of mChapterList taken just before a chapter request, used as the old side when
	 * new-post counts are computed.
	 */
	private ArrayList<Chapter> mOldChapterList;
	private RowComment2 mCommentToDelete;

	/**
	 * When false, the next refresh() clears every row and recomposes the page, so chapter changes
	 * show up.
	 */
	private boolean mIsChapterCacheValid = true;

	/**
	 * Needs mNote and mMenu to be set already. Header rows go in this order: note info at index 0,
	 * then chapters or a progress placeholder, then collectors, then comment statistics. After
	 * that the menu is set, and setRefreshing starts the first comment load.
	 */
	private void composePage() {
		// The cache is read only once; later rebuilds reuse the in-memory list that
		// requestChapters has updated.
		if (mChapterList == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
			Chapter[] chapters = new Gson().fromJson(sp.getString(CHAPTERS_PREFIX + mNote.note_id, ""),
					Chapter[].class);
			// A missing or unparsable preference value gives no array, so the list starts out
			// empty.
			if (chapters == null) {
				mChapterList = new ArrayList<Chapter>();
			} else {
				mChapterList = new ArrayList<Chapter>(Arrays.asList(chapters));
			}
		}
		mActivity.getSupportActionBar().setTitle(mNote.title);
		mRowNoteInfo = new RowNoteInfo(mActivity, mNote);
		mViewAdapter.add(mRowNoteInfo);
		// Chapter rows appear only if the note reports at least one section. If the note has no
		// chapter array (for example after invalidateChapters), a progress bar holds the spot and
		// the chapters are fetched.
		if (0 != mNote.sections_count) {
			if (null == mNote.chapters || 0 == mNote.chapters.length) {
				mProgressBar = new ProgressBar(mActivity);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
					mProgressBar.setLayoutParams(lp);
				}
				mViewAdapter.add(mProgressBar);
				requestChapters();
			} else {
				mRowChapterGroup = new RowChapterGroup(mActivity);
				mRowChapterGroup.setChapters(mNote.chapters, this);
				mViewAdapter.add(mRowChapterGroup);
				mViewAdapter.notifyDataSetChanged();

			}
		}// end of if
		if (0 != mNote.followers_count) {
			mCollectorsBar = new CollectorsBar(mActivity, mNote, this);
			mViewAdapter.add(mCollectorsBar);
		}
		mCommentStatisticsBar = new StatisticsBar(mActivity).setComments(mNote.comments_count);
		mViewAdapter.add(mCommentStatisticsBar);
		setListAdapter(mViewAdapter);

		// The owner gets "add chapter" and no follow items. Anyone else sees follow or unfollow,
		// chosen by the note's follow state or by the screen having been opened from the push
		// service.
		if (mNote.user.login_name.equals(App.getLoginName())) {
			mMenu.findItem(R.id.menu_add_chapter).setVisible(true);
			mMenu.findItem(R.id.menu_follow_note).setVisible(false);
			mMenu.findItem(R.id.menu_unfollow_note).setVisible(false);
		} else {
			mMenu.findItem(R.id.menu_add_chapter).setVisible(false);
			mIsFollowing = NoteUtils.isFollowed(mNote) || IntentUtils.isFromPushService(mActivity);
			updateFollowOptionMenu();
		}

		// Starting the refresh calls onRefresh, which requests the first page of comments and
		// fills the list below the header rows.
		mPullToRefreshView.setRefreshing();
	}

	/**
	 * Shows exactly one of follow and unfollow. A NullPointerException here, such as from mMenu
	 * not being set yet, is logged and reported as a handled exception instead of being thrown.
	 */
	private void updateFollowOptionMenu() {
		try {
			if (mIsFollowing) {
				mMenu.findItem(R.id.menu_follow_note).setVisible(false);
				mMenu.findItem(R.id.menu_unfollow_note).setVisible(true);
			} else {
				mMenu.findItem(R.id.menu_follow_note).setVisible(true);
				mMenu.findItem(R.id.menu_unfollow_note).setVisible(false);
			}
		} catch (NullPointerException e) {
			LogUtils.LOGW(TAG, Log.getStackTraceString(e));
			Crittercism.logHandledException(e);
		}
	}

	/**
	 * Follow and unfollow share this listener: on success it invalidates the FOLLOWING data in
	 * NoteUtils, flips mIsFollowing whichever request finished, updates the menu and refreshes the
	 * collectors bar if there is one.
	 */
	private class MySuccessResponseListener extends SuccessResponseListener {

		public MySuccessResponseListener(IBase iBase) {
			super(iBase);
		}

		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			NoteUtils.invalidate(NoteUtils.FOLLOWING);
			mIsFollowing = !mIsFollowing;
			updateFollowOptionMenu();
			if (null != mCollectorsBar) {
				mCollectorsBar.refresh();
			}
		}
	}

	/**
	 * Sends a GET to the section destroy path with the section id and keep=1, and
	 * DeleteSuccessListener gets the chapter group and the row to remove. Result 10000 is set on
	 * the activity straight away, before any response arrives.
	 */
	private void deleteChapter(Chapter chapter) {
		String url = UriUtils.GetBuilder().appendEncodedPath("note/section/destroy")
				.appendEncodedPath("" + chapter.section_id).appendQueryParameter("keep", "1").build().toString();
		MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, null, new DeleteSuccessListener(this,
				mRowChapterGroup, mChapterToDelete), this);
		fireRequest(request);

		mActivity.setResult(10000);
	}

	/**
	 * On success the row in mCommentToDelete is removed, the comment count drops by one, the
	 * header rows are refreshed, the progress dialog closes and a toast appears.
	 */
	private void deleteComment() {
		String url = UriUtils.GetBuilder().appendEncodedPath("note/reply/destroy")
				.appendEncodedPath(String.valueOf(mCommentToDelete.getCommentId())).build().toString();
		MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mViewAdapter.remove(mCommentToDelete);
				mViewAdapter.notifyDataSetChanged();
				mNote.comments_count--;
				refreshViews();
				dismissDialogue();
				ToastUtils.showShort(mActivity, R.string.ok_deleted);
			}
		}, self);
		fireRequest(request);
		showDialogue(R.string.dialog_loding);
	}

	/**
	 * POSTs the note id to the follow-create path; the caller shows the progress dialog right
	 * after firing the request.
	 */
	private void follow(Note note) {
		String url = UriUtils.PostBuilder().appendEncodedPath("note/follow/create").build().toString();
		String body = new PostBody().append("id", note.note_id).toString();
		MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body, new MySuccessResponseListener(this),
				this);

		fireRequest(request);
	}

	/**
	 * Same as follow, but to the follow-destroy path; MySuccessResponseListener flips the flag
	 * back.
	 */
	private void unfollow(Note note) {
		String url = UriUtils.PostBuilder().appendEncodedPath("note/follow/destroy").build().toString();
		String body = new PostBody().append("id", note.note_id).toString();
		MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body, new MySuccessResponseListener(this),
				this);

		fireRequest(request);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_drop_detail;
	}

	public Note getNote() {
		return mNote;
	}

	@Override
	public SpinnerAdapter getSpinnerAdapter() {
		return mSpinnerAdapter;
	}

	/**
	 * Clearing mNote.chapters makes the next composePage fetch chapters from the server instead of
	 * reusing the note's embedded array.
	 */
	private void invalidateChapters() {
		mIsChapterCacheValid = false;
		mNote.chapters = null;
	}

	private class OnDeleteListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A chapter with this one fixed title cannot be deleted; the user gets a toast and no
			// request is sent.
			if (mChapterToDelete.getChapter().title.equals("\u672a\u5206\u7c7b")) {
				ToastUtils.show(mActivity, R.string.toast_chapter_can_not_delete);
				return;
			}

			showDialogue();
			deleteChapter(mChapterToDelete.getChapter());
		}

	}

	/**
	 * POSTs the chapter's current title and order to the section update path for its id, so
	 * callers change the Chapter object first (title in onTitleSet, order in onItemClick).
	 */
	private void modifyChapter(Chapter chapter) {
		String url = UriUtils.postUrl("note/section/update", "" + chapter.section_id);
		PostBody pb = new PostBody();
		pb.append("title", chapter.title);
		pb.append("order", chapter.order);
		String body = pb.toString();
		MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body, new RefreshableListener(this), this);
		fireRequest(request);
	}

	/**
	 * Creates a chapter in this note titled mChapterTitle and sets result 10000 on the activity
	 * without waiting for the response.
	 */
	private void newChapter() {
		String url = UriUtils.postUrl("note/section/create");
		PostBody pb = new PostBody();
		pb.append("note_id", mNote.note_id);
		pb.append("title", mChapterTitle);
		String body = pb.toString();
		MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body, new RefreshableListener(this), this);
		fireRequest(request);

		mActivity.setResult(10000);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		mActivity.getSupportActionBar().setTitle("");
		mViewAdapter = new ViewAdapter();
		mVoice = new Voice();

		mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshView.setOnRefreshListener(this);

		// Two entry paths: a "notebook" JSON extra is parsed directly, otherwise the note is
		// fetched by "notebook_id".
		Bundle extra = mActivity.getIntent().getExtras();
		String json = extra.getString("notebook");
		if (null != json) {
			mNote = new Gson().fromJson(json, Note.class);

			/*
			 * Compose the page after a short delay.
			 */
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					composePage();
				}
			}, 100);

		} else {
			// Bundle.getInt returns 0 for a missing key, so a missing id and an explicit 0 both
			// end up as "bad note id" and the activity finishes.
			int notebookId = extra.getInt("notebook_id");
			if (0 != notebookId) {
				requestNote(notebookId);
			} else {
				onErr("bad note id");
				mActivity.finish();
				return;
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/*
		 * refresh chapter list
		 */
		if (10000 == resultCode) {
			mActivity.setResult(10000);
			invalidateChapters();
			refresh();
		} else if (1040 == requestCode) {
			LogUtils.LOGI(TAG, "resultCode = " + resultCode);
			ApiUtils.shareNote(mNote);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the close icon is registered with this listener; it ends the reply and hides the
		// reply-to banner.
		if (v == mIvClose) {
			rowReplying.setReplyStatus(false);
			rowReplying = null;
			mFlReplyTo.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu reference is kept because composePage and updateFollowOptionMenu change item
		// visibility later, outside the menu callbacks.
		mMenu = menu;
		inflater.inflate(R.menu.notebook, menu);
	}

	@Override
	public void onEvent(ReplyBar.OnEventListener.Event e, String data) {

		// Pressing starts recording and an animation thread that drives mIvRecording; releasing
		// stops both and clears the thread reference.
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

			// A recording whose getDuration() is under 1500 is rejected with a toast and nothing
			// is posted; otherwise the recorded file path is sent as a voice comment.
			if (mVoice.getDuration() < 1500) {
				ToastUtils.showShort(mActivity, R.string.error_voice_too_short);
			} else {
				postComment(DropDetailFragment.COMMENT_TYPE.COMMENT_VOICE, mVoice.getFileName());
			}

		} else if (ReplyBar.OnEventListener.Event.SEND_CLICKED == e) {
			postComment(DropDetailFragment.COMMENT_TYPE.COMMENT_TEXT, data);
		} else {
			LogUtils.LOGE(TAG, "unknown event");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The target chapter is the last touched RowChapter, not the item at position; the
		// position only picks the operation through id.
		RowChapter row = RowChapter.getLastTouchedRow();
		Chapter chapter = row.getChapter();

		// The id is the index in R.array.chapter_operation: 0 renames, 1 deletes, anything else
		// moves the chapter up one place.
		if (0 == id) {
			/*
			 * Rename chapter title.
			 */
			mChapterOperation = CHAPTER_OP.MODIFY_TITLE;
			mChapterTitle = chapter.title;
			ChapterTitleDialog titleDialog = new ChapterTitleDialog();
			titleDialog.setTargetFragment(this, 0);
			titleDialog.show(getFragmentManager(), "");
		} else if (1 == id) {
			/*
			 * Delete chapter.
			 */
			mChapterToDelete = row;
			Utils.showConfirmDialog(this, R.string.dialog_confirm_delete, new OnDeleteListener());
		} else {
			// Example: a chapter with order 3 is sent with order 2. Chapters are invalidated
			// first, so the listener's refresh rebuilds the page with the new order.
			showDialogue();
			invalidateChapters();
			chapter.order--;
			modifyChapter(chapter);
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Only chapter rows react; the chapter goes as JSON to ChapterActivity with request code
		// 99, and its result comes back through onActivityResult.
		if (v instanceof RowChapter) {
			Chapter chapter = ((RowChapter) v).getChapter();
			Intent intent = new Intent(mActivity, ChapterActivity.class);
			intent.putExtra("chapter", new Gson().toJson(chapter));
			startActivityForResult(intent, 99);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// When opened from the push service, Up opens TopActivity through
			// ActivityUtils.goHome; otherwise the activity just finishes.
			if (IntentUtils.isFromPushService(mActivity)) {
				/*
				 * Open TopActivity
				 */

				ActivityUtils.goHome(mActivity, TopActivity.class);
			} else {
				mActivity.finish();
			}
			break;
		case R.id.menu_share_note:
			shareNotebook(mNote);
			break;
		case R.id.menu_look_for_relative:
			Intent intent = new Intent(mActivity, NotebookRelatedActivity.class);
			intent.putExtra("notebook_id", mNote.note_id);
			startActivity(intent);
			break;
		case R.id.menu_look_for_follower:
			IntentUtils.gotoCollectors(mActivity, mNote);
			break;

		case R.id.menu_add_chapter:
			// The dialog reads mChapterOperation when it builds itself, so the operation must be
			// set before show().
			mChapterOperation = CHAPTER_OP.NEW;
			ChapterTitleDialog newTitleDialog = new ChapterTitleDialog();
			newTitleDialog.setTargetFragment(this, 0);
			newTitleDialog.show(getFragmentManager(), "");
			break;

		case R.id.menu_follow_note:
			follow(mNote);
			showDialogue();
			break;

		case R.id.menu_unfollow_note:
			unfollow(mNote);
			showDialogue();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		mVoice.release();
	}

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);

		if (mNote != null) {
			// The key matches the one composePage reads, so the next visit to this note compares
			// against the chapter counts seen now; commit() writes synchronously.
			sp.edit().putString(CHAPTERS_PREFIX + mNote.note_id, new Gson().toJson(mChapterList.toArray())).commit();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		requestCommentData();
	}

	@Override
	public void onReplyClicked(RowComment2 which, RowComment2.OnReplyClickListener.Action action) {
		// REPLY remembers the row and shows whose comment is being answered; CANCEL_REPLY clears
		// it; DELETE remembers the row and asks for confirmation before deleteComment runs.
		if (RowComment2.OnReplyClickListener.Action.REPLY == action) {
			rowReplying = which;
			mTvReplyTo.setText(String.format(getString(R.string.reply_to), which.getUserName()));
			mFlReplyTo.setVisibility(View.VISIBLE);
		} else if (RowComment2.OnReplyClickListener.Action.CANCEL_REPLY == action) {
			rowReplying = null;
			mFlReplyTo.setVisibility(View.GONE);
		} else if (RowComment2.OnReplyClickListener.Action.DELETE == action) {
			mCommentToDelete = which;
			Utils.showConfirmDialog(this, R.string.dialog_confirm_delete, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteComment();
				}
			});
		}
	}

	/**
	 * Called from the dialog's OK button. In both branches the chapters are invalidated after the
	 * request is fired, so the response listener's refresh recomposes the page.
	 */
	private void onTitleSet() {
		if (CHAPTER_OP.NEW == mChapterOperation) {
			newChapter();
			invalidateChapters();
		} else {
			// A rename acts on the last touched chapter row and changes its Chapter object before
			// sending the update.
			RowChapter row = RowChapter.getLastTouchedRow();
			Chapter chapter = row.getChapter();
			chapter.title = mChapterTitle;
			modifyChapter(chapter);
			invalidateChapters();
		}
	}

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

		ReplyBar replyBar = (ReplyBar) view.findViewById(R.id.replyBar);
		replyBar.setOnEventListener(this);

		// The spinner lists the R.array.chapter_operation entries and passes this fragment in
		// twice; its adapter is exposed through getSpinnerAdapter.
		mSpinnerAdapter = Utils.setupSpinner(this, this, R.array.chapter_operation);
		// Paging uses offsets, which requestCommentData sends as mPreviousToken; the base cache is
		// turned off for this list.
		setAddressType(BaseListFragment.AddressType.OFFSET);
		setHasOptionsMenu(true);
		setCacheEnable(false);
	}

	@Override
	public void refresh() {
		// A rebuild clears all rows and recomposes the header. composePage itself starts a comment
		// refresh, so the comments are reloaded as well.
		if (!mIsChapterCacheValid) {
			mViewAdapter.clear();
			composePage();
			mIsChapterCacheValid = true;
		} else {
			super.refresh();
		}
	}

	/**
	 * Reads and writes the target fragment's mChapterOperation and mChapterTitle, so those must
	 * be set before show(). The operation is saved with the dialog and put back into the fragment
	 * when both are recreated.
	 */
	public static class ChapterTitleDialog extends DialogFragment {
		/**
		 * The title field gets the view id 0.
		 */
		private final static int TEXT_ID = 0;

		private Dialog createTitleDialog() {
			// The target fragment must be a NotebookFragment whose operation and title are already
			// set, since they are read here when the dialog is built.
			final NotebookFragment fragment = (NotebookFragment) getTargetFragment();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			if (fragment.mChapterOperation == CHAPTER_OP.NEW) {
				builder.setTitle(R.string.dialog_new_chapter);
			} else {
				builder.setTitle(R.string.dialog_modify_chatper_title);
			}

			// Set up the input
			final EditText input = new EditText(getActivity());
			input.setId(TEXT_ID);
			if (fragment.mChapterOperation == CHAPTER_OP.MODIFY_TITLE) {
				input.setText(fragment.mChapterTitle);
			}
			builder.setView(input);

			// Set up the buttons
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// OK copies the typed text into the fragment before onTitleSet reads it, then
					// shows the progress dialog; Cancel does nothing.
					fragment.mChapterTitle = input.getText().toString();
					fragment.onTitleSet();
					fragment.showDialogue();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			return builder.create();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// On recreation the saved operation goes back into the target fragment before the
			// dialog is rebuilt, so the title and prefill match.
			if (savedInstanceState != null) {
				((NotebookFragment) getTargetFragment()).mChapterOperation =
						(CHAPTER_OP) savedInstanceState.getSerializable("chapter_op");
			}
			return createTitleDialog();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putSerializable("chapter_op", ((NotebookFragment) getTargetFragment()).mChapterOperation);
		}
	}

	/**
	 * Builds a multipart post with note_id, plus reply_to with the replied user's id while a reply
	 * is active, and then either the audio file at the data path or the text in "content".
	 */
	private void postComment(DropDetailFragment.COMMENT_TYPE type, String data) {

		String url = URI_SEND.build().toString();

		HashMap<String, File> files = new HashMap<String, File>();
		HashMap<String, String> strings = new HashMap<String, String>();
		strings.put("note_id", String.valueOf(mNote.note_id));
		if (null != rowReplying) {
			strings.put("reply_to", String.valueOf(rowReplying.getUserId()));
		}
		if (DropDetailFragment.COMMENT_TYPE.COMMENT_VOICE == type) {
			files.put("audio", new File(data));
		} else {
			strings.put("content", data);
		}

		MultipartRequest request = new MultipartRequest(url, this, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Invalidating the list cache makes the next comment response replace every
				// comment row instead of adding to them.
				invalidateCache();
				refresh();
				dismissDialogue();
				ToastUtils.showShort(mActivity, R.string.ok_comment_posted);
			}

		}, files, strings);

		fireRequest(request);
		// The reply state is cleared as soon as the request is fired, before any response, so the
		// banner closes whether or not the post succeeds.
		clearReplyStatus();
		showDialogue(R.string.dialog_posting_comment);
	}

	private void clearReplyStatus() {
		if (null != rowReplying) {
			rowReplying.setReplyStatus(false);
			rowReplying = null;
			mFlReplyTo.setVisibility(View.GONE);
		}

	}

	/*
	 * Refresh head rows.
	 */
	private void refreshViews() {
		// Updates the comment statistics bar from mNote.comments_count and builds a fresh
		// RowNoteInfo from the current note.
		updateStatistics();

		mRowNoteInfo = new RowNoteInfo(mActivity, mNote);
		mRowNoteInfo.invalidate();
	}

	/**
	 * Update the comment statistics.
	 */
	private void updateStatistics() {
		// The bar shows mNote.comments_count, so callers update that field before calling this.
		mCommentStatisticsBar.setComments(mNote.comments_count);
	}

	private void requestChapters() {

		/*
		 * Save old chapters
		 */
		mOldChapterList = new ArrayList<Chapter>(mChapterList);

		String url = UriUtils.pullUrl("note/section/show", mNote.note_id);
		SafeGsonRequest<Chapters> request = new SafeGsonRequest<Chapters>(url, Chapters.class,
				new Response.Listener<Chapters>() {
					@Override
					public void onResponse(Chapters chapters) {

						// When the list cache is invalid, the section count is taken from the
						// server total and the header rows are updated.
						if (!isCacheValid()) {

							mNote.sections_count = chapters.total;
							refreshViews();
						}

						mViewAdapter.remove(mProgressBar);
						mProgressBar = null;

						// New-post counts are worked out only for someone else's note; the owner's
						// chapters keep the counts the server sent.
						if (!mNote.user.isMe()) {
							updateChapterCount(chapters.items, mOldChapterList);
						}

						/*
						 * Save the chapters
						 */
						mChapterList = new ArrayList<Chapter>(Arrays.asList(chapters.items));

						mRowChapterGroup = new RowChapterGroup(mActivity);
						mRowChapterGroup.setChapters(chapters.items, NotebookFragment.this);
						// Index 1 puts the chapter group right below the note info row, where the
						// removed progress bar was.
						mViewAdapter.insert(mRowChapterGroup, 1);
						mViewAdapter.notifyDataSetChanged();
					}
				}, this);

		fireRequest(request);
	}

	/**
	 * Update new count according to the difference between old posts count and
	 * new posts count.
	 * 
	 * @param newChapters
	 *            New chapters get from server.
	 * @param oldChapterList
	 *            Old chapters saved in shared preferences.
	 */
	private void updateChapterCount(final Chapter[] newChapters, ArrayList<Chapter> oldChapterList) {
		// For each chapter: one not seen before counts all its posts as new; otherwise new_count =
		// posts now − posts before + earlier new_count. Example: 13 − 10 + 2 gives 5, while 6 − 10
		// + 2 gives −2 and is clamped to 0.
		for (final Chapter chapter : newChapters) {

			// Chapters are matched by section_id with a linear search through the old list; the
			// null default means no match was found.
			Chapter old = Iterables.find(oldChapterList, new Predicate<Chapter>() {

				@Override
				public boolean apply(Chapter c) {
					return c.section_id == chapter.section_id;
				}
			}, null);

			if (null == old) {
				LogUtils.LOGI(TAG, "new chapter " + mNote.note_id + "#" + chapter.note_id);
				chapter.new_count = chapter.posts_count;
			} else {
				LogUtils.LOGI(TAG, "chapter " + mNote.note_id + "#" + chapter.note_id + " " + chapter.posts_count + " "
						+ old.posts_count + " " + old.new_count);
				chapter.new_count = chapter.posts_count - old.posts_count + old.new_count;
				if (chapter.new_count < 0) {
					chapter.new_count = 0;
				}
			}

		}
	}

	private void requestCommentData() {

		// The offset comes from mPreviousToken, and updateToken moves it on after each response,
		// so repeated pulls walk through the comment pages.
		String url = UriUtils.PullBuilder().appendEncodedPath("note/reply/list")
				.appendEncodedPath(String.valueOf(mNote.note_id))
				.appendQueryParameter("offset", String.valueOf(mPreviousToken)).build().toString();

		SafeGsonRequest<Comments> request = new SafeGsonRequest<Comments>(url, Comments.class, null,
				new Response.Listener<Comments>() {
					@Override
					public void onResponse(Comments comments) {

						// An invalid cache means this response starts over, so every existing
						// comment row is removed first and the count is reset to the server total.
						if (!isCacheValid()) {
							ArrayList<View> viewsToRemove = new ArrayList<View>();
							for (View v : mViewAdapter.getList()) {
								if (v instanceof RowComment2) {
									viewsToRemove.add(v);
								}
							}
							mViewAdapter.removeAll(viewsToRemove);
							mNote.comments_count = comments.total;
							refreshViews();
						}

						for (Comment c : comments.items) {
							mViewAdapter.add(new RowComment2(mActivity, c, NotebookFragment.this));
						}
						mViewAdapter.notifyDataSetChanged();
						mPullToRefreshView.onRefreshComplete();

						// The count is reset to the notebook's total; if it changes, the parent
						// gets result 10010 with the updated note.
						if (mNote.comments_count != comments.total) {
							mNote.comments_count = comments.total;
							updateStatistics();
							mActivity.setResult(10010, IntentUtils.makeSerializableIntent(mNote));
						}
						updateToken(comments);

					}

				}, this);

		fireRequest(request);
	}

	/**
	 * Fetches a single note by id and composes the page from its item when the response arrives.
	 */
	private void requestNote(int noteId) {
		String url = UriUtils.getUrl("note/show", noteId);
		SafeGsonRequest<NoteSingle> request = new SafeGsonRequest<NoteSingle>(url, NoteSingle.class,
				new Response.Listener<NoteSingle>() {
					@Override
					public void onResponse(NoteSingle note) {
						mNote = note.item;
						composePage();
					}
				}, this);
		fireRequest(request);
	}

	protected void shareNotebook(Note note) {
		// The share text is the share_note string with the note title added directly after it.
		String text = getString(R.string.share_note);
		text = text + note.title;
		IntentUtils.share(this, text);
	}
}
