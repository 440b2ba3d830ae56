/*
 * Hosts a single DropDetailFragment in a container layout. It restores the user and token if they
 * are not valid, passes key presses to the fragment first, and releases the VoiceDrop player
 * whenever the activity pauses.
 */
package com.pelbevo.moshui.ui.homepage;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.ui.BaseFragmentActivity;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.widget.VoiceDrop;

public class DropDetailActivity extends BaseFragmentActivity {

    public static final String TAG = LogUtils.makeLogTag(DropDetailActivity.class);

    private DropDetailFragment mDropDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done before the content view and the fragment are set up.
        if (!App.isMeAndTokenValid())
            App.restoreMeAndToken();

        setContentView(R.layout.fragment_container);

        // On recreation the fragment manager restores the fragment itself, so it is looked up
        // instead of being added a second time.
        if (savedInstanceState == null) {
            mDropDetailFragment = new DropDetailFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.container, mDropDetailFragment, "").commit();
        } else {
            mDropDetailFragment = (DropDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment handles the key first; default activity handling runs only when the
        // fragment returns false.
        if (!mDropDetailFragment.onKeyDown(keyCode, event))
            return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A static call, made on every pause.
        VoiceDrop.releasePlayer();
    }

}
