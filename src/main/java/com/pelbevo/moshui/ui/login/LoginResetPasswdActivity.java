/*
 * Two password rows are added on the shared form, and onOk checks them locally before anything is
 * sent. It then posts the proof and the new password to auth/reset with a progress dialogue shown.
 * On success, the reply's login_name and the typed password become the RESULT_OK data; the
 * activity itself serves as the request's error listener.
 */
package com.pelbevo.moshui.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.android.volley.Response;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.model.SnsToken;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password after a forgotten one. The launching intent carries the proof: an SnsToken
 * from an SNS sign-in, or the "username" and "mail" from RetrievePasswdByMail. The server checks it
 * and sets the password; the account's username and the new password go back to the caller.
 */
public class LoginResetPasswdActivity extends LoginFormActivity {

    private EditText mPasswd;
    private EditText mPasswd2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPasswd = addRow(R.string.hint_passwd, TYPE_PASSWORD);
        mPasswd2 = addRow(R.string.hint_passwd_again, TYPE_PASSWORD);
    }

    @Override
    void onOk() {
        // Zero means no error. The checks stop at the first failure, so an empty password is
        // reported before a mismatch.
        int errorResId = 0;
        final String passwd = mPasswd.getText().toString();
        String passwd2 = mPasswd2.getText().toString();
        // For example, "abc" and "abd" pass the empty check and fail the equality check, giving
        // error_passwd_not_identical.
        if (TextUtils.isEmpty(passwd))
            errorResId = R.string.error_passwd_null;
        else if (!passwd.equals(passwd2))
            errorResId = R.string.error_passwd_not_identical;

        if (errorResId != 0) {
            ToastUtils.show(this, errorResId);
            return;
        }

        PostBody pb = new PostBody();
        // The SNS token decides which proof is sent; without one, the username and mail extras are
        // used instead.
        SnsToken snsToken = (SnsToken) getIntent().getSerializableExtra(SnsToken.class.getName());
        if (snsToken != null) {
            pb.append("oauth_uid", snsToken.oauth_uid).append("oauth_platform", snsToken.oauth_platform);
        } else {
            // The intent's "mail" extra is sent under the server's field name "email".
            pb.append("username", getIntent().getStringExtra("username"))
                    .append("email", getIntent().getStringExtra("mail"));
        }
        pb.append("password", passwd);
        showDialogue();
        fireRequest(new MoshuiJsonObjectRequest(UriUtils.postUrl("auth/reset"), pb.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialogue is closed before parsing, so it also goes away when
                        // login_name is missing.
                        dismissDialogue();
                        try {
                            Intent intent = new Intent();
                            intent.putExtra("username", response.getString("login_name"));
                            // passwd is final so that the listener can return the typed password;
                            // the server's reply supplies only the login name.
                            intent.putExtra("passwd", passwd);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (JSONException e) {
                            onErr(e);
                        }
                    }
                }, this));
    }
}
