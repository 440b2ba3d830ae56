/*
 * A Checkable row whose checked state shows only as its background: the holo light colour when
 * checked and transparent otherwise.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.pelbevo.moshui.R;

public class RowCheckableText extends FrameLayout implements Checkable {
    /**
     * Defaults to false. Only setChecked changes it, so toggle and isChecked stay in step with the
     * background.
     */
    boolean mIsChecked;

    /**
     * Only this three-argument constructor inflates the platform's simple_list_item_checked
     * layout; the other two constructors leave the frame empty.
     */
    public RowCheckableText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(
                android.R.layout.simple_list_item_checked, this);
    }

    public RowCheckableText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RowCheckableText(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        mIsChecked = checked;
        if (mIsChecked) {
            setBackgroundResource(R.color.abs__background_holo_light);
        } else {
            setBackgroundResource(android.R.color.transparent);
        }
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mIsChecked);
    }
}
