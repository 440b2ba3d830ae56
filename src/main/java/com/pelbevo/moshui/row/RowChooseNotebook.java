/*
 * A selectable notebook row that shows the avatar of the note's user, the note's title and
 * description, and three counts, and marks selection with a filled or empty blue heart. The
 * one-argument constructor only inflates the layout and finds the views. The Note constructor
 * builds on it, fills the views and stores the note id for getNoteId. check() flips the selection
 * and check(boolean) sets it; both redraw the heart.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Note;

public class RowChooseNotebook extends FrameLayout  {

    private final NetworkImageView mAvatar;
    private final TextView mTitle;
    private final TextView mSummary;
    private final ImageView mCheck;
    private final TextView mFollowers;
    private final TextView mChapters;
    private final TextView mDrops;
    /**
     * Starts false without setting the heart image, so the layout's own image shows until a check
     * call.
     */
    private boolean mChecked = false;
    /**
     * Stays 0 for a row built with the one-argument constructor, so getNoteId returns 0 for such
     * rows.
     */
    private int mNoteId;

    public RowChooseNotebook(Context context) {
        super(context);
        
        LayoutInflater.from(context).inflate(R.layout.row_choose_notebook, this);

        ViewFinder vf = new ViewFinder(this);
        mAvatar = vf.find(R.id.avatar);
        mTitle = vf.find(R.id.title);
        mSummary = vf.find(R.id.summary);
        mFollowers = vf.find(R.id.tvFollower);
        mChapters = vf.find(R.id.tvChapter);
        mDrops = vf.find(R.id.tvDrop);
        mCheck = vf.find(R.id.check);
    }

    public RowChooseNotebook(Context context, Note note) {
        this(context);

        // The avatar loads through the loader returned by App.getImageLoader().
        mAvatar.setImageUrl(note.user.avatar_url, App.getImageLoader());
        mTitle.setText(note.title);
        mSummary.setText(note.description);
        // The int counts are shown as decimal strings, so a count of 0 shows as "0".
        mFollowers.setText(String.valueOf(note.followers_count));
        mChapters.setText(String.valueOf(note.sections_count));
        mDrops.setText(String.valueOf(note.posts_count));
        
        mNoteId = note.note_id;
        
    }

    public void check(){
        mChecked = !mChecked;
        mCheck.setImageResource(mChecked ? R.drawable.common_blue_heart : R.drawable.common_blue_heart_empty);
    }

    public void check(boolean check){
        mChecked = check;
        mCheck.setImageResource(mChecked ? R.drawable.common_blue_heart : R.drawable.common_blue_heart_empty);
    }

    /**
     * @return the note id
     */
    public int getNoteId() {
        return mNoteId;
    }
    
    
}
