/*
 * Hosts a single NotebookFragment, added with an empty tag to R.id.container of the
 * fragment_container layout when the activity is first created.
 */
package com.pelbevo.moshui.ui.notebook;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.BaseFragmentActivity;
import com.pelbevo.moshui.util.LogUtils;

public class NotebookActivity extends BaseFragmentActivity {
    public static final String TAG = LogUtils.makeLogTag(NotebookActivity.class);
    
    private NotebookFragment mNotebookFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        
        // The activity keeps its own reference to the fragment it commits here, or to the one
        // restored when it is recreated.
        if (savedInstanceState == null) {
            mNotebookFragment = new NotebookFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, mNotebookFragment, "")
                .commit();
        } else {
            mNotebookFragment = (NotebookFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }
}
