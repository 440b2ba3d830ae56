/*
 * Hosts a single ChapterFragment, which shows the chapter named by the "chapter" and "notebook"
 * extras, added with an empty tag to R.id.container of the fragment_container layout when the
 * activity is first created.
 */
package com.pelbevo.moshui.ui.notebook;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.BaseFragmentActivity;
import com.pelbevo.moshui.util.LogUtils;

public class ChapterActivity extends BaseFragmentActivity {
    public static final String TAG = LogUtils.makeLogTag(ChapterActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, new ChapterFragment(), "")
                .commit();
        }
    }
}
