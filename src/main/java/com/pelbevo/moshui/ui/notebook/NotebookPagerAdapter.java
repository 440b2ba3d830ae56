/*
 * Supplies the notebook screen's three tabs in the order hot, following, mine, under the notebook
 * title. The order matters: NotebookFollowedFragment looks up its badge on tab index 1.
 */
package com.pelbevo.moshui.ui.notebook;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.Entry;
import com.pelbevo.moshui.ui.MoshuiFragmentStatePagerAdapter;

public class NotebookPagerAdapter extends MoshuiFragmentStatePagerAdapter {

	public NotebookPagerAdapter(SherlockFragmentActivity activity) {
		super(activity);
		add(new Entry(R.string.hot, NotebookHotFragment.class));
		add(new Entry(R.string.following, NotebookFollowedFragment.class));
		add(new Entry(R.string.mine, NotebookMineFragment.class));
	}

	@Override
	public int getTitleResId() {
		return R.string.notebook;
	}

}
