/*
 * Stand-in for the SlidingMenu library's SlidingMenu: a FrameLayout with the menu ("behind") under
 * the activity's content ("above"). attachToActivity moves the children of android.R.id.content
 * into the above part and puts this view in their place, so views of both parts are found from the
 * activity. toggle shows the menu by moving the content right, as far as leaves the behind offset
 * of it visible at the menu's right (a tap there closes the menu), and hides it by moving the
 * content back. No dragging, animation, shadow or fade.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private int mBehindOffset;
    private boolean mMenuShowing;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAbove = new FrameLayout(context);
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int res) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(res, mBehind, true);
    }

    /** SLIDING_CONTENT is the only slide style there is. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            mAbove.addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        mMenuShowing = !mMenuShowing;
        mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
        placeAbove();
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** How much of the content stays visible at the menu's right, from a dimension resource. */
    public void setBehindOffsetRes(int res) {
        mBehindOffset = getResources().getDimensionPixelSize(res);
        ((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
        mBehind.requestLayout();
        placeAbove();
    }

    /** The stand-in draws no shadow. */
    public void setShadowWidthRes(int res) {
    }

    /** The stand-in draws no shadow. */
    public void setShadowDrawable(int res) {
    }

    /** The stand-in never fades the menu. */
    public void setFadeEnabled(boolean enabled) {
    }

    /** The stand-in's menu never moves: a scroll scale of 0 is all it has. */
    public void setBehindScrollScale(float scale) {
    }

    /** The stand-in has no dragging: the menu opens only by toggle, as with TOUCHMODE_NONE. */
    public void setTouchModeAbove(int touchMode) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeAbove();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the menu shows, the strip of content at its right takes no touch of its own.
        return mMenuShowing && ev.getX() >= mAbove.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mMenuShowing || ev.getX() < mAbove.getTranslationX()) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            toggle();
        }
        return true;
    }

    private void placeAbove() {
        mAbove.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
    }
}
