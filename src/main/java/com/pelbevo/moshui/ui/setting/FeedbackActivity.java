/*
 * Collects free-text feedback and posts it to the server when the OK menu item is pressed, then
 * confirms with a toast and closes. onOptionsItemSelected reads the text into mText and rejects
 * empty input. postFeedback sends the text and shows a progress dialog. onResponse dismisses that
 * dialog and finishes the activity.
 */
package com.pelbevo.moshui.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements Response.Listener<JSONObject> {

    private EditText mEditText;
    /**
     * A snapshot of the input taken at submit time; postFeedback reads this field, not the
     * EditText.
     */
    private String mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mEditText = (EditText) findViewById(R.id.editText);

        Utils.setCustomTitle(getSupportActionBar(), R.string.title_feedback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.ok:
                mText = mEditText.getText().toString();
                // Empty input only shows a toast and sends nothing. Text made only of spaces has
                // nonzero length, so it passes this test and is sent.
                if (TextUtils.isEmpty(mText)) {
                    ToastUtils.show(self, R.string.error_feedback_null);
                } else {
                    Utils.hideKeyboard(self);
                    postFeedback();
                }
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    private void postFeedback() {
        String url = UriUtils.postUrl("setting/feedback");
        // The body carries a single content field holding the snapshot text.
        String body = new PostBody()//
                .append("content", mText)//
                .toString();
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url,
                body, this, this);
        fireRequest(request);
        showDialogue();
    }

    @Override
    public void onResponse(JSONObject response) {
        // Dismissed before the toast, and finish then closes the screen with the feedback already
        // accepted.
        dismissDialogue();
        ToastUtils.show(this, R.string.ok_feedback);
        finish();
    }
}
