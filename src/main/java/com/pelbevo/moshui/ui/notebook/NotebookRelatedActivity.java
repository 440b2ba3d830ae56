/*
 * Hosts a single NotebookRelatedFragment, which lists the notebooks related to the one in the
 * "notebook_id" extra, added with an empty tag to R.id.container of the fragment_container layout
 * when the activity is first created.
 */
package com.pelbevo.moshui.ui.notebook;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.BaseFragmentActivity;
import com.pelbevo.moshui.util.LogUtils;

public class NotebookRelatedActivity extends BaseFragmentActivity {
    public static final String TAG = LogUtils.makeLogTag(NotebookRelatedActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, new NotebookRelatedFragment(), "")
                .commit();
        }
    }
}
