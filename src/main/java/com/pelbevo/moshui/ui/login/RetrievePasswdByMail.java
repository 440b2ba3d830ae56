package com.pelbevo.moshui.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.util.ToastUtils;

/**
 * The mail way to prove who forgot a password: the username and the mail address the account was
 * registered with. They go back to the caller as "username" and "mail", and the server checks them
 * when the new password is set.
 */
public class RetrievePasswdByMail extends LoginFormActivity {

    private EditText mUsername;
    private EditText mMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUsername = addRow(R.string.moshui_user_name, 0);
        mMail = addRow(R.string.mail, TYPE_EMAIL);
    }

    @Override
    void onOk() {
        String username = mUsername.getText().toString();
        if (TextUtils.isEmpty(username)) {
            ToastUtils.show(this, R.string.error_username_null);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("mail", mMail.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
