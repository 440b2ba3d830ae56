/*
 * Stand-in for the ViewBadger library's BadgeView: a small white-on-red TextView laid over a
 * target view. The constructor puts the target into a FrameLayout at the target's place in its
 * parent (with the target's layout params) and adds the badge, hidden, over it; show and hide
 * change its visibility, and the position and margin place it in a corner of the target.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    /** The position of a badge that is given none. */
    private static final int POSITION_TOP_RIGHT = 2;

    private int mPosition = POSITION_TOP_RIGHT;
    private int mMargin;

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mMargin = (int) (5 * density);
        int padding = (int) (5 * density);
        setPadding(padding, 0, padding, 0);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(0xCC, 0x00, 0x00));
        background.setCornerRadius(8 * density);
        setBackground(background);
        setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeViewAt(index);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, lp);
        // A target that wraps its content keeps doing so; otherwise it fills the container, which
        // now has the target's size.
        container.addView(target, new FrameLayout.LayoutParams(
                lp.width == ViewGroup.LayoutParams.WRAP_CONTENT
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                lp.height == ViewGroup.LayoutParams.WRAP_CONTENT
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this);
        applyPosition();
    }

    public void setBadgePosition(int position) {
        mPosition = position;
        applyPosition();
    }

    /** The badge's distance, in pixels, from the two edges of its corner. */
    public void setBadgeMargin(int badgeMargin) {
        mMargin = badgeMargin;
        applyPosition();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /** Whether the badge is shown, whether or not its target is on the screen. */
    @Override
    public boolean isShown() {
        return getVisibility() == View.VISIBLE;
    }

    private void applyPosition() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mPosition == POSITION_TOP_LEFT) {
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.setMargins(mMargin, mMargin, 0, 0);
        } else {
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.setMargins(0, mMargin, mMargin, 0);
        }
        setLayoutParams(lp);
    }
}
