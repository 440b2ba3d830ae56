/*
 * Collects a username and a password typed twice, checks them when the OK menu item is pressed,
 * and hands them back to the caller as an activity result without contacting a server. The three
 * input rows are built in code inside the shared login layout. onOk validates in a fixed order and
 * either shows one error toast or returns the values as extras on the launching intent.
 */
package com.pelbevo.moshui.account;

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

public class CreateAccountActivity extends BaseActivity {

    private EditText mUsername;
    private EditText mPasswd;
    private EditText mPasswd2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_common);

        LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout);

        RowChapterTitle row;
        row = new RowChapterTitle(this).setDisplayShowButton(false).setHint(R.string.moshui_user_name);
        ll.addView(row);
        // Only the edit text is kept from each row, since onOk reads nothing else.
        mUsername = row.getEditText();

        // Both password rows hide their input through the text-password variation.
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
            // Any other item goes to the base activity, and its return value is passed on.
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    private void onOk() {
        Utils.hideKeyboard(this);
        // Zero means no error. The checks stop at the first failure, so an empty username is
        // reported even if the passwords also differ.
        int errResId = 0;
        String username = mUsername.getText().toString();
        String passwd = mPasswd.getText().toString();
        String passwd2 = mPasswd2.getText().toString();
        if (TextUtils.isEmpty(username))
            errResId = R.string.error_username_null;
        else if (TextUtils.isEmpty(passwd))
            errResId = R.string.error_passwd_null;
        else if (!passwd.equals(passwd2))
            errResId = R.string.error_passwd_not_identical;

        if (errResId != 0) {
            ToastUtils.show(this, errResId);
        }
        else {
            // Reusing the incoming intent keeps the caller's extras. For LoginActivity under
            // request code 700, that is the SnsToken it reads back.
            Intent intent = getIntent();
            intent.putExtra("username", username);
            intent.putExtra("passwd", passwd);

            // LoginActivity reads back the "username" and "passwd" extras only when the result is
            // RESULT_OK.
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
