/*
 * Immutable pair of an int title and a Fragment class, both set in the constructor and only read
 * afterwards.
 */
package com.pelbevo.moshui.ui;

import android.support.v4.app.Fragment;

public class Entry {

    private final int mTitle;

    private final Class<? extends Fragment> mFragmentCls;

    public Entry(int title, Class<? extends Fragment> fragmentCls) {

        mTitle = title;
        mFragmentCls = fragmentCls;
    }

    public int getTitle() {
        return mTitle;
    }

    public Class<? extends Fragment> getFragmentCls() {
        return mFragmentCls;
    }

}
