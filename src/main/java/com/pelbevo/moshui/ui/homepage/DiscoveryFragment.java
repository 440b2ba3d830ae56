/*
 * Shows public statuses on the homepage, with a search bar added as the list header. The current
 * search key becomes the q query parameter of the request URI. A search empties the adapter,
 * invalidates the cache and refreshes. Clearing the search text runs an empty search, and the
 * static update() reruns the current search on the fragment that currently has a view.
 */
package com.pelbevo.moshui.ui.homepage;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.row.SearchBar;
import com.pelbevo.moshui.util.UriUtils;

public class DiscoveryFragment extends HomepageBaseFragment implements SearchBar.OnSearchListener, TextWatcher {

    /**
     * An empty key means no q parameter is sent.
     */
    private String mSearchKey = "";

    private SearchBar mSearchBar;

    /**
     * Holds the last fragment whose view was created, until that view is destroyed, so update()
     * can rerun its search from anywhere.
     */
    private static DiscoveryFragment mInstance;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mInstance = this;

        mSearchBar = new SearchBar(mActivity);
        mSearchBar.setOnSearchListener(this);
        mSearchBar.addTextChangedListener(this);

        mListView.addHeaderView(mSearchBar);

        // Pulling is allowed only from the end of the list.
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mInstance == this)
            mInstance = null;
    }

    @Override
    protected Uri.Builder UriBuilder() {
        // With the key "cat" this builds status/public?q=cat; with an empty key, only
        // status/public.
        Uri.Builder builder = UriUtils.PullBuilder().appendEncodedPath("status/public");
        if (!TextUtils.isEmpty(mSearchKey))
            builder.appendQueryParameter("q", mSearchKey);
        return builder;
    }

    @Override
    public void onSearch(String key) {
        mSearchKey = key;
        // Old rows and cached content are dropped before refresh, so results for the previous key
        // are not mixed in.
        mViewAdapter.clear();
        invalidateCache();
        isContentFromCache = false;
        refresh();
    }

    /**
     * Repeats the search with the key already stored.
     */
    public void onSearch() {
        onSearch(mSearchKey);
    }

    /***TextWatcher***/

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // clearing the search text resets the search
        if (TextUtils.isEmpty(s))
            onSearch("");
    }

    /**
     * Does nothing while no DiscoveryFragment has its view.
     */
    public static void update() {
        if (null != mInstance)
            mInstance.onSearch();
    }
}
