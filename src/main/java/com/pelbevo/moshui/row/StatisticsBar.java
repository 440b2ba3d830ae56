/*
 * Shows up to four counters in one inflated bar: reposts, comments, notes or chapters, and
 * followers. Each setter writes its text, makes that counter visible and returns the bar so calls
 * chain; counters never set keep the visibility given in the layout. Comments, notes, chapters and
 * followers are formatted through string resources with the number as argument, while reposts
 * append a suffix the caller gives.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;

public class StatisticsBar extends FrameLayout {

	private TextView mRetweets;
	private TextView mComments;
	private TextView mNotes;
	private TextView mFollowers;
	private Context mContext;

	public StatisticsBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public StatisticsBar(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Calls the plain FrameLayout constructor instead of chaining to the three-argument one, but
	 * both paths end in init.
	 */
	public StatisticsBar(final Context context) {
		super(context);
		init(context);
	}

	private void init(final Context context) {
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.bar_statistics, this);
		final ViewFinder vf = new ViewFinder(this);
		mRetweets = vf.find(R.id.retweets);
		mComments = vf.find(R.id.comments);
		mNotes = vf.find(R.id.notes);
		mFollowers = vf.find(R.id.followers);
	}

	/**
	 * The suffix is concatenated as given, e.g. 12 with " reposts" shows "12 reposts".
	 */
	public StatisticsBar setRetweets(int num, String suffix) {
		mRetweets.setText(String.valueOf(num) +suffix);
		mRetweets.setVisibility(View.VISIBLE);
		return this;
	}

	public StatisticsBar setComments(int num) {
		mComments.setText(String.format(mContext.getString(R.string.num_comments), num));
		mComments.setVisibility(View.VISIBLE);
		mComments.invalidate();
		return this;
	}

	public StatisticsBar setNotes(int num) {
		mNotes.setText(String.format(mContext.getString(R.string.num_notes), num));
		mNotes.setVisibility(View.VISIBLE);
		mNotes.invalidate();
		return this;
	}

	/**
	 * Chapters share the mNotes view with setNotes, so whichever is called last decides what that
	 * slot shows.
	 */
	public StatisticsBar setChapters(int num) {
		mNotes.setText(String.format(mContext.getString(R.string.num_chapters), num));
		mNotes.setVisibility(View.VISIBLE);
		mNotes.invalidate();
		return this;
	}
	
	public StatisticsBar setFollowers(int num) {
		mFollowers.setText(String.format(mContext.getString(R.string.num_followers), num));
		mFollowers.setVisibility(View.VISIBLE);
		mFollowers.invalidate();
		return this;
	}

}
