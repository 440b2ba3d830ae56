/*
 * Callback for a component whose pager page has just become selected.
 */
package com.pelbevo.moshui.ui;

public interface OnPageSelectedListener {
	public void onPageSelected();
}
