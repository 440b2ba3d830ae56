/*
 * Generic pull-to-refresh list that loads pages of DataType items as JSON over the network and
 * caches the list in default shared preferences. On activity creation it either restores cached
 * items or starts a refresh. onRefresh calls request, which builds the subclass URI with a paging
 * token chosen by pull direction and fires a SafeGsonRequest that replies to onResponse. Responses
 * are merged into the adapter, and onStop writes the adapter's contents back under mSubClassTag.
 * Subclasses must supply UriBuilder, and they must call setAdapterExtra or setAutoRefresh before
 * onActivityCreated for those settings to take effect.
 */
package com.pelbevo.moshui.ui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.model.ArrayResponse;
import com.pelbevo.moshui.row.Row;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Utils;

import java.util.ArrayList;

public abstract class NetworkListFragment<DataType, RowType extends Row<DataType>> extends BaseListFragment implements
        PullToRefreshBase.OnRefreshListener<ListView>, Response.Listener<ArrayResponse<DataType>> {

    public static final String TAG = LogUtils.makeLogTag(NetworkListFragment.class);

    /**
     * Array class given to Gson when restoring the cached list.
     */
    protected final Class<DataType[]> mDataArrayClass;
    /**
     * Response class passed to each SafeGsonRequest. The constructor's unchecked cast narrows its
     * wildcard type.
     */
    protected final Class<ArrayResponse<DataType>> mResponseType;
    protected final ViewAdapter2.Factory<DataType, RowType> mRowFactory;
    protected ViewAdapter2<DataType, RowType> mViewAdapter;
    protected Object mExtra;
    /**
     * True while the shown rows came from the cache. It is cleared when an automatic refresh
     * starts or when a response replaces the cached rows.
     */
    protected boolean isContentFromCache = true;
    /**
     * Pull direction captured when a request is sent, so that onResponse places the reply at the
     * matching end.
     */
    private PullToRefreshBase.Mode mCurrentMode;
    protected int mToastResId = R.string.num_items_updated;
    protected boolean mIsAutoRefresh = true;

    @SuppressWarnings("unchecked")
    public NetworkListFragment(Class<DataType[]> dataArrayClass,
            ViewAdapter2.Factory<DataType, RowType> rowFactory,
            Class<? extends ArrayResponse<DataType>> responseType) {
        this.mDataArrayClass = dataArrayClass;
        this.mRowFactory = rowFactory;
        this.mResponseType = (Class<ArrayResponse<DataType>>) responseType;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setDividerHeight(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewAdapter = new ViewAdapter2<DataType, RowType>(this, mRowFactory, mExtra);
        setListAdapter(mViewAdapter);
        // The cache is read when caching is on or auto-refresh is off. A non-null cached array
        // that is still valid fills the adapter and returns early, which skips the automatic
        // refresh.
        if (mIsCacheEnable || !mIsAutoRefresh) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            DataType[] dataArray = new Gson().fromJson(sp.getString(mSubClassTag, ""), mDataArrayClass);
            if (dataArray != null && isCacheValid()) {
                for (DataType t : dataArray) {
                    mViewAdapter.add(t);
                }
                mViewAdapter.notifyDataSetChanged();
                return;
            }
        }
        // Reached when there is no usable cache. With auto-refresh on, the list is put into its
        // refreshing state and the content is marked as coming from the network.
        if (mIsAutoRefresh) {
            mPullToRefreshView.setRefreshing();
            isContentFromCache = false;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Clicks whose current position falls outside the adapter's range are ignored rather than
        // looked up.
        if (mCurrentPosition < 0 || mCurrentPosition >= mViewAdapter.getCount())
            return;
        onAdapterItemClick(mViewAdapter, getClickedItem(), mCurrentPosition, mViewAdapter.getItemId(mCurrentPosition));
    }

    /**
     * Hook for subclasses; it does nothing by default.
     */
    protected void onAdapterItemClick(ViewAdapter2<DataType, RowType> adapter, DataType item, int position, long id) {
    }

    @Override
    protected DataType getClickedItem() {
        return mViewAdapter.getItem(mCurrentPosition);
    }

    /**
     * Replaces the item at the last clicked position and redraws the list.
     */
    protected void setClickedItem(DataType item) {
        mViewAdapter.set(mCurrentPosition, item);
        mViewAdapter.notifyDataSetChanged();
    }

    protected void setToastResId(int resId) {
        mToastResId = resId;
    }

    protected void setTitle(int titleResId) {
        getSherlockActivity().getSupportActionBar().setTitle(titleResId);
    }

    protected void setTitle(String string) {
        getSherlockActivity().getSupportActionBar().setTitle(string);
    }

    protected abstract Uri.Builder UriBuilder();

    protected void setAdapterExtra(Object extra) {
        mExtra = extra;
    }

    protected void setAutoRefresh(boolean autoRefresh) {
        mIsAutoRefresh = autoRefresh;
    }

    @Override
    public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
        request();
    }

    /**
     * A start pull asks for newer items by sending mNextToken as "next". Any other mode pages
     * backward with mPreviousToken, sent as "previous" for time addressing and "offset" otherwise.
     * If UriBuilder returns null, no request is sent.
     */
    protected void request() {
        mCurrentMode = mPullToRefreshView.getCurrentMode();
        Uri.Builder builder = UriBuilder();
        if (builder != null) {
            if (PullToRefreshBase.Mode.PULL_FROM_START == mCurrentMode) {
                builder.appendQueryParameter("next", mNextToken + "");
            } else {
                builder.appendQueryParameter(AddressType.TIME == mAddressType ? "previous" : "offset", mPreviousToken
                        + "");
            }
            Uri uri = builder.build();
            // This fragment serves as both the success listener and the error listener.
            SafeGsonRequest<ArrayResponse<DataType>> request = new SafeGsonRequest<ArrayResponse<DataType>>(
                    uri.toString(), mResponseType, this, this);

            fireRequest(request);
        }
    }

    @Override
    public void onResponse(ArrayResponse<DataType> response) {
        // When the cache or the token is no longer valid, the existing rows are dropped before the
        // new items go in, so stale rows never mix with fresh results.
        if (!isCacheValid() || !isTokenValid()) {
            mViewAdapter.clear();
            validateCache();
            if (isContentFromCache) {
                isContentFromCache = false;
            }
        }
        DataType[] items = response.items;
        ArrayList<DataType> al = new ArrayList<DataType>();
        for (DataType t : items) {
            al.add(t);
        }
        // A start pull passes index 0 to addAll so that newer items go at the top. Other pulls use
        // the plain addAll.
        if (PullToRefreshBase.Mode.PULL_FROM_START == mCurrentMode) {
            mViewAdapter.addAll(al, 0);
        } else {
            mViewAdapter.addAll(al);
        }
        mViewAdapter.notifyDataSetChanged();
        mPullToRefreshView.onRefreshComplete();
        updateToken(response);
        // The count toast shows only when this fragment is primary in a TopActivity. It formats
        // the number of items received, for example 12.
        if (mActivity instanceof TopActivity && Utils.isPrimary((TopActivity) mActivity, self)) {
            ToastUtils.showShort(mActivity, String.format(getString(mToastResId), items.length));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is serialized to JSON under mSubClassTag, where onActivityCreated reads it
        // back. commit writes synchronously.
        if (mIsCacheEnable) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            mViewAdapter.deleteObservers();
            sp.edit().putString(mSubClassTag, new Gson().toJson(mViewAdapter.getArrayList())).commit();
            LogUtils.LOGD(mSubClassTag, mViewAdapter.getCount() + " items cached");
        }
    }
}
