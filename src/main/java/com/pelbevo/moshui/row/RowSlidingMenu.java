/*
 * Sliding-menu entry built from an inflated layout with a label, a count badge and two arrow
 * images. Each setter looks its view up again and returns the row so calls can be chained.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelbevo.moshui.R;

public class RowSlidingMenu extends FrameLayout {
	
	public static final int ARROW_NORMAL = 0;
	public static final int ARROW_DOWN = 1;
	
	public static enum ARROW_TYPE {
		NORMAL, DOWN
	}
	
	public RowSlidingMenu(Context context) {
		super(context);
		
        LayoutInflater.from(context).inflate(R.layout.row_sliding_menu, this);
	}

	public RowSlidingMenu setNotifier(int num){
		TextView notifier = (TextView) findViewById(R.id.notifier);
		// Zero or a negative count hides the badge, while 7 would show "7".
		if(num<=0){
			notifier.setVisibility(View.INVISIBLE);
		}else{
			notifier.setText(String.valueOf(num));
			notifier.setVisibility(View.VISIBLE);
		}
		return this;
	}
	
	public RowSlidingMenu setArrow(ARROW_TYPE type){
		// Only hides: NORMAL hides the down arrow, and any other value, null included, hides the
		// plain arrow; neither arrow is made visible again.
		if(ARROW_TYPE.NORMAL==type){
			findViewById(R.id.arrow_down).setVisibility(View.INVISIBLE);
		}else{
			findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
		}
		return this;
	}
	
	public RowSlidingMenu setListener(OnTouchListener l){
		// A null listener leaves the down arrow unchanged; otherwise the arrow is made clickable
		// and gets the listener.
		if (l != null) {
			final View view = findViewById(R.id.arrow_down);
			if(!view.isClickable()){
				view.setClickable(true);
			}
			view.setOnTouchListener(l);
		}
		return this;
	}
	
	public RowSlidingMenu setText(int resid){
		((TextView)findViewById(R.id.text)).setText(resid);
		return this;
	}
	
	public RowSlidingMenu setText(String text){
		((TextView)findViewById(R.id.text)).setText(text);
		return this;
	}
}
