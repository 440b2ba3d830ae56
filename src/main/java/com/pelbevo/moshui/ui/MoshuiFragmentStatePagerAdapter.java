/*
 * Backs a pager with an ordered list of Entry records, with page order following insertion order
 * through add. Each page's fragment is created fresh by reflecting on the entry's fragment class,
 * and its title comes from the entry's string resource.
 */
package com.pelbevo.moshui.ui;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

public abstract class MoshuiFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
	final ArrayList<Entry> mPagerList = new ArrayList<Entry>();

	public MoshuiFragmentStatePagerAdapter(SherlockFragmentActivity activity) {
		super(activity);
	}

	public boolean add(Entry entry) {
		return mPagerList.add(entry);
	}

	@Override
	public Fragment getItem(int position) {
		// newInstance needs an accessible no-argument constructor. If instantiation fails, the
		// stack trace is printed and the pager receives null.
		try {
			return mPagerList.get(position).getFragmentCls().newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getCount() {
		return mPagerList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return activity.getString(mPagerList.get(position).getTitle());
	}
	
	public abstract int getTitleResId();
}
