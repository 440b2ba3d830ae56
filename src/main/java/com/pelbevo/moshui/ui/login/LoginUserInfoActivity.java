package com.pelbevo.moshui.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.BaseFragmentActivity;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.SharedPreferencesUtils;

/**
 * New-user setup after the first login: the user picks tags (TagSelectFragment), then users to
 * follow (FollowSelectFragment). The ok item hands over to the step on screen, and each step calls
 * onCommit once the server has what it chose.
 */
public class LoginUserInfoActivity extends BaseFragmentActivity {

    public static final String TAG = LogUtils.makeLogTag(LoginUserInfoActivity.class);

    /**
     * A setup step, told when the user confirms it.
     */
    public interface OnOkListener {
        void onOk();
    }

    private OnOkListener mStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        showStep(new TagSelectFragment());
    }

    private void showStep(Fragment step) {
        mStep = (OnOkListener) step;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, step, "").commit();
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
            mStep.onOk();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * The tags step leads to the follow step; after that the account is set up and the app opens.
     */
    public void onCommit() {
        if (mStep instanceof TagSelectFragment) {
            showStep(new FollowSelectFragment());
        } else {
            SharedPreferencesUtils.putBoolean("com.pelbevo.moshui.PREF_KEY_ACCOUNT_INITIALIZED", true);
            startActivity(new Intent(this, TopActivity.class));
            finish();
        }
    }
}
