/*
 * Composes and posts a new drop made of optional text, a filtered picture and a voice recording.
 * On a fresh start it adds the editor fragment and then either restores a draft saved in shared
 * preferences or opens an attachment chooser. Picking a picture goes through FilterActivity, after
 * which the recorder fragment is shown once. Picture and voice state lives in this activity's
 * fields, is mirrored into the editor, survives recreation through the saved-instance bundle, and
 * is written as a draft when Back is released. Posting sends one multipart request; on success it
 * clears the draft, optionally shares to linked accounts, invalidates the tweet cache and finishes
 * with RESULT_OK.
 */
package com.pelbevo.moshui.ui.newdrop;

import static com.pelbevo.moshui.util.LogUtils.LOGI;
import static com.pelbevo.moshui.util.LogUtils.LOGV;
import static com.pelbevo.moshui.util.LogUtils.LOGW;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.MultipartRequest;
import com.pelbevo.moshui.model.SingleTweetResponse;
import com.pelbevo.moshui.ui.BaseFragmentActivity;
import com.pelbevo.moshui.ui.homepage.TweetCacheUtils;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.SharedPreferencesUtils;
import com.pelbevo.moshui.util.SnsTokenUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import java.io.File;
import java.util.HashMap;

public class NewDropActivity extends BaseFragmentActivity implements
		DialogInterface.OnClickListener {
	public static final String TAG = LogUtils.makeLogTag(NewDropActivity.class);
	/**
	 * Shared-preferences key for the draft; it is written or removed on Back, and removed after a
	 * successful post.
	 */
	public static final String KEY_DRAFT = "com.pelbevo.moshui.KEY_DRAFT";
	/**
	 * Argument key carrying the string-array resource id whose entries become the attachment
	 * dialog's items.
	 */
	public static final String KEY_ARRAY_ID = "array_id";
	EditorFragment mEditorFragment;
	FragmentTransaction mFragmentTransaction;
	RecorderFragment mRecorderFragment;
	/**
	 * Its path is uploaded as the "photo" part when posting.
	 */
	Uri mFilteredImgUri;
	private Uri mOriginalUri;
	/**
	 * Rotation handed back by the filter as "need_rotate" and passed on to the editor and the
	 * draft.
	 */
	private int mRotation;
	/**
	 * Recorded voice file path, uploaded as the "audio" part.
	 */
	String mVoiceFile;
	/**
	 * Keeps the recorder from being opened automatically more than once. It becomes true when the
	 * recorder is shown, when a draft is resumed, or when the chooser is cancelled.
	 */
	private boolean mIsRecorderShowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		Utils.setCustomTitle(getSupportActionBar(), R.string.new_drop);

		// put the Editor fragment
		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState != null) {
			// Recreated: the editor (and any dialog or recorder) is restored, and it gets the
			// picture and voice back as a draft, before its view is made again.
			mEditorFragment = (EditorFragment) fm.findFragmentByTag("editor");
			mFilteredImgUri = savedInstanceState.getParcelable("filtered_image_uri");
			mOriginalUri = savedInstanceState.getParcelable("original_image_uri");
			mRotation = savedInstanceState.getInt("need_rotate");
			mVoiceFile = savedInstanceState.getString("voice");
			mIsRecorderShowed = savedInstanceState.getBoolean("recorder_showed");
			mEditorFragment.setDraft(pictureAndVoiceDraft());
			return;
		}
		// Fresh start: the editor is added under the tag "editor" so the recreation branch above
		// can find it again.
		mEditorFragment = new EditorFragment();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.container, mEditorFragment, "editor").commit();

		// check whether resume from draft or not.
		Draft draft = SharedPreferencesUtils.get(KEY_DRAFT, Draft.class);

		// Both picture URIs are parsed only when filteredUri is present, so a voice-only or
		// text-only draft leaves them null.
		if (null != draft) {
			LOGI(TAG, "resume draft");
			if (null != draft.filteredUri) {
				mFilteredImgUri = Uri.parse(draft.filteredUri);
				mOriginalUri = Uri.parse(draft.originalUri);
				mRotation = draft.rotation;
			}
			mVoiceFile = draft.voice;
			mEditorFragment.setDraft(draft);
			// Marking the recorder as shown stops a later picture result from opening the recorder
			// over a resumed draft.
			mIsRecorderShowed = true;
		} else {
			showPictureAttachmentDialog(R.array.new_drop_attach_image);
		}
	}

	/** A draft of the picture and voice, without the text. */
	private Draft pictureAndVoiceDraft() {
		Draft draft = new Draft();
		if (null != mFilteredImgUri) {
			draft.filteredUri = mFilteredImgUri.toString();
			// mOriginalUri is expected to be non-null whenever mFilteredImgUri is set, since
			// both are assigned together from the filter result.
			draft.originalUri = mOriginalUri.toString();
			draft.rotation = mRotation;
		}
		draft.voice = mVoiceFile;
		return draft;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate's recreation branch.
		outState.putParcelable("filtered_image_uri", mFilteredImgUri);
		outState.putParcelable("original_image_uri", mOriginalUri);
		outState.putInt("need_rotate", mRotation);
		outState.putString("voice", mVoiceFile);
		outState.putBoolean("recorder_showed", mIsRecorderShowed);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.ok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.ok:
			post();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The draft is saved on the key-up of Back only. For example, with empty text, no picture
		// and no voice, every field is null and the stored draft is removed instead.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			String text = mEditorFragment.getDropText();
			Draft draft = pictureAndVoiceDraft();

			// Empty text stays null, so a blank editor alone does not count as a draft.
			if (!TextUtils.isEmpty(text)) {
				draft.text = text;
			}

			if (null == draft.filteredUri && null == draft.voice
					&& null == draft.text) {
				LOGI(TAG, "no draft");
				SharedPreferencesUtils.remove(KEY_DRAFT);
			} else {
				LOGI(TAG, "draft saved");
				SharedPreferencesUtils.put(KEY_DRAFT, draft);
			}
		}
		// Always delegated, so Back still does its normal work after the draft is handled.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(NewDropActivity.this, FilterActivity.class);
		// which is the chosen item's position in the list. Positions 0 and 1 open FilterActivity
		// with request code 100 or 200, which is also put in the extras. Any other position opens
		// the recorder directly.
		if (0 == which) {
			intent.putExtra("requestCode", 100);
			startActivityForResult(intent, 100);
		} else if (1 == which) {
			intent.putExtra("requestCode", 200);
			startActivityForResult(intent, 200);
		} else {
			showRecorderFragment();
		}
	}

	/**
	 * The dialog reads arrayId for its items and uses this activity as its click listener.
	 */
	public void showPictureAttachmentDialog(int arrayId) {
		AttachmentFragment attachmentFragment = new AttachmentFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_ARRAY_ID, arrayId);
		attachmentFragment.setArguments(bundle);
		attachmentFragment.show(getSupportFragmentManager(), "attach");
	}

	public void post() {
		String url = UriUtils.ApiBuilder().appendEncodedPath("status/create")
				.build().toString();
		HashMap<String, File> files = new HashMap<String, File>();
		// Only attachments that are set are added, so the request may carry none, one or both
		// files.
		if (null != mFilteredImgUri) {
			String filename = mFilteredImgUri.getPath();
			LOGV(TAG, mFilteredImgUri.getPath());
			LOGV(TAG, filename);
			files.put("photo", new File(filename));
		}

		if (null != mVoiceFile) {
			files.put("audio", new File(mVoiceFile));
		}

		HashMap<String, String> strings = new HashMap<String, String>();

		String text = mEditorFragment.getDropText();
		// Content is sent only when the text is non-empty.
		if (!TextUtils.isEmpty(text)) {
			strings.put("content", text);
		}

		// Only a success listener is given here; the draft is cleared only on this path.
		MultipartRequest multipart = new MultipartRequest(url, this,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LOGV(TAG, response);
						dismissDialogue();
						ToastUtils.showShort(self, R.string.ok_drop_posted);

						SharedPreferencesUtils.remove(KEY_DRAFT);
						// With auto-share on, the response is parsed for the new post's id. Any
						// failure there is only logged, and the post still counts as done.
						if (App.getSetting().autoShare) {
							try {
								SingleTweetResponse resp = new Gson()
										.fromJson(response,
												SingleTweetResponse.class);
								postSnsTweet(mEditorFragment.getDropText(),
										resp.item.post_id);
							} catch (Exception e) {
								LOGW(TAG, Log.getStackTraceString(e));
							}
						}
						TweetCacheUtils.invalidate(self);
						setResult(RESULT_OK);
						finish();
					}
				}, files, strings);

		// The progress dialog shown next is dismissed in the success listener above.
		fireRequest(multipart);
		showDialogue(R.string.dialog_posting_drop);
	}

	/**
	 * Token slots 1, 2 and 3 are checked independently, and one share call is made for each slot
	 * that has a token.
	 */
	private void postSnsTweet(String content, long localId) {
		if (null != SnsTokenUtils.getToken(self, 1))
			ApiUtils.postSinaTweet(content, localId);
		if (null != SnsTokenUtils.getToken(self, 2))
			ApiUtils.postTencentTweet(content, localId);
		if (null != SnsTokenUtils.getToken(self, 3))
			ApiUtils.postRennTweet(content, localId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any of these request codes counts as a picture result.
		if (100 == requestCode || 200 == requestCode || 300 == requestCode) {
			if (resultCode == RESULT_OK) {
				// RESULT_OK with no data clears the picture from both the editor and the fields.
				if (null == data) {
					mEditorFragment.removePic();
					mOriginalUri = null;
					mFilteredImgUri = null;
					return;
				}
				mFilteredImgUri = data.getParcelableExtra("filtered_image_uri");
				mOriginalUri = data.getParcelableExtra("original_image_uri");
				mRotation = data.getIntExtra("need_rotate", 0);
				mEditorFragment.setPic(mOriginalUri, mFilteredImgUri, mRotation);
			}
			// This runs for any result code, including a cancelled one, so the recorder follows
			// the picture step once.
			if (!mIsRecorderShowed) {
				showRecorderFragment();
			}
		}
	}

	/**
	 * commitAllowingStateLoss lets this go through even after state has been saved, as can happen
	 * when called from onActivityResult.
	 */
	public void showRecorderFragment() {
		mIsRecorderShowed = true;
		mRecorderFragment = new RecorderFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.container, mRecorderFragment, "recorder")
				.commitAllowingStateLoss();
	}

	/**
	 * Called by RecorderFragment once a long enough recording ends; the editor is updated to
	 * match.
	 */
	public void setVoice(String filename) {
		LOGI(TAG, "voice = " + filename);
		mVoiceFile = filename;
		mEditorFragment.setupVoice(filename);
	}

	public void removeVoice() {
		mVoiceFile = null;
		mEditorFragment.removeVoice();
	}

	/**
	 * Stored as an object through SharedPreferencesUtils. Null fields mean that part is absent,
	 * and rotation matters only when filteredUri is set.
	 */
	public class Draft {
		public String filteredUri;
		public String originalUri;
		public int rotation;
		public String voice;
		public String text;
	}

	/**
	 * Casts its host to NewDropActivity, so it works only inside that activity.
	 */
	public static class AttachmentFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle bundle = getArguments();
			int id = bundle.getInt(KEY_ARRAY_ID);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_attach_picture).setItems(id,
					(NewDropActivity) getActivity());
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the chooser marks the recorder as shown, so no later picture result opens
			// it.
			super.onCancel(dialog);
			((NewDropActivity) getActivity()).mIsRecorderShowed = true;
		}
	}
}
