/*
 * Two-page adapter for the topics screen: the hot tab first, then the mine tab, each labelled by a
 * string resource, with R.string.topics as the pager title.
 */
package com.pelbevo.moshui.ui.topic;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.Entry;
import com.pelbevo.moshui.ui.MoshuiFragmentStatePagerAdapter;

public class TopicPagerAdapter extends MoshuiFragmentStatePagerAdapter {

	public TopicPagerAdapter(SherlockFragmentActivity activity) {
		super(activity);
		add(new Entry(R.string.hot, TopicHotFragment.class));
		add(new Entry(R.string.mine, TopicMineFragment.class));
	}

	@Override
	public int getTitleResId() {
		return R.string.topics;
	}
}
