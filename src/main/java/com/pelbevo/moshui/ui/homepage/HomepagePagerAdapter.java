/*
 * Fills the homepage pager with two tabs, the dynamics timeline first and discovery second, each
 * pairing a title string with the fragment class to create; the pager's own title is the homepage
 * string.
 */
package com.pelbevo.moshui.ui.homepage;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.Entry;
import com.pelbevo.moshui.ui.MoshuiFragmentStatePagerAdapter;

public class HomepagePagerAdapter extends MoshuiFragmentStatePagerAdapter {

    public HomepagePagerAdapter(SherlockFragmentActivity activity) {
        super(activity);
        
        add(new Entry(R.string.dynamics, TimeLineFragment.class));
        add(new Entry(R.string.discovery, DiscoveryFragment.class));
    }

    @Override
    public int getTitleResId() {
        return R.string.homepage;
    }
}
