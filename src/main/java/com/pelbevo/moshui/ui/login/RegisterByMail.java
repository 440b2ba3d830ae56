package com.pelbevo.moshui.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.row.RowChapterTitle;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import org.json.JSONObject;

/**
 * Registers an account by mail: a username, a password entered twice and a mail address. Once the
 * server has created the account, the username and password go back to the caller, which logs in
 * with them.
 */
public class RegisterByMail extends BaseActivity {

    private EditText mUsername;
    private EditText mPasswd;
    private EditText mPasswd2;
    private EditText mMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_common);

        LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout);

        RowChapterTitle row;
        row = new RowChapterTitle(this).setDisplayShowButton(false).setHint(R.string.moshui_user_name);
        ll.addView(row);
        mUsername = row.getEditText();

        row = new RowChapterTitle(this).setDisplayShowButton(false)
                .setHint(R.string.hint_passwd).setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ll.addView(row);
        mPasswd = row.getEditText();

        row = new RowChapterTitle(this).setDisplayShowButton(false)
                .setHint(R.string.hint_passwd_again).setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ll.addView(row);
        mPasswd2 = row.getEditText();

        row = new RowChapterTitle(this).setDisplayShowButton(false).setHint(R.string.mail)
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ll.addView(row);
        mMail = row.getEditText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.ok:
            onOk();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    private void onOk() {
        Utils.hideKeyboard(this);
        int errStr = 0;
        final String username = mUsername.getText().toString();
        final String passwd = mPasswd.getText().toString();
        String passwd2 = mPasswd2.getText().toString();
        if (TextUtils.isEmpty(username))
            errStr = R.string.error_username_null;
        else if (TextUtils.isEmpty(passwd))
            errStr = R.string.error_passwd_null;
        else if (!passwd.equals(passwd2))
            errStr = R.string.error_passwd_not_identical;

        if (errStr != 0) {
            ToastUtils.show(this, errStr);
            return;
        }

        String body = new PostBody().append("username", username).append("password", passwd)
                .append("email", mMail.getText().toString()).toString();
        showDialogue(R.string.dialog_register_in_progress);
        fireRequest(new MoshuiJsonObjectRequest(UriUtils.postUrl("auth/register"), body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissDialogue();
                        Intent intent = new Intent();
                        intent.putExtra("username", username);
                        intent.putExtra("passwd", passwd);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, this));
    }
}
