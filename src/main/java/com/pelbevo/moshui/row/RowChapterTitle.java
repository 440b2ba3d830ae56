/*
 * Builds an editable list of chapter title fields in which each row's button first adds another
 * row below and later removes its own row. Every field is tracked in a static list, and
 * getChapters reads the titles from it. The row's parent must be a LinearLayout, which is captured
 * on attach and used by onClick.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.pelbevo.moshui.R;

import java.util.ArrayList;

public class RowChapterTitle extends FrameLayout implements View.OnClickListener {
    private LinearLayout mLinearLayout;
    private final Context mContext;
    private final ImageView mAddRemove;
    private final EditText mChapterTitle;
    /**
     * True until the row has added the row after it; from then on its button deletes this row.
     */
    private boolean isNew = true;

    /**
     * Static, so it is shared across screens. The public constructor resets it and starts a new
     * title set; a row leaving its window takes its field out.
     */
    private static ArrayList<EditText> mEditTexts = new ArrayList<EditText>();

    public RowChapterTitle(final Context context) {
        this(context, true);
    }

    /**
     * Rows added by a click keep the list and take focus; only the public path clears the list.
     */
    private RowChapterTitle(final Context context, final boolean clearList) {
        super(context);

        mContext = context;

        LayoutInflater.from(mContext).inflate(R.layout.row_chapter_title, this);
        final ViewFinder vf = new ViewFinder(this);
        mChapterTitle = vf.find(R.id.chapter_title);
        mAddRemove = vf.find(R.id.add_remove);
        if (clearList) {
            mEditTexts.clear();
        } else {
            mChapterTitle.requestFocus();
        }
        mEditTexts.add(mChapterTitle);

        mAddRemove.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLinearLayout = (LinearLayout) this.getParent();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The closed screen's fields leave the static list with their context.
        mEditTexts.remove(mChapterTitle);
    }

    /**
     * Removing the field here and again on detach does no harm, since the second removal finds
     * nothing.
     */
    @Override
    public void onClick(final View v) {
        if (isNew) {
            isNew = false;
            // The new row goes at the end of the parent, and this row's icon switches to delete.
            mLinearLayout.addView(new RowChapterTitle(mContext, false));
            ((ImageView) v).setImageResource(R.drawable.note_delete_section);
        } else {
            mEditTexts.remove(mChapterTitle);
            mLinearLayout.removeView(this);
        }
    }

    /**
     * Reads the fields in the order they were added and skips empty ones, so A, empty and C give
     * [A, C].
     */
    public static String[] getChapters() {
        final ArrayList<String> titles = new ArrayList<String>();
        for (final EditText ed : mEditTexts) {
            final String title = ed.getText().toString();
            if (!TextUtils.isEmpty(title)) {
                titles.add(title);
            }
        }

        return titles.toArray(new String[0]);
    }

    /**
     * True shows the add or remove button, and false makes it gone.
     */
    public RowChapterTitle setDisplayShowButton(final Boolean showButton) {
        ViewUtils.setGone(mAddRemove, !showButton);
        return this;
    }

    public RowChapterTitle setHint(final int resid) {
        mChapterTitle.setHint(resid);
        return this;
    }

    public RowChapterTitle setInputType(final int type) {
        mChapterTitle.setInputType(type);
        return this;
    }

    public String getText() {
        return mChapterTitle.getText().toString();
    }

    public EditText getEditText() {
        return mChapterTitle;
    }

}
