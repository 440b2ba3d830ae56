/*
 * Generic host that builds its only fragment from a class name given in the intent and adds it to
 * the container. Home returns to TopActivity when the launch came from push, and otherwise
 * finishes.
 */
package com.pelbevo.moshui.ui;

import static com.pelbevo.moshui.util.LogUtils.makeLogTag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.github.kevinsawicki.wishlist.ActivityUtils;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.util.IntentUtils;

public class CommonFragmentActivity extends BaseFragmentActivity {

    public static final String TAG = makeLogTag(CommonFragmentActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);

        // This extra must be present: Class.forName throws NullPointerException on null, which the
        // catches below do not cover, and a class that is not a Fragment throws
        // ClassCastException. The caught failures are only printed, leaving the container empty.
        String fragClassName = getIntent().getStringExtra("fragment_class_name");

        Class<?> fragClass = null;
        Fragment frag = null;
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            try {
                fragClass = Class.forName(fragClassName);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // newInstance needs an accessible no-argument constructor, otherwise
                // InstantiationException or IllegalAccessException is raised.
                frag = (Fragment) fragClass.newInstance();
                ft.add(R.id.container, frag, "").commit();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // When launched from push, goes home to TopActivity instead of only closing this
                // screen.
                if (IntentUtils.isFromPushService(this)) {
                    ActivityUtils.goHome(this, TopActivity.class);
                } else {
                    finish();
                }

                break;
            default:
                rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

}
