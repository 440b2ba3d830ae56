package com.pelbevo.moshui.util;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;

/**
 * View helpers: a larger touch area for small views, and dp to pixels.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Grows the touch area of view by dp on each side, through a TouchDelegate on its parent. The
     * bounds are read after layout, so the work is posted.
     */
    public static void increaseHitRectBy(final int dp, final View view) {
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                final int px = transformToDensityPixel(dp,
                        view.getResources().getDisplayMetrics().densityDpi);
                final Rect rect = new Rect();
                view.getHitRect(rect);
                rect.inset(-px, -px);
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    /**
     * dp to pixels for the given screen density, e.g. 10dp at 240dpi is 15px.
     */
    public static int transformToDensityPixel(int dp, float densityDpi) {
        return (int) (dp * densityDpi / DisplayMetrics.DENSITY_DEFAULT + 0.5f);
    }
}
