/*
 * Creates a new note or edits an existing one. A "notebook" JSON extra switches the screen to
 * modify mode and pre-fills the title, summary and privacy; otherwise a RowChapterTitle is added
 * for entering chapter titles. Pressing OK validates both text fields, then posts title,
 * description, is_private and optional sections to note/create or note/update. On success the
 * activity calls NoteUtils.invalidate(MINE) for the user's own list, sets RESULT_OK and finishes.
 */
package com.pelbevo.moshui.ui.notebook;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.row.RowChapterTitle;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import org.json.JSONObject;

public class NotebookNewActivity extends BaseActivity implements
		Response.Listener<JSONObject>, View.OnClickListener {

	private EditText mEdTitle;
	private EditText mEdSummary;
	private ImageView mIvPrivacy;

	/**
	 * Toggled by the privacy image and sent as "1" or "0".
	 */
	private boolean mIsPrivate = false;
	private boolean mIsModify = false;
	private Note mNote;
	/**
	 * Filled by isInputValid, which must run before newOrModifyNote reads these fields.
	 */
	private String mTitle;
	private String mSummary;
	private LinearLayout linearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notebook_new);
		// The shared EMPTY_NOTE keeps mNote non-null in create mode, where it is never sent.
		mNote = Note.EMPTY_NOTE;
		int titleRes = R.string.new_notebook;
		String json = getIntent().getStringExtra("notebook"); // note json
		if (null != json) {
			mIsModify = true;
			mNote = new Gson().fromJson(json, Note.class);
		}

		linearLayout = (LinearLayout) findViewById(R.id.LinearLayout);

		mEdTitle = (EditText) findViewById(R.id.etTitle);
		mEdSummary = (EditText) findViewById(R.id.edSummary);
		mIvPrivacy = (ImageView) findViewById(R.id.ivPrivacy);

		mIvPrivacy.setOnClickListener(this);

		if (mIsModify) {
			mEdTitle.setText(mNote.title);
			mEdSummary.setText(mNote.description);
			// Only is_private == 1 counts as private; any other value shows the open lock.
			mIsPrivate = mNote.is_private == 1;
			updatePrivacyButton();
			titleRes = R.string.modify_notebook;
		} else {
			// The chapter row is added only when creating. The sections sent on save are read back
			// through the static RowChapterTitle.getChapters().
			linearLayout.addView(new RowChapterTitle(this));
		}

		Utils.setCustomTitle(getSupportActionBar(), titleRes);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.ok, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.ok:
			// Both fields must be non-empty, but whitespace-only text passes. The dialog is shown
			// before the request and dismissed in onResponse.
			if (isInputValid()) {
				showDialogue();
				newOrModifyNote(mIsModify);
			} else {
				ToastUtils.show(this, R.string.error_title_or_summary_null);
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private boolean isInputValid() {
		mTitle = mEdTitle.getText().toString();
		mSummary = mEdSummary.getText().toString();

		return !TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mSummary);
	}

	private void newOrModifyNote(boolean modify) {
		String url;
		if (modify) {
			// An update carries the existing note_id in the URL; a create has no id.
			url = UriUtils.postUrl("note/update", mNote.note_id);
		} else {
			url = UriUtils.postUrl("note/create");
		}

		PostBody pb = new PostBody();
		pb.append("title", mTitle);
		pb.append("description", mSummary);
		pb.append("is_private", mIsPrivate ? "1" : "0");

		String[] chapters = RowChapterTitle.getChapters();
		// The sections field is omitted when there are no chapters; otherwise the titles are
		// joined with ApiUtils.buildCsv.
		if (null != chapters && chapters.length != 0) {
			pb.append("sections", ApiUtils.buildCsv(chapters));
		}
		
		String body = pb.toString();

		// The activity is passed both as the success listener and in the second listener slot.
		MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body, this, this);
		fireRequest(request);
	}

	@Override
	public void onResponse(JSONObject response) {
		dismissDialogue();
		ToastUtils.showShort(this, R.string.ok_default);
		NoteUtils.invalidate(NoteUtils.MINE);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Only the privacy image registers this listener, so every click flips the flag and
		// redraws the lock icon.
		mIsPrivate = !mIsPrivate;
		updatePrivacyButton();
	}

	private void updatePrivacyButton() {
		int res = mIsPrivate ? R.drawable.note_lock : R.drawable.note_lock_open;
		mIvPrivacy.setImageResource(res);
	}
}
