/*
 * A tab view that inflates R.layout.abs_tab into itself and shows a label whose color marks
 * selection. It also anchors a small badge to the layout's R.id.view child. Callers set the text,
 * call onSelected or onUnselected as the tab changes, and reach the badge through getBadgeView.
 */
package com.pelbevo.moshui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.pelbevo.moshui.R;

public class BadgeTab extends FrameLayout {

	TextView mText;
	View mView;
	BadgeView mBadgeView;

	public BadgeTab(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.abs_tab, this);

		setLayoutParams(new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		mText = (TextView) findViewById(R.id.text);
		mView = findViewById(R.id.view);
		
		// The badge is attached to mView rather than to the tab itself, and sits at its top left
		// with no margin and size-11 text.
		mBadgeView = new BadgeView(getContext(), mView);
		mBadgeView.setTextSize(11);
		mBadgeView.setBadgePosition(BadgeView.POSITION_TOP_LEFT);
		mBadgeView.setBadgeMargin(0);

	}

	public BadgeTab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BadgeTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setText(CharSequence txt) {
		mText.setText(txt);
	}

	public void onSelected() {
		mText.setTextColor(getResources().getColor(android.R.color.black));
	}

	public void onUnselected() {
		mText.setTextColor(getResources().getColor(R.color.tab_gray));
	}
	
	public BadgeView getBadgeView(){
		return mBadgeView;
	}
}
