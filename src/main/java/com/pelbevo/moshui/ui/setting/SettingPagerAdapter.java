/*
 * Pager adapter holding a single settings page backed by SettingFragment and titled with the
 * setting string.
 */
package com.pelbevo.moshui.ui.setting;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.Entry;
import com.pelbevo.moshui.ui.MoshuiFragmentStatePagerAdapter;

public class SettingPagerAdapter extends MoshuiFragmentStatePagerAdapter {

    public SettingPagerAdapter(SherlockFragmentActivity activity) {
        super(activity);
        add(new Entry(R.string.setting, SettingFragment.class));
    }

    @Override
    public int getTitleResId() {
        return R.string.setting;
    }

}
