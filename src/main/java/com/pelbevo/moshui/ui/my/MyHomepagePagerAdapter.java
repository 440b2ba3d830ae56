/*
 * Pager adapter with a single page, MyHomepageFragment, under the default_text label;
 * getTitleResId returns 0 rather than a string resource.
 */
package com.pelbevo.moshui.ui.my;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.Entry;
import com.pelbevo.moshui.ui.MoshuiFragmentStatePagerAdapter;

public class MyHomepagePagerAdapter extends MoshuiFragmentStatePagerAdapter {

	public MyHomepagePagerAdapter(SherlockFragmentActivity activity) {
		super(activity);
		add(new Entry(R.string.default_text, MyHomepageFragment.class));
	}

	@Override
	public int getTitleResId() {
		return 0;
	}
}
