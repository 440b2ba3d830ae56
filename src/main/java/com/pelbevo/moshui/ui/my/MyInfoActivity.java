/*
 * Hosts the two profile-editing tabs. It reads the Profile from the intent, titles the action bar
 * with its screen name, and keeps references to both tab fragments so that OK or Home saves both.
 */
package com.pelbevo.moshui.ui.my;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Profile;
import com.pelbevo.moshui.ui.MoshuiFragmentStatePagerAdapter;
import com.pelbevo.moshui.ui.TabPagerActivity;

public class MyInfoActivity extends TabPagerActivity <MoshuiFragmentStatePagerAdapter>{
	
	MoshuiFragmentStatePagerAdapter mAdapter;
	
	private MyBasicInfoFragment mMyBasicInfoFragment;
	private MyOtherInfoFragment mMyOtherInfoFragment;
	
	private Profile mProfile; 
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// createAdapter returns this field, so it must be assigned before the tab pager is
		// configured.
		mAdapter = new MyInfoPagerAdapter(this);
		configureTabPager();
				
		// The extra is keyed by the Profile class name; without it, the next line fails on null.
		mProfile = (Profile) getIntent().getSerializableExtra(Profile.class.getName());
		getSupportActionBar().setTitle(mProfile.screen_name);
		
		// Indexes 0 and 1 match the add order in MyInfoPagerAdapter, and the casts depend on that
		// order.
		mMyBasicInfoFragment = (MyBasicInfoFragment) mAdapter.instantiateItem(mViewPager, 0);
		mMyOtherInfoFragment = (MyOtherInfoFragment) mAdapter.instantiateItem(mViewPager, 1);
	}
	
	public Profile getProfile() {
		return mProfile;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.ok, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected MoshuiFragmentStatePagerAdapter createAdapter() {
		return mAdapter;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Both the OK item and Home call onOk on both tabs and return true, so neither reaches
		// super.
		switch (item.getItemId()) {
		case R.id.ok:
		case android.R.id.home:
			mMyBasicInfoFragment.onOk();
			mMyOtherInfoFragment.onOk();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
}
