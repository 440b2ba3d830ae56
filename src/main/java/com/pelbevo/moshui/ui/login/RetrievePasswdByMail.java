package com.pelbevo.moshui.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.row.RowChapterTitle;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Utils;

/**
 * The mail way to prove who forgot a password: the username and the mail address the account was
 * registered with. They go back to the caller as "username" and "mail", and the server checks them
 * when the new password is set.
 */
public class RetrievePasswdByMail extends BaseActivity {

    private EditText mUsername;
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
