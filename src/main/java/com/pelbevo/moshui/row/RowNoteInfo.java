/*
 * A row showing a note's description together with the avatar and screen name of the note's user.
 * The constructor inflates the row_tweet layout, finds the views and hands them to the static
 * fill. The Factory's convert calls the same fill to rebind a reused row to another note, so every
 * value shown comes from fill.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.google.gson.Gson;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.widget.TextViewFixTouchConsume;

public class RowNoteInfo extends FrameLayout {

    public static final String TAG = LogUtils
            .makeLogTag(RowNoteInfo.class);
    private NetworkImageView mAvatar;
    private TextView mAuthorName;
    private TextViewFixTouchConsume mText;

    public RowNoteInfo(Context context, Note t) {
        super(context);
        // Logs the whole note as JSON at verbose level before the views are built.
        LogUtils.LOGV(TAG, new Gson().toJson(t));
        LayoutInflater.from(context).inflate(R.layout.row_tweet, this);
        ViewFinder vf = new ViewFinder(this);
        mText = vf.find(R.id.text);
        mAvatar = vf.find(R.id.avatar);
        mAuthorName = vf.find(R.id.author_name);

        fill(context, this, t);
    }

    /**
     * Overwrites all three views on every call, so a reused row keeps no data from its previous
     * note. note.user must not be null, because its avatar and name are read directly.
     */
    private static RowNoteInfo fill(Context context, RowNoteInfo row, Note note) {
        row.mText.setText(note.description);
        row.mAvatar.setImageUrl(note.user.avatar_url, App.getImageLoader());
        row.mAuthorName.setText(note.user.screen_name);
        return row;
    }

    public static class Factory extends ViewAdapter2.Factory<Note, RowNoteInfo> {

        @Override
        public RowNoteInfo make(Context c, Note t, Object extra) {
            return new RowNoteInfo(c, t);
        }

        @Override
        public RowNoteInfo convert(View v, Note t, Object extra) {
            return RowNoteInfo.fill(v.getContext(), (RowNoteInfo)v, t);
        }
    }

}
