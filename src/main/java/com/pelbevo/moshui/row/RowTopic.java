/*
 * List row showing a topic title with either an arrow or a spinner. The constructor and
 * Factory.convert both bind through fill. A non-null extra is taken as a SpinnerAdapter and
 * switches the row from the arrow to the spinner.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Topic;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ViewUtils;

public class RowTopic extends Row<Topic> {
	
	public static final String TAG = LogUtils.makeLogTag(RowTopic.class);
	
	private ImageView mIvArrow;
	private Spinner mSpinner;
	private TextView mTvTopic;
	
	public static RowTopic fill(Context context, RowTopic v, Topic t, Object extra) {
		v.mTvTopic.setText(t.title);
		
		// A null extra leaves the arrow and spinner as they already are, so a recycled row keeps
		// what its previous binding set; a non-null value that is not a SpinnerAdapter fails the
		// cast.
		if(extra != null){
			v.mIvArrow.setVisibility(View.GONE);
			v.mSpinner.setAdapter((SpinnerAdapter) extra);
			// Keeps the spinner from taking focus from the row, and ViewUtils then widens the
			// spinner's touch area.
			v.mSpinner.setFocusable(false);
			v.mSpinner.setVisibility(View.VISIBLE);
			ViewUtils.increaseHitRectBy(10, v.mSpinner);
		}

		return v;
	}

	public RowTopic(Context context, Topic t, Object extra) {
		super(context, t);
		
		LayoutInflater.from(context).inflate(R.layout.row_topic, this);
		mIvArrow = (ImageView) findViewById(R.id.arrow);
		mSpinner = (Spinner) findViewById(R.id.spinner);
		mTvTopic = (TextView) findViewById(R.id.text);
		fill(context, this, t, extra);
	}
	
	public static class Factory extends ViewAdapter2.Factory<Topic, RowTopic> {

		@Override
	    public RowTopic make(Context context, Topic t, Object extra) {
			return new RowTopic(context, t, extra);
	    }

	    @Override
	    public RowTopic convert(View v, Topic t, Object extra) {
	    	// The cast requires the recycled view to be a RowTopic built by make.
	    	return RowTopic.fill(v.getContext(), (RowTopic) v, t, extra);
	    }
		
	}

}
