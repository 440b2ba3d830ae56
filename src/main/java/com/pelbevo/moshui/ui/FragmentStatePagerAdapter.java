/*
 * Tracks which pager page is primary and, when that page changes, asks the activity to rebuild its
 * options menu. The support pager calls setPrimaryItem, and the page it records is exposed through
 * getSelected for FragmentProvider callers.
 */
package com.pelbevo.moshui.ui;

import android.support.v4.app.Watson;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public abstract class FragmentStatePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter implements
        FragmentProvider {

    protected final SherlockFragmentActivity activity;

    public FragmentStatePagerAdapter(SherlockFragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }

    @Override
    public Watson.OnCreateOptionsMenuListener getSelected() {
        return selected;
    }

    private Watson.OnCreateOptionsMenuListener selected;

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // The options menu is rebuilt only when a different listener object becomes primary, or
        // when a non-null page that is not a listener is set. A repeat call with the same listener
        // page does nothing.
        boolean changed;
        if (object instanceof Watson.OnCreateOptionsMenuListener) {
            changed = object != this.selected;
            this.selected = (Watson.OnCreateOptionsMenuListener) object;
        } else {
            changed = object != null;
            this.selected = null;
        }

        if (changed)
            activity.invalidateOptionsMenu();
    }
}
