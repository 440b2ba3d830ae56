/*
 * Base for list screens built on a pull-to-refresh ListView, with the same request, dialog and
 * error handling as the other bases. onCreateView inflates the layout and renumbers its list,
 * progress and empty views; onViewCreated then wires the list, the two-way pull-to-refresh view
 * and the dialog. Paging state lives in mNextToken and mPreviousToken, read according to
 * mAddressType. updateToken moves them after each response, isTokenValid tells whether they have
 * left their start values, and resetToken or invalidateCache puts them back. Errors also stop the
 * pull-to-refresh indicator.
 */
package com.pelbevo.moshui.ui;

import static com.pelbevo.moshui.util.LogUtils.LOGE;
import static com.pelbevo.moshui.util.LogUtils.LOGI;
import static com.pelbevo.moshui.util.LogUtils.LOGV;
import static com.pelbevo.moshui.util.LogUtils.LOGW;
import static com.pelbevo.moshui.util.LogUtils.makeLogTag;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.ArrayResponse;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Utils;

public class BaseListFragment extends SherlockListFragment implements IBase,
        PullToRefreshBase.OnRefreshListener<ListView>, Refreshable {

    /**
     * Chooses how the paging tokens are kept: TIME tracks the lowest previous and highest next
     * value seen, OFFSET counts loaded items in mPreviousToken.
     */
    public static enum AddressType {
        TIME, OFFSET
    };

    static final int INTERNAL_EMPTY_ID = 16711681;

    static final int INTERNAL_LIST_CONTAINER_ID = 16711683;

    static final int INTERNAL_PROGRESS_CONTAINER_ID = 16711682;

    private static final String TAG = makeLogTag(BaseListFragment.class);

    protected final String mSubClassTag;

    protected SherlockFragmentActivity mActivity;

    protected RequestQueue mRequestQueue;

    protected ProgressDialog mProgressDialog;

    protected PullToRefreshListView mPullToRefreshView;

    protected ListView mListView;

    protected String mRequestTag;

    protected BaseListFragment self;

    protected long mNextToken = 0;

    /**
     * This start value belongs to TIME mode; setAddressType switches it to 0 for OFFSET.
     */
    protected long mPreviousToken = Integer.MAX_VALUE;

    protected boolean mIsCacheValid = true;

    protected boolean mIsCacheEnable = true;

    /**
     * Index into the adapter's data, with list header views subtracted.
     */
    protected int mCurrentPosition;

    /**
     * Raw ListView position including headers, as getItemAtPosition expects.
     */
    protected int mCurrentPositionWrapped;

    protected AddressType mAddressType = AddressType.TIME;

    public BaseListFragment() {
        mSubClassTag = makeLogTag(getClass().getSimpleName());
        mRequestTag = mSubClassTag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each lookup assumes the layout contains that view; if one is missing, findViewById
        // returns null and setId throws NullPointerException.
        View root = inflater.inflate(getLayoutResourceId(), container, false);
        View listContainer = root.findViewById(R.id.internalListContainer);
        listContainer.setId(INTERNAL_LIST_CONTAINER_ID);
        View progressContainer = root
                .findViewById(R.id.internalProgressContainer);
        progressContainer.setId(INTERNAL_PROGRESS_CONTAINER_ID);
        View emptyTxt = root.findViewById(R.id.internalEmpty);
        emptyTxt.setId(INTERNAL_EMPTY_ID);
        return root;
    }

    protected int getLayoutResourceId() {
        return R.layout.list_content;
    }

    @Override
    public void refresh() {
        // Puts the pull-to-refresh view into its refreshing state from code; needs onViewCreated
        // to have run.
        mPullToRefreshView.setRefreshing();
    }

    public void invalidateCache() {
        mIsCacheValid = false;
        // Tokens are reset too, so the next load starts from the beginning instead of continuing
        // the previous page chain.
        resetToken();
    }

    protected void validateCache() {
        mIsCacheValid = true;
    }

    protected boolean isCacheValid() {
        return mIsCacheValid;
    }

    public void invalidateDiskCache() {
        // Removes this subclass's entry, keyed by mSubClassTag; commit writes synchronously.
        // mActivity must be set, so only after onViewCreated.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(mSubClassTag);
        editor.commit();
    }

    protected void resetToken() {
        // These are the same start values isTokenValid compares against, so right after a reset it
        // returns false.
        if (AddressType.TIME == mAddressType) {
            mNextToken = 0L;
            mPreviousToken = Integer.MAX_VALUE;
        } else {
            mPreviousToken = mNextToken = 0;
        }
    }

    protected void setAddressType(AddressType type) {
        // Only mPreviousToken is moved to the new mode's start value; mNextToken is left
        // unchanged.
        mAddressType = type;
        if (AddressType.OFFSET == type) {
            mPreviousToken = 0;
        } else {
            mPreviousToken = Integer.MAX_VALUE;
        }
    }

    protected AddressType getAddressType() {
        return mAddressType;
    }

    public String getRequestTag() {
        return mRequestTag;
    }

    protected boolean isTokenValid() {
        // True once either token has left its start value. Example in OFFSET mode: after one page
        // of 20 items mPreviousToken is 20, so this returns true.
        boolean valid;
        if (AddressType.TIME == mAddressType) {
            valid = mNextToken != 0 || mPreviousToken != Integer.MAX_VALUE;
        } else {
            valid = mNextToken != 0 || mPreviousToken != 0;
        }
        return valid;
    }

    protected void updateToken(ArrayResponse<?> resp) {
        // resp.items must be non-null, since this log line reads its length.
        LOGV(TAG, "previous = " + resp.previous + "; next = " + resp.next + "; limit = "
                + resp.limit + "; total = " + resp.total + "; length = " + resp.items.length);

        if (AddressType.TIME == mAddressType) {
            // TIME example: starting from 0 and Integer.MAX_VALUE, a response with previous 1500
            // and next 2000 gives 1500 and 2000; a later one with 1200 and 1800 gives 1200 and
            // 2000, so the range only widens. A previous of 0 is skipped so it cannot drag the
            // minimum to 0.
            if (resp.previous != 0) {
                mPreviousToken = Math.min(mPreviousToken, resp.previous);
            }
            mNextToken = Math.max(mNextToken, resp.next);
        } else {
            // OFFSET: when previous is 0 the offset advances by the items received, e.g. two pages
            // of 20 take it from 0 to 20 to 40; otherwise the response's value replaces it.
            // mNextToken is not touched in this mode.
            if (resp.previous == 0) {
                mPreviousToken += resp.items.length;
            } else {
                mPreviousToken = resp.previous;
            }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        self = this;
        mActivity = getSherlockActivity();
        mRequestQueue = App.getRequestQueue();
        mListView = getListView();
        mListView.setDrawSelectorOnTop(true);
        mListView.setDividerHeight(0);
        mPullToRefreshView = (PullToRefreshListView) v.findViewById(R.id.pullToRefreshListView);
        // BOTH allows pulling from the top and the bottom; either gesture calls onRefresh on this
        // listener.
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefreshView.setOnRefreshListener(this);
        // Each list starts its own load when it is made; a refreshing state restored with a
        // recreated screen would start a second one and show its rows twice.
        mPullToRefreshView.setSaveEnabled(false);
        // The served pull-to-refresh 2.1.1 calls no refresh listener when a refresh is set from
        // code with setRefreshing(), which the lists rely on to load; such a refresh loads on the
        // next turn of the main thread, as a pull does.
        mPullToRefreshView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(final PullToRefreshBase<ListView> view, PullToRefreshBase.State state,
                    PullToRefreshBase.Mode direction) {
                if (PullToRefreshBase.State.MANUAL_REFRESHING == state) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            onRefresh(view);
                        }
                    });
                }
            }
        });
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.dialog_loding));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            mActivity.finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        mCurrentPositionWrapped = position;
        // Example: with one header view, a tap on raw position 3 gives mCurrentPosition 2 and
        // mCurrentPositionWrapped 3.
        mCurrentPosition = position - l.getHeaderViewsCount();
        LOGI(TAG, "curr pos = " + mCurrentPosition + "; curr pos wrap = "
                + mCurrentPositionWrapped);
    }

    protected Object getClickedItem() {
        // Uses the raw position because ListView.getItemAtPosition counts header views.
        return mListView.getItemAtPosition(mCurrentPositionWrapped);
    }

    protected void setCacheEnable(boolean enabled) {
        mIsCacheEnable = enabled;
    }

    protected <T> T getExtra(Class<T> cls) {
        return IntentUtils.getExtra(mActivity, cls);
    }

    protected final void fireRequest(Request<?> request) {
        request.setTag(mRequestTag);
        mRequestQueue.add(request);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelled requests deliver no callbacks, so responses cannot reach the fragment after
        // detach.
        mRequestQueue.cancelAll(mRequestTag);
        LOGV(TAG, "onDetach cancel request " + mRequestTag);
    }

    protected void showDialogue(final int strid) {
        // Posted through the host activity so worker threads may call it; the dialog is dismissed,
        // its message changed, then shown again.
        mActivity.runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                dismissDialogue();
                mProgressDialog.setMessage(getString(strid));
                mProgressDialog.show();
            }
        });
    }

    @Override
    public void showDialogue() {
        showDialogue(R.string.dialog_loding);
    }

    @Override
    public void dismissDialogue() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.handleVolleyError(error, this);
    }

    @Override
    public void onErr(String log, int strid, Throwable tr) {
        if (log != null) {
            LOGE(mSubClassTag, log);
        }
        if (tr != null) {
            LOGW(mSubClassTag, Log.getStackTraceString(tr));
        }
        dismissDialogue();
        // Ends the pull-to-refresh indicator too, so a failed load does not leave it spinning.
        mPullToRefreshView.onRefreshComplete();
        ToastUtils.show(mActivity, strid);
    }

    @Override
    public void onErr(String log, String error, Throwable tr) {
        if (log != null) {
            LOGE(mSubClassTag, log);
        }
        if (tr != null) {
            LOGW(mSubClassTag, Log.getStackTraceString(tr));
        }
        dismissDialogue();
        mPullToRefreshView.onRefreshComplete();
        ToastUtils.show(mActivity, error);
    }

    @Override
    public void onErr(String log, int strid) {
        onErr(log, strid, null);
    }

    @Override
    public void onErr(String log, Throwable tr) {
        onErr(log, R.string.error_general, tr);
    }

    @Override
    public void onErr(Throwable tr) {
        onErr(null, R.string.error_general, tr);
    }

    @Override
    public void onErr(String log) {
        onErr(log, R.string.error_general);
    }

    /**
     * Empty here: a pull gesture starts no load, and nothing in this class calls onRefreshComplete
     * for it.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
