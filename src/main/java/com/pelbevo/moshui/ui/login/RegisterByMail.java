/*
 * Four rows are added to the shared form in order. onOk checks the username, then the password,
 * then the repeat, showing the first error as a toast and stopping there. When all checks pass, it
 * posts the three values to auth/register under a registering dialogue. Only the reply's success
 * matters, not its content, and the typed values become the RESULT_OK data.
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
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;

import org.json.JSONObject;

/**
 * Registers an account by mail: a username, a password entered twice and a mail address. Once the
 * server has created the account, the username and password go back to the caller, which logs in
 * with them.
 */
public class RegisterByMail extends LoginFormActivity {

    private EditText mUsername;
    private EditText mPasswd;
    private EditText mPasswd2;
    private EditText mMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 leaves the row's default input type for the username.
        mUsername = addRow(R.string.moshui_user_name, 0);
        mPasswd = addRow(R.string.hint_passwd, TYPE_PASSWORD);
        mPasswd2 = addRow(R.string.hint_passwd_again, TYPE_PASSWORD);
        // The mail row takes part in no local check; whatever it holds is posted.
        mMail = addRow(R.string.mail, TYPE_EMAIL);
    }

    @Override
    void onOk() {
        // For example, username "a" with passwords "x" and "y" gives error_passwd_not_identical,
        // while an empty username is reported ahead of any password error.
        int errorResId = 0;
        final String username = mUsername.getText().toString();
        final String passwd = mPasswd.getText().toString();
        String passwd2 = mPasswd2.getText().toString();
        if (TextUtils.isEmpty(username))
            errorResId = R.string.error_username_null;
        else if (TextUtils.isEmpty(passwd))
            errorResId = R.string.error_passwd_null;
        else if (!passwd.equals(passwd2))
            errorResId = R.string.error_passwd_not_identical;

        if (errorResId != 0) {
            ToastUtils.show(this, errorResId);
            return;
        }

        String body = new PostBody().append("username", username).append("password", passwd)
                .append("email", mMail.getText().toString()).toString();
        showDialogue(R.string.dialog_register_in_progress);
        fireRequest(new MoshuiJsonObjectRequest(UriUtils.postUrl("auth/register"), body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success needs only a parsed reply; none of its fields are read.
                        dismissDialogue();
                        Intent intent = new Intent();
                        // The values captured before the request are returned, so edits made while
                        // it runs do not change what the caller logs in with.
                        intent.putExtra("username", username);
                        intent.putExtra("passwd", passwd);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, this));
    }
}
