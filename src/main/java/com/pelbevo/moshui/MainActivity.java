/*
 * Routes app start-up to one of three screens and then finishes itself. A first run goes to the
 * welcome flow. Otherwise the top screen opens only when the account-initialized flag is set and
 * App's stored user and token check passes; any other case goes to the login screen.
 */
package com.pelbevo.moshui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crittercism.app.Crittercism;
import com.pelbevo.moshui.account.LoginActivity;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.welcome.WelcomeActivity;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.SharedPreferencesUtils;

public class MainActivity extends Activity {

    public static final String TAG = LogUtils.makeLogTag(MainActivity.class);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SharedPreferencesUtils.isFirstRun()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
        else {
            // Both conditions must hold. LoginActivity's note listener sets this flag once the
            // followed-notes list comes back non-empty.
            if (SharedPreferencesUtils.getBoolean("com.pelbevo.moshui.PREF_KEY_ACCOUNT_INITIALIZED") && App.isMeAndTokenValid()) {
                Crittercism.leaveBreadcrumb("starting TopActivity");
                startActivity(new Intent(this, TopActivity.class));
            }
            else {
                Crittercism.leaveBreadcrumb("starting LoginActivity");
                startActivity(new Intent(this, LoginActivity.class));
            }
            finish();
        }
    }
   
}
