/*
 * Lets the user change the account password by checking three fields locally, then posting the
 * old, new and repeated password to the server. The OK menu item calls validateAndPostChange,
 * which copies the three fields into the string members before postChange reads them. On a
 * successful reply, the new password also replaces the one stored in AccountManager for the app's
 * account type, and the hosting activity is closed.
 */
package com.pelbevo.moshui.ui.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.ui.BaseFragment;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import org.json.JSONObject;

public class ResetPasswdFragment extends BaseFragment implements
        Response.Listener<JSONObject> {

    EditText mEtOriginalPasswd;
    EditText mEtPasswd;
    EditText mEtPasswdAgain;

    /**
     * Copied from the fields at submit time. postChange and onResponse read these members, so they
     * must be set before either runs.
     */
    private String mPasswdOriginal;
    private String mPasswd;
    private String mPasswdAgain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_passwd, container,
                false);

        mEtOriginalPasswd = (EditText) view.findViewById(R.id.etOriginalPasswd);
        mEtPasswd = (EditText) view.findViewById(R.id.etPasswd);
        mEtPasswdAgain = (EditText) view.findViewById(R.id.etPasswdAgain);

        // Without this call, the framework never calls this fragment's onCreateOptionsMenu, and
        // the OK item does not appear.
        setHasOptionsMenu(true);

        return view;
    }

    private void validateAndPostChange() {
        mPasswdOriginal = mEtOriginalPasswd.getText().toString();
        mPasswd = mEtPasswd.getText().toString();
        mPasswdAgain = mEtPasswdAgain.getText().toString();
        // Checks run in order: any empty field first, then a mismatch. For example, "abc" and
        // "abd" pass the empty check but fail the equality check, so nothing is sent.
        if (TextUtils.isEmpty(mPasswdOriginal)
                || TextUtils.isEmpty(mPasswd)
                || TextUtils.isEmpty(mPasswdAgain)) {
            ToastUtils.show(mActivity, R.string.error_passwd_null);
        } else if (!mPasswd.equals(mPasswdAgain)) {
            ToastUtils.show(mActivity, R.string.error_passwd_not_identical);
        } else {
            // The request is queued before the progress dialog appears. A failed check shows
            // neither.
            postChange();
            showDialogue();
        }
    }

    private void postChange() {
        String url = UriUtils.postUrl("password/edit");
        // The confirmation is sent too, so the server receives all three values, not just the new
        // one.
        String body = new PostBody()//
                .append("old_password", mPasswdOriginal)//
                .append("password", mPasswd)//
                .append("password_confirmation", mPasswdAgain)//
                .toString();
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url,
                body, this, this);
        fireRequest(request);
    }

    @Override
    public void onResponse(JSONObject response) {
        // Reset password stored in account manager
        AccountManager am = AccountManager.get(mActivity);
        // Only the first account of type com.pelbevo.moshui is updated. With no such account, the
        // stored password is untouched and only the toast and finish follow.
        Account[] accounts = am
                .getAccountsByType("com.pelbevo.moshui");
        if (accounts.length > 0) {
            // mPasswd still holds the value that was sent, because it is reassigned only on the
            // next submit.
            am.setPassword(accounts[0], mPasswd);
        }

        // Tell user and finish self
        dismissDialogue();
        ToastUtils.showShort(mActivity, R.string.ok_change_passwd);
        mActivity.finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ok, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.ok:
                // The keyboard is hidden before validation, whatever the outcome.
                Utils.hideKeyboard(mActivity);
                validateAndPostChange();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Utils.setCustomTitle(mActivity.getSupportActionBar(),
                R.string.change_passwd);
    }
}
