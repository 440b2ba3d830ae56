/*
 * Renders one chapter as a list row with a title, a post count, a badge for new items and, for the
 * notebook's owner, a spinner. fill binds data both for new rows and for rows recycled through
 * Factory.convert, and expects extra to be the NotebookFragment that owns the list. A row can be
 * collapsed to zero height without leaving its parent, and the most recently touched row is kept
 * in a static field for later lookup.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Chapter;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.ui.notebook.NotebookFragment;
import com.pelbevo.moshui.util.ViewUtils;

public class RowChapter extends FrameLayout {
    private final TextView mTvTitle;
    private final TextView mTvNumOfDrop;
    private final Spinner mSpinner;
    private final TextView mNotifier;
    private boolean mIsHide;

    private Chapter mChapter;
    /**
     * Static, so it names one row across every instance and screen.
     */
    private static RowChapter mLastTouchedRow;

    public RowChapter(final Context context, final Chapter chapter, final Object extra) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.row_chapter, this);
        final ViewFinder vf = new ViewFinder(this);
        mTvTitle = vf.find(R.id.tvTitle);
        mTvNumOfDrop = vf.find(R.id.tvNumOfDrop);
        mSpinner = vf.find(R.id.spinner);
        mNotifier = vf.find(R.id.tvNotifier);

        fill(context, this, chapter, extra);
    }

    private static RowChapter fill(final Context context, final RowChapter view,
                                   final Chapter chapter, final Object extra) {
        final NotebookFragment frag = (NotebookFragment) extra;
        view.mChapter = chapter;
        view.mTvTitle.setText(chapter.title);
        view.mTvNumOfDrop.setText(String.valueOf(chapter.posts_count));
        // A positive new_count shows the badge; zero or less hides it with INVISIBLE, which keeps
        // its space in the layout.
        if (chapter.new_count > 0) {
            view.mNotifier.setText(String.valueOf(chapter.new_count));
            view.mNotifier.setVisibility(View.VISIBLE);
        } else {
            view.mNotifier.setVisibility(View.INVISIBLE);
        }
        // Only the owner, matched by user_id, gets the spinner adapter from the fragment. The
        // spinner is made non-focusable and its touch area is enlarged by 20.
        if (frag.getNote().user.isMe()) {
            view.mSpinner.setAdapter(frag.getSpinnerAdapter());
            view.mSpinner.setFocusable(false);
            ViewUtils.increaseHitRectBy(20, view.mSpinner);
        } else {
            view.mSpinner.setVisibility(View.GONE);
        }

        return view;
    }

    public void clearNotifier() {
        mNotifier.setVisibility(View.INVISIBLE);
    }

    public Chapter getChapter() {
        return mChapter;
    }

    public void setHide(final boolean hide) {
        mIsHide = hide;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measures normally, then forces the height to 0 while hidden, so the row collapses but
        // stays in place.
        this.setMeasuredDimension(this.getMeasuredWidth(), mIsHide ? 0 : this.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Records the row on every touch that passes its intercept step, before its children
        // handle it.
        mLastTouchedRow = this;
        return super.onInterceptTouchEvent(ev);
    }

    public static RowChapter getLastTouchedRow() {
        return mLastTouchedRow;
    }

    public static class Factory extends ViewAdapter2.Factory<Chapter, RowChapter> {
        @Override
        public RowChapter make(final Context c, final Chapter chapter, final Object extra) {
            return new RowChapter(c, chapter, extra);
        }

        @Override
        public RowChapter convert(final View v, final Chapter chapter, final Object extra) {
            return fill(v.getContext(), (RowChapter) v, chapter, extra);
        }

    }

}
