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
import com.pelbevo.moshui.model.SnsToken;
import com.pelbevo.moshui.row.RowChapterTitle;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password after a forgotten one. The launching intent carries the proof: an SnsToken
 * from an SNS sign-in, or the "username" and "mail" from RetrievePasswdByMail. The server checks it
 * and sets the password; the account's username and the new password go back to the caller.
 */
public class LoginResetPasswdActivity extends BaseActivity {

    private EditText mPasswd;
    private EditText mPasswd2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_common);

        LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout);

        RowChapterTitle row;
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
        final String passwd = mPasswd.getText().toString();
        String passwd2 = mPasswd2.getText().toString();
        if (TextUtils.isEmpty(passwd))
            errStr = R.string.error_passwd_null;
        else if (!passwd.equals(passwd2))
            errStr = R.string.error_passwd_not_identical;

        if (errStr != 0) {
            ToastUtils.show(this, errStr);
            return;
        }

        PostBody pb = new PostBody();
        SnsToken snsToken = (SnsToken) getIntent().getSerializableExtra(SnsToken.class.getName());
        if (snsToken != null) {
            pb.append("oauth_uid", snsToken.oauth_uid).append("oauth_platform", snsToken.oauth_platform);
        } else {
            pb.append("username", getIntent().getStringExtra("username"))
                    .append("email", getIntent().getStringExtra("mail"));
        }
        pb.append("password", passwd);
        showDialogue();
        fireRequest(new MoshuiJsonObjectRequest(UriUtils.postUrl("auth/reset"), pb.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissDialogue();
                        try {
                            Intent intent = new Intent();
                            intent.putExtra("username", response.getString("login_name"));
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
