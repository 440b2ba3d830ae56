/*
 * Lets an owner supply the SpinnerAdapter used for its spinner.
 */
package com.pelbevo.moshui.ui;

import android.widget.SpinnerAdapter;

public interface ISpinner {
    public SpinnerAdapter getSpinnerAdapter();
}
