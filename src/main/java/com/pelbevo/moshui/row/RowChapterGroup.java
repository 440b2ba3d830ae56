/*
 * Lists a notebook's chapters inside a linear layout and opens a chapter screen when a row is
 * tapped. At first it shows at most three, with an expand row that reveals the rest. setChapters
 * must run before any tap, because it stores the fragment that onClick and the expand listener
 * use. Dividers and the expand row are children of the same layout, so the index-based remove
 * counts them too.
 */
package com.pelbevo.moshui.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.google.gson.Gson;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Chapter;
import com.pelbevo.moshui.ui.IAdapter;
import com.pelbevo.moshui.ui.notebook.ChapterActivity;
import com.pelbevo.moshui.ui.notebook.NotebookFragment;

public class RowChapterGroup extends FrameLayout implements View.OnClickListener, IAdapter<RowChapter> {
    private final StatisticsBar mStatisticsBar;
    private final LinearLayout mLl;
    private Chapter[] mChapters;
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private NotebookFragment mFrag;

    public RowChapterGroup(final Context context) {
        super(context);

        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mLayoutInflater.inflate(R.layout.row_chapter_group, this);
        final ViewFinder vf = new ViewFinder(this);
        mStatisticsBar = vf.find(R.id.barStatistics);
        mLl = vf.find(R.id.linearLayout);
    }

    public void setChapters(final Chapter[] chapters, final NotebookFragment frag) {
        mFrag = frag;
        mChapters = chapters;
        // The statistics bar gets the full count, and numRow then caps how many rows the loop
        // builds. For 5 chapters, the bar shows 5, 3 rows are built and the expand row is added;
        // for 2, both rows are built and there is no expand row.
        int numRow = chapters.length;
        mStatisticsBar.setChapters(numRow);

        boolean needExpand = false;
        if (numRow > 3) {
            numRow = 3;
            needExpand = true;
        }

        for (final Chapter c : chapters) {
            final RowChapter row = new RowChapter(mContext, c, frag);
            row.setOnClickListener(this);
            row.setFocusable(true);
            mLl.addView(row);

            mLayoutInflater.inflate(R.layout.horizontal_divider, mLl, true);

            // Each row is followed by a divider, and the count-down stops after the third row when
            // more exist.
            if (--numRow == 0)
                break;
        }

        if (needExpand) {
            final View view = ((Activity) mContext).getLayoutInflater().inflate(
                    R.layout.row_expand_chapters, mLl, false);
            view.setOnClickListener(new OnExpandListener());
            view.setFocusable(true);
            mLl.addView(view);

            mLayoutInflater.inflate(R.layout.horizontal_divider, mLl, true);
        }
    }

    @Override
    public void onClick(final View v) {
        // Clears new_count on the model and the row's badge before serializing, so the chapter
        // screen gets 0. The result returns to the fragment with request code 99.
        final Intent intent = new Intent(mContext,
                ChapterActivity.class);
        final Chapter chapter = ((RowChapter) v).getChapter();
        chapter.new_count = 0;
        ((RowChapter) v).clearNotifier();
        intent.putExtra("chapter", new Gson().toJson(chapter));
        intent.putExtra("notebook", new Gson().toJson(mFrag.getNote()));
        mFrag.startActivityForResult(intent, 99);
    }

    public class OnExpandListener implements OnClickListener {
        @Override
        public void onClick(final View v) {
            // Clearing first also drops the expand row itself, so the full list replaces the short
            // one once.
            mLl.removeAllViews();

            for (final Chapter c : mChapters) {
                final RowChapter row = new RowChapter(mContext, c, mFrag);
                row.setOnClickListener(RowChapterGroup.this);
                row.setFocusable(true);
                mLl.addView(row);

                mLayoutInflater.inflate(R.layout.horizontal_divider, mLl, true);
            }

            mChapters = null;
        }

    }

    @Override
    public boolean remove(final Object object) {
        mLl.removeView((View) object);

        return false;
    }

    @Override
    public RowChapter remove(final int index) {
        mLl.removeViewAt(index);

        return null;
    }

    @Override
    public void notifyDataSetChanged() {
    }
}
