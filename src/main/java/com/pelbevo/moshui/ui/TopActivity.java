/*
 * Main screen that shows one of seven page sets in the tab pager, chosen by a menu id that comes
 * from the saved state, from the launching intent or from a click in the menu. showPages builds
 * the matching adapter and rebuilds the tabs through configureTabPager, which reads the adapter
 * back through createAdapter. The activity also starts and binds PushService and hands the bound
 * service to the MenuFragment. The back key asks for confirmation before finishing, and the page
 * and tab ids are saved with the instance state so the same view comes back after recreation.
 */
package com.pelbevo.moshui.ui;

import static com.pelbevo.moshui.util.LogUtils.LOGD;
import static com.pelbevo.moshui.util.LogUtils.makeLogTag;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.service.PushService;
import com.pelbevo.moshui.ui.homepage.HomepagePagerAdapter;
import com.pelbevo.moshui.ui.message.MessagePagerAdapter;
import com.pelbevo.moshui.ui.my.MyHomepagePagerAdapter;
import com.pelbevo.moshui.ui.newdrop.NewDropActivity;
import com.pelbevo.moshui.ui.notebook.NotebookPagerAdapter;
import com.pelbevo.moshui.ui.setting.SettingPagerAdapter;
import com.pelbevo.moshui.ui.topic.TopicPagerAdapter;
import com.pelbevo.moshui.ui.user.UserPagerAdapter;
import com.pelbevo.moshui.util.Utils;

public class TopActivity extends TabPagerActivity<MoshuiFragmentStatePagerAdapter> {
    
    public static final String TAG = makeLogTag(TopActivity.class);
    
    private static final String KEY_PAGE_ID = "com.pelbevo.moshui.KEY_CURRENT_PAGES";
    private static final String KEY_TAB_ID = "com.pelbevo.moshui.KEY_TAB_ID";
    
    private MoshuiFragmentStatePagerAdapter mAdapter;
    private PushService mBoundService;
    private boolean mIsBound;
    /**
     * Menu id of the page set on display; it is updated on each showPages call and saved in
     * onSaveInstanceState.
     */
    private int mPageId;
    /**
     * Tab index read at creation from the saved state or the intent.
     */
    private int mTabId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restores the stored current user and token if they are not valid in memory, for example
        // after the process was restarted.
        if (!App.isMeAndTokenValid()) {
            App.restoreMeAndToken();
        }
        
        // Saved state takes priority over the intent extras; a missing extra defaults to 0 for
        // both ids.
        if (savedInstanceState != null) {
            LOGD(TAG, "onCreate with savedInstanceState");
            App.loadInstanceState(savedInstanceState);
            mPageId = savedInstanceState.getInt(KEY_PAGE_ID);
            mTabId = savedInstanceState.getInt(KEY_TAB_ID);
        } else {
            mPageId = getIntent().getIntExtra("page_id", 0);
            mTabId = getIntent().getIntExtra("tab_id", 0);
        }
        
        showPages(mPageId);
        ActionBar ab = getSupportActionBar();
        // Selects the tab only if the index exists; with 3 tabs, index 2 passes (3 - 1 >= 2) and
        // index 3 is skipped.
        if (ab.getTabCount() - 1 >= mTabId) {
            ab.selectTab(ab.getTabAt(mTabId));
        }
        
        App.startService();
        doBindService();
    }
    
    @Override
    public void onMenuClicked(int menuId) {
        // Shows the chosen page set first; super then toggles the sliding menu shut.
        showPages(menuId);
        super.onMenuClicked(menuId);
    }
    
    /**
     * Replaces the adapter and tabs for the given menu id.
     */
    public void showPages(int menuId) {
        mPageId = menuId;
        switch (menuId) {
            case MenuFragment.ID_HOMEPAGE:
                mAdapter = new HomepagePagerAdapter(this);
                break;
            case MenuFragment.ID_MYSELF:
                mAdapter = new MyHomepagePagerAdapter(this);
                break;
            case MenuFragment.ID_NOTEBOOK:
                mAdapter = new NotebookPagerAdapter(this);
                break;
            case MenuFragment.ID_FRIENDS:
                mAdapter = new UserPagerAdapter(this);
                break;
            case MenuFragment.ID_MESSAGES:
                mAdapter = new MessagePagerAdapter(this);
                break;
            case MenuFragment.ID_TOPICS:
                mAdapter = new TopicPagerAdapter(this);
                break;
            case MenuFragment.ID_SETTING:
                mAdapter = new SettingPagerAdapter(this);
                break;
        
            default:
                // Any id outside the seven menu entries fails at once.
                throw new RuntimeException("illeagal menu id");

        }

        // configureTabPager gets this new adapter through createAdapter, so mAdapter must be
        // assigned first.
        configureTabPager();
        
        // A result of 0 means the adapter has no title, and the current action bar title is left
        // unchanged.
        int titleResId = mAdapter.getTitleResId();
        if (titleResId != 0) {
            mActionBar.setTitle(titleResId);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Consumes the back key; the activity finishes only if the dialog is confirmed,
                // and cancelling does nothing.
                Utils.showConfirmDialog(this, R.string.dialog_confirm_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, null);
                result = true;
                break;

            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.notebook:
                showPages(MenuFragment.ID_NOTEBOOK);
                result = true;
                break;
            case R.id.new_drop:
                Intent intent = new Intent(this, NewDropActivity.class);
                ((Fragment) mAdapter.getSelected()).startActivityForResult(intent, 1000);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * Keeps the bound service reference in mBoundService and passes it to the menu fragment once
     * the binding is up.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The local binder gives direct access to the service object.
            mBoundService = ((PushService.LocalBinder)service).getService();
            LOGD(TAG, "onServiceConnected");
            ((MenuFragment) mFrag).onServiceConnected(mBoundService);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared when the service connection is lost, so getPushService returns null until it
            // reconnects.
            mBoundService = null;
        }
    };

    void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(TopActivity.this, 
                PushService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Tells doUnbindService there is a binding to release, and it is reset there so a second
        // call does nothing.
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            ((MenuFragment) mFrag).doUnbindService(mBoundService);
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    public PushService getPushService() {
        // Null until onServiceConnected has run and after a disconnect.
        return mBoundService;
    }

    @Override
    protected MoshuiFragmentStatePagerAdapter createAdapter() {
        // Returns the adapter that showPages has just built, which is why showPages assigns
        // mAdapter before it calls configureTabPager.
        return mAdapter;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        LOGD(TAG, "onRestart");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        LOGD(TAG, "onStop");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOGD(TAG, "onDestroy");
        // Saves the current user and token so onCreate can restore them the next time.
        App.persistMeAndToken();
        
        doUnbindService();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LOGD(TAG, "onSaveInstanceState");
        
        // Saves the app-wide state together with the page and tab ids that onCreate reads back.
        App.saveInstanceState(outState);
        outState.putInt(KEY_PAGE_ID, mPageId);
        outState.putInt(KEY_TAB_ID, mTabId);
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LOGD(TAG, "onLowMemory");
    }
    
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LOGD(TAG, "onTrimMemory");
    }
    
    public FragmentProvider getPagerAdapter() {
        return mAdapter;
    }
    
    public MenuFragment getMenuFragment() {
        return (MenuFragment) mFrag;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause and resume of the screen to the Baidu statistics service.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
