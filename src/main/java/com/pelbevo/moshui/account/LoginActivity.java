/*
 * Signs a user in by username and password or through a social-platform authorization, then chains
 * server requests before choosing the next screen. Credentials go into an AccountManager account,
 * and getAuthToken fetches a token. With the token, the profile, the saved platform tokens and the
 * followed notes are requested in that order, each response starting the next. Helper screens
 * return through request codes 600, 650, 700, 800 and 900. When launched by the account
 * authenticator, the token is instead handed back in finish.
 */
package com.pelbevo.moshui.account;

import static com.pelbevo.moshui.util.LogUtils.LOGD;
import static com.pelbevo.moshui.util.LogUtils.LOGI;
import static com.pelbevo.moshui.util.LogUtils.LOGV;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response.Listener;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.model.Notes;
import com.pelbevo.moshui.model.ProfileSingle;
import com.pelbevo.moshui.model.SnsToken;
import com.pelbevo.moshui.model.SnsTokens;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.login.LoginForgotPasswdActivity;
import com.pelbevo.moshui.ui.login.LoginResetPasswdActivity;
import com.pelbevo.moshui.ui.login.LoginUserInfoActivity;
import com.pelbevo.moshui.ui.login.RegisterByMail;
import com.pelbevo.moshui.ui.login.RenrenAuthActivity;
import com.pelbevo.moshui.ui.login.SinaAuthActivity;
import com.pelbevo.moshui.ui.login.TencentAuthActivity;
import com.pelbevo.moshui.ui.notebook.NoteUtils;
import com.pelbevo.moshui.util.Jumper;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.SharedPreferencesUtils;
import com.pelbevo.moshui.util.SnsTokenUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    public static final String TAG = LogUtils.makeLogTag(LoginActivity.class);

    private EditText mViewUsername;
    private EditText mViewPasswd;

    private AccountManager mAccountManager;
    private Account mAccount;

    private String mUsername;
    private String mPasswd;
    
    /**
     * Set whenever the launching intent carries any extras. A token obtained in that case is
     * returned to the caller instead of continuing into the app.
     */
    protected boolean isFromAuthenticator = false;

    /**
     * Non-null only when the intent holds an authenticator response. finish reports to it once and
     * then drops it.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    private Bundle mResultBundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        // onRequestContinued tells the waiting AccountManager caller that the request is still in
        // progress while the user types.
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null)
            mAccountAuthenticatorResponse.onRequestContinued();
        
        setContentView(R.layout.activity_login);

        ViewFinder vf = new ViewFinder(this);

        // The number given to each Jumper matches a request code handled in onActivityResult: 800
        // for the forgotten password, 600 for the three platforms and 650 for mail registration.
        vf.onClick(R.id.forgotPasswd, new Jumper(this, LoginForgotPasswdActivity.class, 800));
        vf.onClick(R.id.sina, new Jumper(this, SinaAuthActivity.class, 600));
        vf.onClick(R.id.tencent, new Jumper(this, TencentAuthActivity.class, 600));
        vf.onClick(R.id.renren, new Jumper(this, RenrenAuthActivity.class, 600));

        TextView registerByMail = vf.find(R.id.regiesterByMail);
        registerByMail.setPaintFlags(registerByMail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        registerByMail.setOnClickListener(new Jumper(this, RegisterByMail.class, 650));
        
        mViewUsername = vf.find(R.id.userName);
        mViewPasswd = vf.find(R.id.passwd);
        
        mAccountManager = AccountManager.get(this);
        // Only the first account of this type is used. Its name pre-fills the username field, and
        // login later compares the typed name against it.
        Account[] accounts = mAccountManager.getAccountsByType(AccountConstants.ACCOUNT_TYPE);
        if (accounts.length != 0) {
            mAccount = accounts[0];
            mViewUsername.setText(mAccount.name);
        }
        
        if (this.getIntent().getExtras() != null)
            isFromAuthenticator = true;
    }

    /**
     * Reads both fields at click time, then runs the shared login path.
     */
    public void onLoginClick(View v) {
        Utils.hideKeyboard(v);
        mUsername = mViewUsername.getText().toString();
        mPasswd = mViewPasswd.getText().toString();
        login();
    }
    
    /**
     * finish delivers this bundle to the authenticator response. Without it, finish reports a
     * cancel.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            }
            else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Clearing the response makes any later finish call skip the callback.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A non-OK result ends in the generic login-failed error whatever the request code.
        if (resultCode != RESULT_OK)
            onErr("login failed " + resultCode, R.string.error_login_failed);
        else if (requestCode == 600) {
            // Code 600 means a platform authorization returned a token. The token is saved
            // locally, and the server is asked through auth/oauth whether that platform uid
            // already has an account.
            showDialogue();

            SnsToken snsToken = (SnsToken) intent.getSerializableExtra(SnsToken.class.getName());
            SnsTokenUtils.saveToken(this, snsToken);

            String url = UriUtils.postUrl("auth/oauth");
            String body = new PostBody().append("oauth_uid", snsToken.oauth_uid)
                    .append("oauth_platform", snsToken.oauth_platform).toString();
            MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body,
                    new SnsLoginListener(intent), this);

            fireRequest(request);
        }
        else if (requestCode == 650) {
            // Code 650 means mail registration returned credentials, which are signed in directly.
            showDialogue(R.string.dialog_register_in_progress);
            mUsername = intent.getStringExtra("username");
            mPasswd = intent.getStringExtra("passwd");
            login();
        }
        else if (requestCode == 700) {
            // Code 700 means account creation after an unrecognised platform uid. The platform
            // token fields plus the chosen username and password are posted to auth/register, and
            // login runs only after the server answers.
            showDialogue(R.string.dialog_register_in_progress);
            
            mUsername = intent.getStringExtra("username");
            mPasswd = intent.getStringExtra("passwd");
            SnsToken snsToken = (SnsToken) intent
                    .getSerializableExtra(SnsToken.class.getName());

            String url = UriUtils.postUrl("auth/register");
            PostBody pb = PostBody.fromObject(snsToken);
            pb.append("username", mUsername);
            pb.append("password", mPasswd);
            String body = pb.toString();
            fireRequest(new MoshuiJsonObjectRequest(url, body, new Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    login();
                }
            }, this));
        }
        else if (requestCode == 800) {
            // Code 800 means the forgotten-password screen returned. Its result intent, extras
            // included, is forwarded to the reset screen, whose answer comes back as 900.
            if (intent != null) {
                intent.setClass(this, LoginResetPasswdActivity.class);
                startActivityForResult(intent, 900);
            }
        }
        else if (requestCode == 900) {
            // Code 900 means the reset screen supplied the credentials to sign in with.
            mPasswd = intent.getStringExtra("passwd");
            mUsername = intent.getStringExtra("username");
            login();
        }
        else {
            onErr("unknown requestCode");
        }
    }

    /**
     * The token request is asynchronous and reports through GetAuthTokenCallback. On the success
     * path, NoteListener dismisses this dialog.
     */
    private void getAuth() {
        showDialogue(R.string.dialog_login_in_progress);
        mAccountManager.getAuthToken(mAccount, AccountConstants.AUTHTOKEN_TYPE, null, this,
                new GetAuthTokenCallback(), null);
    }

    /**
     * Validates both fields, then compares the typed name with the stored account and takes one of
     * three paths: no account, the same name, or a different name.
     */
    private void login() {
        if (TextUtils.isEmpty(mUsername)) {
            ToastUtils.show(this, R.string.error_username_null);
            return;
        }
        if (TextUtils.isEmpty(mPasswd)) {
            ToastUtils.show(this, R.string.error_passwd_null);
            return;
        }

        LOGD(TAG, "username = " + mUsername);

        // With no stored account, local caches are wiped before a fresh account is added.
        if (mAccount == null) {
            clearOldAccountCache();
            addAccountThenAuth();
        }
        else if (mAccount.name.equals(mUsername)) {
            // With the same name, the stored password is replaced so getAuthToken works with the
            // newly typed one.
            mAccountManager.setPassword(mAccount, mPasswd);
            getAuth();
        }
        else {
            // With a different name, caches are wiped and the old account is removed. The new
            // account is added only when the removal callback runs.
            clearOldAccountCache();
            mAccountManager.removeAccount(mAccount, new AccountManagerCallback<Boolean>() {

                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    addAccountThenAuth();
                }
            }, null);
        }
    }
    
    /**
     * Called on every path where the signed-in user may change: a new account, a different name,
     * or a platform login with another user id.
     */
    private void clearOldAccountCache() {
        LOGI(TAG, "remove old account cache");
        SharedPreferencesUtils.clear();
        NoteUtils.clear();
    }

    /**
     * Creates the account under the typed name with the typed password, then requests a token for
     * it straight away.
     */
    private void addAccountThenAuth() {
        mAccount = new Account(mUsername, AccountConstants.ACCOUNT_TYPE);
        mAccountManager.addAccountExplicitly(mAccount, mPasswd, null);
        getAuth();
    }

    /**
     * Because no handler is passed to getAuthToken, this callback runs on the main thread.
     */
    private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // getResult throws the three exceptions caught below. A null token means the
                // request failed, and the returned error message is shown when there is one.
                String token = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                if (token == null) {
                    String errorMessage = result.getResult().getString(AccountManager.KEY_ERROR_MESSAGE);
                    if (errorMessage != null)
                        onErr("bad account", errorMessage, null);
                    else
                        onErr("bad account", R.string.error_login_failed);
                }
                else if (isFromAuthenticator) {
                    // For an authenticator launch, name, type, password and token are packed as
                    // both the authenticator result and the activity result before finishing.
                    final Intent intent = new Intent();
                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountConstants.ACCOUNT_TYPE);
                    intent.putExtra(AccountManager.KEY_PASSWORD, mPasswd);
                    intent.putExtra(AccountManager.KEY_AUTHTOKEN, token);
                    setAccountAuthenticatorResult(intent.getExtras());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    // For a normal launch, App keeps the token and the profile request starts the
                    // request chain.
                    App.setToken(token);
                    queryProfile();
                }
            } catch (OperationCanceledException e) {
                onErr(e);
            } catch (AuthenticatorException e) {
                onErr(e);
            } catch (IOException e) {
                onErr(e);
            }
        }
    }

    /**
     * Third step of the chain: each platform token returned by the server is saved locally, then
     * the followed notes are queried.
     */
    private void requestSnsTokens() {
        String url = UriUtils.getUrl("setting/oauth");
        SafeGsonRequest<SnsTokens> request = new SafeGsonRequest<SnsTokens>(url, SnsTokens.class,
                new Listener<SnsTokens>() {

                    @Override
                    public void onResponse(SnsTokens response) {
                        for (SnsToken token : response.items)
                            SnsTokenUtils.saveToken(self, token);
                        queryNote();
                    }
                }, this);
        fireRequest(request);
    }

    /**
     * First step after a token: the profile response becomes App's current user, then the platform
     * tokens are requested.
     */
    private void queryProfile() {
        String url = UriUtils.getUrl("profile");
        SafeGsonRequest<ProfileSingle> request = new SafeGsonRequest<ProfileSingle>(url,
                ProfileSingle.class, new Listener<ProfileSingle>() {

                    @Override
                    public void onResponse(ProfileSingle response) {
                        App.setMe(response.item);
                        requestSnsTokens();
                    }
                }, this);
        fireRequest(request);
    }

    /**
     * Last step of the chain. A missing or empty followed-notes list sends the user to the
     * user-info screen. Otherwise the account is marked initialized, which lets MainActivity skip
     * login on the next start.
     */
    private class NoteListener implements Listener<Notes> {

        @Override
        public void onResponse(Notes response) {
            Class<?> dest;
            if (response.items == null || response.items.length == 0) {
                dest = LoginUserInfoActivity.class;
            }
            else {
                dest = TopActivity.class;
                SharedPreferencesUtils.putBoolean(
                        "com.pelbevo.moshui.PREF_KEY_ACCOUNT_INITIALIZED", true);
            }
            dismissDialogue();
            startActivity(new Intent(LoginActivity.this, dest));
            finish();
        }
    }

    private void queryNote() {
        Uri uri = UriUtils.GetBuilder().appendEncodedPath("note/following").build();
        fireRequest(new SafeGsonRequest<Notes>(uri.toString(), Notes.class, null, new NoteListener(), self));
    }

    /**
     * Handles the auth/oauth answer for a platform login. It keeps the platform intent so its
     * SnsToken can be passed on to account creation.
     */
    private class SnsLoginListener implements Listener<JSONObject> {

        private final Intent mIntent;

        public SnsLoginListener(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void onResponse(JSONObject json) {
            try {
                LOGV(TAG, json.toString());
                // Error code 40403 sends the same intent, still holding the SnsToken, to
                // CreateAccountActivity under request code 700.
                if (40403 == json.optInt("err_code", 0)) {
                    mIntent.setClass(LoginActivity.this, CreateAccountActivity.class);
                    startActivityForResult(mIntent, 700);
                } else {
                    // getString throws JSONException when access_token is absent, and the catch
                    // below passes it to onErr.
                    App.setToken(json.getString("access_token"));
                    int userId = json.optInt("user_id", 0);
                    // A missing user_id reads as 0. Caches are cleared when no user is cached or
                    // the ids differ, for example cached 12 against returned 34.
                    if (App.getMe() == null || App.getMe().user_id != userId)
                        clearOldAccountCache();
                    queryProfile();
                }
            } catch (JSONException e) {
                onErr(e);
            }
        }
    }
}
