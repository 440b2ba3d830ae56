/*
 * Base for the app's plain activities. onCreate wires up the shared Volley RequestQueue and a
 * non-cancelable progress dialog. fireRequest sends requests tagged per subclass, and onDestroy
 * cancels them by that tag. Volley and caller errors end in onErr, which logs, hides the
 * dialog and toasts. The home item finishes the activity, and onPause and onResume are reported to
 * StatService.
 */
package com.pelbevo.moshui.ui;

import static com.pelbevo.moshui.util.LogUtils.LOGE;
import static com.pelbevo.moshui.util.LogUtils.LOGW;
import static com.pelbevo.moshui.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.baidu.mobstat.StatService;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Utils;

public class BaseActivity extends SherlockActivity implements IBase {

    public static final String TAG = makeLogTag(BaseActivity.class);

    /**
     * Built from the runtime class's simple name inside the constructor, so each subclass logs
     * under its own name; it also seeds mRequestTag.
     */
    private final String mSubClassTag;

    protected BaseActivity self;

    protected RequestQueue mRequestQueue;

    protected ProgressDialog mProgressDialog;

    protected String mRequestTag;

    public BaseActivity() {
        mSubClassTag = makeLogTag(getClass().getSimpleName());
        mRequestTag = mSubClassTag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            // Using the transparent colour as logo leaves the logo area blank; the null check
            // skips this when the theme gives no action bar.
            getSupportActionBar().setLogo(android.R.color.transparent);
        }
        self = this;
        // Every screen shares this one queue, so tags are what separate one screen's requests from
        // another's.
        mRequestQueue = App.getRequestQueue();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.dialog_loding));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    protected final void fireRequest(final Request<?> request) {
        // Tagging before adding lets a later cancelAll with the same tag find the request; Volley
        // delivers no response for a cancelled request.
        request.setTag(mRequestTag);
        mRequestQueue.add(request);
    }

    protected void showDialogue(final int strid) {
        // Posted to the UI thread so worker threads may call it; a showing dialog is dismissed,
        // given the new message and shown again.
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
            LOGE(mSubClassTag, log);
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
