/*
 * Fragment counterpart of the base activity. onViewCreated captures the host activity, the shared
 * RequestQueue and a non-cancelable progress dialog, and every other helper relies on those
 * fields. fireRequest tags requests with mRequestTag, and onDetach cancels by that tag. Errors end
 * in onErr, which logs, hides the dialog and toasts through the host activity; pauses and resumes
 * go to StatService.
 */
package com.pelbevo.moshui.ui;

import static com.pelbevo.moshui.util.LogUtils.LOGE;
import static com.pelbevo.moshui.util.LogUtils.LOGV;
import static com.pelbevo.moshui.util.LogUtils.LOGW;
import static com.pelbevo.moshui.util.LogUtils.makeLogTag;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.baidu.mobstat.StatService;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Utils;

public class BaseFragment extends SherlockFragment implements IBase {

    private static final String TAG = makeLogTag(BaseFragment.class);

    /**
     * Derived from the runtime class's simple name, so each subclass gets its own log tag and
     * default request tag.
     */
    protected final String mSubClassTag;

    /**
     * Null until onViewCreated; showDialogue, onErr and the home item all reach the host through
     * it.
     */
    protected SherlockFragmentActivity mActivity;

    protected RequestQueue mRequestQueue;

    protected ProgressDialog mProgressDialog;

    protected String mRequestTag;

    protected BaseFragment self;

    protected long mNextToken = 0;

    protected long mPreviousToken = Integer.MAX_VALUE;

    protected boolean mIsCacheValid = true;

    protected boolean mIsCacheEnable = true;

    public BaseFragment() {
        mSubClassTag = makeLogTag(getClass().getSimpleName());
        mRequestTag = mSubClassTag;
    }

    protected int getLayoutResourceId() {
        return R.layout.list_content;
    }

    public String getRequestTag() {
        return mRequestTag;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        self = this;
        // These fields are only filled once the view exists, so dismissDialogue or onErr called
        // earlier throws NullPointerException.
        mActivity = getSherlockActivity();
        mRequestQueue = App.getRequestQueue();
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.dialog_loding));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home finishes the whole host activity, not only this fragment.
            mActivity.finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void setCacheEnable(boolean enabled) {
        mIsCacheEnable = enabled;
    }

    protected final void fireRequest(Request<?> request) {
        // The tag is read when the request is sent, so if mRequestTag changes later, earlier
        // requests keep the old tag and onDetach no longer cancels them.
        request.setTag(mRequestTag);
        mRequestQueue.add(request);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelled requests deliver no callbacks, so no response can reach the fragment after it
        // has left its activity.
        mRequestQueue.cancelAll(mRequestTag);
        LOGV(TAG, "onDetach cancel request " + mRequestTag);
    }

    protected void showDialogue(final int strid) {
        // Goes through the host activity because a fragment has no runOnUiThread; the dialog is
        // dismissed, its message swapped, then shown again.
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
        ToastUtils.show(mActivity, strid);
    }

    @Override
    public void onErr(String log, String error, Throwable tr) {
        if (log != null) {
            LOGW(mSubClassTag, log);
        }
        if (tr != null) {
            LOGW(mSubClassTag, Log.getStackTraceString(tr));
        }
        dismissDialogue();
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
