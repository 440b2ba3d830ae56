package com.pelbevo.moshui.ui;

import android.os.Bundle;
import android.support.v4.app.Watson;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Base of the paged screens: a sliding menu behind the content, and an options menu that is the
 * selected page's. The pages do not ask for an options menu themselves; the provider's selected
 * page builds it and gets its item clicks.
 */
public abstract class PagerActivity extends SherlockFragmentActivity implements
        ViewPager.OnPageChangeListener {

    private SlidingMenu mSlidingMenu;

    /**
     * Gives the page whose options menu shows.
     */
    protected abstract FragmentProvider getProvider();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    /**
     * The content goes above the sliding menu at once, so that fragments can be added to the
     * menu's views before the screen starts.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(layoutResID);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    /**
     * The pager's adapter rebuilds the options menu when another page becomes primary, so there
     * is nothing more to do here.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Watson.OnCreateOptionsMenuListener page = selectedPage();
        if (page != null) {
            page.onCreateOptionsMenu(menu, getSupportMenuInflater());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Watson.OnCreateOptionsMenuListener page = selectedPage();
        if (page instanceof Watson.OnOptionsItemSelectedListener
                && ((Watson.OnOptionsItemSelectedListener) page).onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Watson.OnCreateOptionsMenuListener selectedPage() {
        FragmentProvider provider = getProvider();
        return provider == null ? null : provider.getSelected();
    }
}
