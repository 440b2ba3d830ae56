/*
 * Base activity that links a ViewPager to action-bar tabs and puts a sliding menu behind the
 * content. onCreate sets the layout, listens to the pager and attaches the MenuFragment. A
 * subclass then calls configureTabPager, which takes a new adapter from createAdapter, rebuilds
 * the tabs and gives the adapter to the pager. Tab and page selection stay in step because
 * onTabSelected moves the pager and onPageSelected selects the tab. The home button and menu
 * clicks toggle the sliding menu.
 */
package com.pelbevo.moshui.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.MenuFragment.OnMenuClickListener;
import com.pelbevo.moshui.widget.BadgeTab;

/**
 * V must be both a PagerAdapter, so the ViewPager can use it, and a FragmentProvider, so
 * getProvider can return it.
 */
public abstract class TabPagerActivity<V extends PagerAdapter & FragmentProvider> extends PagerActivity
        implements TabListener, OnMenuClickListener {

    protected ActionBar mActionBar;
    protected Fragment mFrag;
    protected V mPagerAdapter;
    protected ViewPager mViewPager;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        mActionBar.getTabAt(position).select();
        // Asks the adapter for the page object at this position and lets it react to being shown
        // if it implements OnPageSelectedListener.
        Object fragment = mPagerAdapter.instantiateItem(mViewPager, position);
        if (fragment instanceof OnPageSelectedListener) {
            ((OnPageSelectedListener) fragment).onPageSelected();
        }
    }

    protected String getTitle(int position) {
        return mPagerAdapter.getPageTitle(position).toString();
    }

    protected String getIcon(int position) {
        return null;
    }

    protected TabPagerActivity<V> setGone(boolean gone) {
        return this;
    }

    protected abstract V createAdapter();

    protected void setCurrentItem(int position) {
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction transaction) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(tab.getPosition());
        }

        ((BadgeTab) tab.getCustomView()).onSelected();
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction transaction) {
        ((BadgeTab) tab.getCustomView()).onUnselected();
    }

    protected int getContentView() {
        return R.layout.tab_pager;
    }

    @Override
    public void onMenuClicked(int menuId) {
        toggle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                toggle();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Removes the old tabs first so that calling it again for a new adapter does not duplicate
     * them. Tabs are shown only when there are two or more pages; with one page the action bar
     * uses standard navigation.
     */
    protected void createTabs() {
        mActionBar = getSupportActionBar();
        mActionBar.setIcon(android.R.color.transparent);
        mActionBar.removeAllTabs();

        int count = mPagerAdapter.getCount();
        if (count > 1) {
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            for (int i = 0; i < count; ++i) {
                Tab tab = mActionBar.newTab().setTabListener(this);
                BadgeTab badge = new BadgeTab(this);
                badge.setText(mPagerAdapter.getPageTitle(i));
                tab.setCustomView(badge);
                mActionBar.addTab(tab);
            }
        } else {
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * The adapter must be created before createTabs, because createTabs reads the page count and
     * page titles from mPagerAdapter.
     */
    protected void configureTabPager() {
        mPagerAdapter = createAdapter();
        createTabs();
        mViewPager.setAdapter(mPagerAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());

        // view pager
        mViewPager = (ViewPager) findViewById(R.id.vp_pages);
        mViewPager.setOnPageChangeListener(this);

        // slide menu
        setBehindContentView(R.layout.menu_frame);
        // On a fresh start a new MenuFragment is added. After a restart the fragment manager has
        // already restored it, so it is looked up instead; in both cases the click listener is
        // registered again.
        if (savedInstanceState == null) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            mFrag = new MenuFragment();
            ft.replace(R.id.menu_frame, mFrag);
            ft.commit();
            ((MenuFragment) mFrag).setOnMenuClickListener(this);
        } else {
            mFrag = this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            ((MenuFragment) mFrag).setOnMenuClickListener(this);
        }
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeEnabled(false);
        sm.setBehindScrollScale(0.0f);
        // With touch mode NONE the menu cannot be swiped open, so it opens only through toggle().
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected FragmentProvider getProvider() {
        // Null until configureTabPager has run.
        return mPagerAdapter;
    }
}
