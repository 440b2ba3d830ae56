package com.pelbevo.moshui.widget;

import android.content.ActivityNotFoundException;
import android.text.style.URLSpan;
import android.view.View;

import com.pelbevo.moshui.util.LogUtils;

/**
 * Link to a URL in a drop's text; a device with nothing to open the URL only logs the click.
 */
public class SafeURLSpan extends URLSpan {

    public static final String TAG = LogUtils.makeLogTag(SafeURLSpan.class);

    public SafeURLSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        try {
            super.onClick(widget);
        } catch (ActivityNotFoundException e) {
            LogUtils.LOGW(TAG, "no activity for " + getURL());
        }
    }
}
