/*
 * A Volley network image view that stays collapsed until its drawable holds a bitmap, then keeps
 * the measured width and sets the height from the image's aspect ratio.
 */
package com.pelbevo.moshui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.pelbevo.moshui.util.LogUtils;

public class TweetImageView extends NetworkImageView{
	
	public static final String TAG = LogUtils.makeLogTag(TweetImageView.class);

	public TweetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TweetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TweetImageView(Context context) {
		super(context);
	}
	
	public boolean isBitmapReady(){
		Drawable d = getDrawable();
		if (null == d) {
			return false;
		}
		
		if (null == ((BitmapDrawable)d).getBitmap()) {
			return false;
		}
		
		return true;
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no bitmap yet, resolveSize(0, spec) gives 0 unless the parent imposes an exact
		// size, so an unloaded image takes no room.
		if(!isBitmapReady()){
			setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
			return;
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		Drawable d = getDrawable();
		int drawableHeight = d.getIntrinsicHeight();
		int drawableWidth = d.getIntrinsicWidth();
		float aspectRatio = ((float)drawableWidth) / drawableHeight;
		// Clamping to 1 keeps the view no taller than it is wide: a 400x200 image (ratio 2) at
		// width 300 gets height 150, while a 200x400 one (ratio 0.5, raised to 1) gets height 300.
		if(aspectRatio < 1)
			aspectRatio = 1;
		
		LogUtils.LOGV(TAG, "drawableHeight = " + drawableHeight + " drawableWidth = " + drawableWidth + 
				" height = " + height + " width = " + width);
		height = (int)(width / aspectRatio);

		setMeasuredDimension(width, height);
	}
}
