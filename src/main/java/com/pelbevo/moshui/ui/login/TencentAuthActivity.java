/*
 * Signs the user in through Tencent Weibo and returns the profile as an SnsToken, in the same way
 * as the Sina flow. It tries app SSO first and falls back to the web Authorize screen when the
 * client is missing or its version does not match. Either way a token ends up in mWeiboToken.
 * getInfo then requests the user profile, and its callback builds the SnsToken, sets RESULT_OK and
 * finishes. SSO success also saves the token to the SDK's shared storage, and onActivityResult
 * reads it from there after the web flow. Any failure goes through onErr, which finishes the
 * activity.
 */
package com.pelbevo.moshui.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.weibo.sdk.android.api.UserAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.SnsToken;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentAuthActivity extends BaseActivity {

    public static final String TAG = LogUtils.makeLogTag(TencentAuthActivity.class);

    /**
     * Set by onAuthPassed or onActivityResult; getInfo needs it non-null.
     */
    private WeiboToken mWeiboToken; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app key comes from the SDK config as text and is parsed to a long for registration.
        long appid = Long.valueOf(Util.getConfig().getProperty("APP_KEY")).longValue();
        String appSecret = Util.getConfig().getProperty("APP_KEY_SEC");

        auth(appid, appSecret);
    }

    private void auth(long appid, String appSecret) {
        // The listener is registered before auth runs, so every outcome reaches it.
        AuthHelper.register(this, appid, appSecret, new OnAuthListener() {

            @Override
            public void onWeiBoNotInstalled() {
                // fall back to the web authorization page
                LogUtils.LOGI(TAG, "onWeiBoNotInstalled");
                // onActivityResult does not check request code 99; it decides from the stored
                // access token.
                startActivityForResult(new Intent(TencentAuthActivity.this, 
                        Authorize.class), 99);
            }

            @Override
            public void onWeiboVersionMisMatch() {
                LogUtils.LOGI(TAG, "onWeiboVersionMisMatch");
                startActivityForResult(new Intent(TencentAuthActivity.this, 
                        Authorize.class), 99);
            }

            @Override
            public void onAuthFail(int result, String err) {
                // An auth failure ends the activity through the onErr override.
                onErr(err, R.string.error_sns_auth);
            }

            @Override
            public void onAuthPassed(String name, WeiboToken token) {
                mWeiboToken = token;
                Context ctx = App.getContext();
                // Stores the token under the keys the SDK reads, with REFRESH_TOKEN left empty and
                // AUTHORIZETIME in seconds.
                Util.saveSharePersistent(ctx, "ACCESS_TOKEN", token.accessToken);
                Util.saveSharePersistent(ctx, "EXPIRES_IN", String.valueOf(token.expiresIn));
                Util.saveSharePersistent(ctx, "OPEN_ID", token.openID);
                Util.saveSharePersistent(ctx, "REFRESH_TOKEN", "");
                Util.saveSharePersistent(ctx,"CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
                Util.saveSharePersistent(ctx, "AUTHORIZETIME", 
                        String.valueOf(System.currentTimeMillis()/1000L));

                // With the token in hand, fetch the profile.
                getInfo();
            }
        });

        AuthHelper.auth(this, "");
    }

    public void getInfo() {
        // The dialogue covers the profile request.
        showDialogue();
        // Requests the user info as json; the result comes to mHttpCallback.
        new UserAPI(new AccountModel(mWeiboToken.accessToken))
        .getUserInfo(this, "json", mHttpCallback, null, 4);
    }

    HttpCallback mHttpCallback = new HttpCallback() {

        @Override
        public void onResult(Object object) {

            ModelResult result = (ModelResult) object;

            // A null or failed result ends the login.
            if(null != result && result.isSuccess()){

                JSONObject jsonObject = null;

                try {
                    jsonObject = (JSONObject) result.getObj();
                    LogUtils.LOGD(TAG, jsonObject.toString());

                    // The profile fields sit under data.
                    JSONObject json = jsonObject.getJSONObject("data");
                    SnsToken token = new SnsToken();
                    // An empty head leaves avatar unset; otherwise /50 is added, so "abc" becomes
                    // "abc/50".
                    if (!TextUtils.isEmpty(json.getString("head"))) {
                        token.avatar = json.getString("head")+"/50";
                    }
                    // sex is copied as given, unlike Sina's mapping from m/f.
                    token.gender = json.getInt("sex");
                    token.oauth_uid = json.getString("openid");
                    // Platform code 2 marks Tencent; Sina uses 1.
                    token.oauth_platform = 2;
                    token.oauth_home_url = json.getString("homepage");
                    token.oauth_token = mWeiboToken.accessToken;
                    // Adds mWeiboToken.expiresIn to the current time in seconds. After the web
                    // fallback, onActivityResult reads expiresIn back with the token.
                    token.oauth_expires_in = System.currentTimeMillis() / 1000 + mWeiboToken.expiresIn;
                    token.name = json.getString("name");
                    token.nickname = json.getString("nick");

                    // Same return path as Sina: the token is put in the launching intent, keyed by
                    // the SnsToken class name.
                    Intent data = self.getIntent();
                    data.putExtra(token.getClass().getName(), token);
                    setResult(RESULT_OK, data);
                    finish();
                } catch (JSONException e) {
                    onErr("request failed", R.string.error_sns_auth, e);
                }

            } else{
                onErr("request failed", R.string.error_sns_auth);
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called after the web Authorize screen; the request and result codes are ignored, and the
        // stored access token decides what happens.
        super.onActivityResult(requestCode, resultCode, data);
        Context ctx = App.getContext();
        String accessToken = Util.getSharePersistent(ctx, "ACCESS_TOKEN");
        // No stored token means no sign-in, so the activity finishes without setting a result.
        if (TextUtils.isEmpty(accessToken)) {
            finish();
        } else {
            mWeiboToken = new WeiboToken();
            mWeiboToken.accessToken = accessToken;
            // The expiry comes back as the stored string and is parsed to a long.
            mWeiboToken.expiresIn = Long.parseLong(Util.getSharePersistent(ctx, "EXPIRES_IN"));
            getInfo();
        }
    }
    @Override
    public void onErr(String text, int errorId, Throwable throwable) {
        super.onErr(text, errorId, throwable);
        finish();
    }
}
