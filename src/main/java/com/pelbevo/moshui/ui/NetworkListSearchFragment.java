/*
 * Adds a search bar header to a network list that pages only from its end. A search clears the
 * list, bypasses the cache, resets the paging tokens and refreshes, keeping the key in mSearchKey
 * for subclasses. With immediate search on, every text edit triggers a search. After each
 * response, a toast reports an empty result when nothing at all is listed.
 */
package com.pelbevo.moshui.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.ArrayResponse;
import com.pelbevo.moshui.row.Row;
import com.pelbevo.moshui.row.SearchBar;
import com.pelbevo.moshui.util.ToastUtils;

public abstract class NetworkListSearchFragment<DataType, RowType extends Row<DataType>> extends
        NetworkListFragment<DataType, RowType> implements SearchBar.OnSearchListener, TextWatcher {

    protected SearchBar mSearchBar;
    protected boolean mImmediateSearch;
    protected String mSearchKey;

    public NetworkListSearchFragment(Class<DataType[]> dataArrayClass,
            ViewAdapter2.Factory<DataType, RowType> rowFactory,
            Class<? extends ArrayResponse<DataType>> responseType) {
        super(dataArrayClass, rowFactory, responseType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only end pulls are allowed, so request sends the previous or offset token.
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mSearchBar = new SearchBar(mActivity);
        mSearchBar.setOnSearchListener(this);
        mSearchBar.addTextChangedListener(this);
        mListView.addHeaderView(mSearchBar);
    }

    @Override
    public void onSearch(String key) {
        mSearchKey = key;
        mViewAdapter.clear();
        // Invalidating the cache makes the next onResponse clear the list again. Resetting the
        // token then restarts paging from the beginning for the new key.
        invalidateCache(); // Do not use cache
        resetToken();
        isContentFromCache = false;
        refresh();
    }

    protected void setImmediateSearch(boolean immediateSearch) {
        mImmediateSearch = immediateSearch;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each text edit starts a new search when immediate search is on.
        if (mImmediateSearch)
            onSearch(s.toString());
    }

    @Override
    public void onResponse(ArrayResponse<DataType> response) {
        super.onResponse(response);
        // The toast appears only when this response and the whole list are both empty. Subclasses
        // can return null from emptyResultToast to suppress it.
        if (response.items.length == 0 && mViewAdapter.getCount() == 0 && emptyResultToast() != null) {
            ToastUtils.showShort(mActivity, emptyResultToast());
        }
    }

    protected String emptyResultToast() {
        // A null key is shown as an empty string in the message.
        return getString(R.string.toast_empty_result, mSearchKey == null ? "" : mSearchKey);
    }
}
