/*
 * Defines MyInfoActivity's tabs: basic info at index 0 and other info at index 1. MyInfoActivity
 * casts pages by these positions, so the add order must stay.
 */
package com.pelbevo.moshui.ui.my;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.Entry;
import com.pelbevo.moshui.ui.MoshuiFragmentStatePagerAdapter;

public class MyInfoPagerAdapter extends MoshuiFragmentStatePagerAdapter {

	public MyInfoPagerAdapter(SherlockFragmentActivity activity) {
		super(activity);
		add(new Entry(R.string.basic_info, MyBasicInfoFragment.class));
		add(new Entry(R.string.other_info, MyOtherInfoFragment.class));
	}

	@Override
	public int getTitleResId() {
		return R.string.default_text;
	}
}
