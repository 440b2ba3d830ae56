/*
 * Binds a Note to one list row and handles taps on it. The constructor inflates the layout and
 * looks up the child views once. Both the constructor and Factory.convert then route through fill,
 * which rewrites the row for the given note, so a recycled row can show a different note. Tapping
 * the avatar opens that user's homepage. Tapping the privacy icon flips the note's flag and icon
 * at once, sends the change, and undoes the flip on error. A static field remembers the last row
 * that saw a touch, and getLastTouchRow reads it.
 */
package com.pelbevo.moshui.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.ui.my.MyHomepageFragment;
import com.pelbevo.moshui.ui.notebook.NotebookBaseFragment;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.ViewUtils;

public class RowNotebook extends Row<Note> implements View.OnClickListener {

	private Note mNote;
	private Context mContext;
	private NotebookBaseFragment mFragment;
	
	private final NetworkImageView mAvatar;
	private final ImageView mIvPrivacy;
	private final TextView mTitle, mSummary;
	private final TextView mNotifier;
	private final TextView mTvFollower, mTvChapter, mTvDrop;
	private final Spinner mSpinner;
	
	// track last touched row
	private static RowNotebook mLastTouchedRow;
	
	public RowNotebook(Context context, Note note, Object extra) {
		super(context);
        LayoutInflater.from(context).inflate(R.layout.row_notebook, this);
        
        ViewFinder vf = new ViewFinder(this);
        mAvatar = vf.find(R.id.avatar);
        mIvPrivacy = vf.find(R.id.ivPrivacy);
        mTitle = vf.find(R.id.title);
        mSummary = vf.find(R.id.summary);
        mNotifier = vf.find(R.id.notifier);
        mTvFollower = vf.find(R.id.tvFollower);
        mTvChapter = vf.find(R.id.tvChapter);
        mTvDrop = vf.find(R.id.tvDrop);     
        mSpinner = (Spinner) findViewById(R.id.spinner);
        
        fill(context, this, note, extra);
	}

	/**
	 * Shared by the constructor and Factory.convert, so every field that varies per note must be
	 * set here, in both branches where it is shown in one and hidden in the other.
	 */
	private static RowNotebook fill(Context context, RowNotebook view,
			Note note, Object extra) {
		
		view.mNote = note;
		view.mContext = context;

		// Your own notes show the privacy toggle in place of the avatar, while other users' notes
		// show the avatar, which opens their homepage when tapped.
		if (note.user.isMe()) {
			view.mAvatar.setVisibility(View.INVISIBLE);
			view.mIvPrivacy.setVisibility(View.VISIBLE);
			view.mIvPrivacy.setImageResource(getPrivacyImgId(note));
			view.mIvPrivacy.setOnClickListener(view);
		} else {
			view.mAvatar.setVisibility(View.VISIBLE);
			view.mIvPrivacy.setVisibility(View.INVISIBLE);
			view.mAvatar.setImageUrl(note.user.avatar_url, App.getImageLoader());
			view.mAvatar.setOnClickListener(view);			
		}

		view.mTitle.setText(note.title);

		view.mSummary.setText(note.description);

		view.mTvFollower.setText(String.valueOf(note.followers_count));
		view.mTvChapter.setText(String.valueOf(note.sections_count));
		view.mTvDrop.setText(String.valueOf(note.posts_count));

		// The badge shows only for a positive count, so 3 shows "3", while 0 or a negative value
		// hides it.
		if (note.new_count > 0) {
			view.mNotifier.setText(String.valueOf(note.new_count));
			view.mNotifier.setVisibility(View.VISIBLE);
		} else {
			view.mNotifier.setVisibility(View.INVISIBLE);
		}

		// extra must be a non-null NotebookBaseFragment: the cast fails for any other type, and a
		// null value fails on the next line.
		view.mFragment = (NotebookBaseFragment) extra;

		SpinnerAdapter adapter = view.mFragment.getSpinnerAdapter();
		if (adapter != null) {
			view.mSpinner.setAdapter(adapter);
			// Keeps the spinner from taking focus from the row, and ViewUtils then widens the
			// spinner's touch area.
			view.mSpinner.setFocusable(false);
			ViewUtils.increaseHitRectBy(10, view.mSpinner);
		} else {
			view.mSpinner.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	private static int getPrivacyImgId(Note note) {
		// An is_private of 1 maps to the locked icon, and 0 or any other value maps to the open
		// one.
		return note.is_private == 1 ? R.drawable.note_lock : R.drawable.note_lock_open;
	}
	
	public Note getNote() {
		return mNote;
	}
	
	public static RowNotebook getLastTouchRow(){
		return mLastTouchedRow;
	}
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// Touches headed for children such as the spinner pass through here first, so the static
    	// field names the most recently touched row; the default interception result is kept.
    	mLastTouchedRow = this;
        return super.onInterceptTouchEvent(ev);
    }
    
	@Override
	public void onClick(View v) {
		if (v == mAvatar) {
			Intent intent = IntentUtils.makeFragmentIntent(mContext, MyHomepageFragment.class, mNote.user);
			((Activity)mContext).startActivity(intent);
		} else if (v == mIvPrivacy){
			// The flip happens before the request so the icon changes immediately, and updateNote
			// then sends the note with its new value.
			togglePrivacy();
			// The note is captured because convert may rebind this row to another note while the
			// request is pending, which changes mNote.
			final Note note = mNote;
			ApiUtils.updateNote(note, new ApiUtils.ApiErrorListenerImpl() {
				
				@Override
				public void onError() {
					// The row may show another note by now; only the failed note is flipped back.
					if (mNote == note) {
						togglePrivacy();
					} else {
						note.is_private = (note.is_private==1)?0:1;
					}
				}
			});
		}
	}
	
	/**
	 * Changes both the note's flag and the icon, so it belongs only to the note this row currently
	 * shows.
	 */
	private void togglePrivacy(){
		mNote.is_private = (mNote.is_private==1)?0:1;
		mIvPrivacy.setImageResource(getPrivacyImgId(mNote));		
	}
	
	public static class Factory extends ViewAdapter2.Factory<Note, RowNotebook> {

		@Override
	    public RowNotebook make(Context c, Note t, Object extra) {
			return new RowNotebook(c, t, extra);
	    }

	    @Override
	    public RowNotebook convert(View v, Note t, Object extra) {
	    	// Reuses a row previously built by make; the cast requires the recycled view to be a
	    	// RowNotebook.
	    	return RowNotebook.fill(v.getContext(), (RowNotebook) v, t, extra);
	    }
	    
	}

}
