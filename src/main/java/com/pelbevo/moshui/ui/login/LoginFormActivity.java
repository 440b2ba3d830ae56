package com.pelbevo.moshui.ui.login;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.row.RowChapterTitle;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.util.Utils;

/**
 * A form of the login screens, laid out as CreateAccountActivity's: one input row per field on
 * activity_login_common, and an ok item that hands over to onOk.
 */
abstract class LoginFormActivity extends BaseActivity {

    static final int TYPE_PASSWORD = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    static final int TYPE_EMAIL = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

    private LinearLayout mRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_common);
        mRows = (LinearLayout) findViewById(R.id.linearLayout);
    }

    /**
     * Adds an input row with the hint and, unless 0, the input type.
     */
    EditText addRow(int hint, int inputType) {
        RowChapterTitle row = new RowChapterTitle(this).setDisplayShowButton(false).setHint(hint);
        if (inputType != 0) {
            row.setInputType(inputType);
        }
        mRows.addView(row);
        return row.getEditText();
    }

    abstract void onOk();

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
            Utils.hideKeyboard(this);
            onOk();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }
}
