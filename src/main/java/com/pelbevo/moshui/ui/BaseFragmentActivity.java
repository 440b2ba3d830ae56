/*
 * Base for activities that host support fragments, with the same request, dialog and error
 * handling as the plain base activity. onCreate sets up the shared RequestQueue and the progress
 * dialog. fireRequest tags requests with mRequestTag, which onDestroy cancels, and onErr logs, hides
 * the dialog and toasts.
 * onPause and onResume are reported to StatService.
 */
package com.pelbevo.moshui.ui;

import static com.pelbevo.moshui.util.LogUtils.LOGE;
import static com.pelbevo.moshui.util.LogUtils.LOGW;
import static com.pelbevo.moshui.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.baidu.mobstat.StatService;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Utils;

public class BaseFragmentActivity extends SherlockFragmentActivity implements IBase {

    public static final String TAG = makeLogTag(BaseFragmentActivity.class);

    /**
     * Taken from the runtime subclass name in the constructor and used as both log tag and initial
     * request tag.
     */
    private final String mSubClassTag;

    protected BaseFragmentActivity self;

    protected RequestQueue mRequestQueue;

    protected ProgressDialog mProgressDialog;

    protected String mRequestTag;

    public BaseFragmentActivity() {
        mSubClassTag = makeLogTag(getClass().getSimpleName());
        mRequestTag = mSubClassTag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // There is no null check here, so the theme must supply an action bar or this throws
        // NullPointerException.
        getSupportActionBar().setLogo(android.R.color.transparent);
        mRequestQueue = App.getRequestQueue();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.dialog_loding));

        self = this;
    }

    protected final void fireRequest(final Request<?> request) {
        // Tagging first lets the shared queue's cancelAll find these requests by tag.
        request.setTag(mRequestTag);
        mRequestQueue.add(request);
    }

    protected void showDialogue(final int strid) {
        // Runs on the UI thread, so it is callable from worker threads; the dialog is dismissed
        // before the message changes and then shown again.
        runOnUiThread(new Runnable() {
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
        ToastUtils.show(this, strid);
    }

    @Override
    public void onErr(String log, String error, Throwable tr) {
        if (log != null) {
            LOGE(TAG, log);
        }
        if (tr != null) {
            LOGW(mSubClassTag, Log.getStackTraceString(tr));
        }
        dismissDialogue();
        ToastUtils.show(this, error);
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
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests tagged with mRequestTag are dropped so their callbacks never reach the
        // destroyed activity.
        mRequestQueue.cancelAll(mRequestTag);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
