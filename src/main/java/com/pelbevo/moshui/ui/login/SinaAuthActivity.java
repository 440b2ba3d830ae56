/*
 * Signs the user in through Sina Weibo and returns the profile to the caller as an SnsToken.
 * onCreate starts SSO authorization. The auth listener checks the token, then a uid request and a
 * profile request run in turn, each callback starting the next. The token, uid and raw strings are
 * held in fields between those callbacks. On success the activity sets RESULT_OK with the token in
 * the launching intent and finishes; any failure goes through onErr, which also finishes the
 * activity.
 */
package com.pelbevo.moshui.ui.login;

import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.SnsToken;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.util.LogUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaAuthActivity extends BaseActivity {

    public static final String TAG = LogUtils.makeLogTag(SinaAuthActivity.class);

    private static final String CONSUMER_KEY = "YOUR_SINA_APP_KEY";
    private static final String REDIRECT_URL = "http://www.app.example";

    /**
     * Static, so it outlives this activity and is replaced on every successful authorization; both
     * API objects below are built from it.
     */
    public static Oauth2AccessToken mAccessToken;

    private SsoHandler mSsoHandler;
    /**
     * Raw strings from the auth bundle, kept until the profile callback copies them into the
     * SnsToken.
     */
    private String mToken, mExpiresIn;
    /**
     * Filled by the uid callback before the profile request and the token read it.
     */
    private long mUid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSsoHandler = new SsoHandler(this, Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL));
        // The authorization result arrives later, in AuthDialogListener.
        mSsoHandler.authorize(new AuthDialogListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the SSO result back to the handler, which reports it through AuthDialogListener;
        // the dialogue shown next stays up until the profile callback dismisses it.
        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        showDialogue();
    }

    private class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            mToken = values.getString("access_token");
            mExpiresIn = values.getString("expires_in");
            mAccessToken = new Oauth2AccessToken(mToken, mExpiresIn);

            // An invalid session stops the flow before any API call is made.
            if (!mAccessToken.isSessionValid()) {
                onErr("invalid token", R.string.error_sns_auth);
                finish();
                return;
            }

            // Step two: fetch the uid, handled by mUidListener.
            new AccountAPI(mAccessToken).getUid(mUidListener);
        }

        @Override
        public void onError(WeiboDialogError e) {
            onErr(e);
        }

        @Override
        public void onCancel() {
            LogUtils.LOGD(TAG, "Auth cancel");
            finish();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            onErr(e);
        }

    }

    /**
     * Shared error handling for both API listeners: library and I/O errors go to onErr, so each
     * subclass only writes onComplete.
     */
    private abstract class RequestListenerAdapter implements RequestListener {

        public void onError(WeiboException e) {
            onErr(e);
        }

        public void onIOException(IOException e) {
            onErr(e);
        }
    }

    /**
     * This listener names mProfileListener, which is declared later, but reads that field only
     * when the callback runs, after both fields are set.
     */
    private final RequestListenerAdapter mUidListener = new RequestListenerAdapter() {

        public void onComplete(String response) {
            try {
                JSONObject obj = new JSONObject(response);
                mUid = obj.getLong("uid");
            } catch (JSONException e) {
                onErr(e);
                return;
            }

            LogUtils.LOGD(TAG, "uid = " + mUid);
            // Step three: fetch the profile for the parsed uid.
            new UsersAPI(mAccessToken).show(mUid, mProfileListener);
        }
    };

    private final RequestListenerAdapter mProfileListener = new RequestListenerAdapter() {

        public void onComplete(String response) {
            LogUtils.LOGD(TAG, "result = " + response);
            try {
                JSONObject obj = new JSONObject(response);
                String genderText = obj.getString("gender");
                // 0 = unknown, 1 = male, 2 = female
                int gender = 0;
                // Any other text, for example "n", leaves gender at 0.
                if (genderText.equals("m")) {
                    gender = 1;
                } else if (genderText.equals("f")) {
                    gender = 2;
                }

                SnsToken token = new SnsToken();
                token.avatar = obj.getString("profile_image_url");
                token.gender = gender;
                token.oauth_uid = String.valueOf(mUid);
                // Platform code 1 marks Sina; TencentAuthActivity uses 2.
                token.oauth_platform = 1;
                // profile_url is relative, so the Weibo site root is put in front of it.
                token.oauth_home_url = "http://weibo.com/" + obj.getString("profile_url");
                token.oauth_token = mToken;
                // Turns the relative lifetime into an absolute time in seconds: at 1,000,000 ms
                // now and expires_in "3600", the result is 1,000 + 3,600 = 4,600.
                token.oauth_expires_in = System.currentTimeMillis() / 1000
                        + Integer.valueOf(mExpiresIn);
                token.name = obj.getString("name");
                token.nickname = obj.getString("screen_name");

                // The token goes back in the launching intent, keyed by the SnsToken class name.
                Intent data = self.getIntent();
                data.putExtra(token.getClass().getName(), token);
                setResult(RESULT_OK, data);
                finish();
            } catch (JSONException e) {
                onErr(e);
            } finally {
                // Runs on success and on a JSON error, closing the dialogue opened in
                // onActivityResult.
                dismissDialogue();
            }
        }
    };

    @Override
    public void onErr(String text, int errorId, Throwable throwable) {
        super.onErr(text, errorId, throwable);
        finish();
    }

}
