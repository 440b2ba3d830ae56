package com.pelbevo.moshui.row;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Base of the list rows that ViewAdapter2 and the network lists make; each row inflates its own
 * layout into itself and fills it from the item it is given.
 */
public abstract class Row<T> extends FrameLayout {

    public Row(Context context) {
        super(context);
    }

    /**
     * The item is filled in by the subclass, after it has inflated its layout.
     */
    public Row(Context context, T t) {
        this(context);
    }
}
