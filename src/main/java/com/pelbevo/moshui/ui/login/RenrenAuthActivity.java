/*
 * Starts the Renren SDK login at creation. On success, it keeps the access token and user id, then
 * asks the SDK asynchronously for that user's profile under a progress dialogue. mProfileCallBack
 * turns the profile's sex, avatar and name, together with the token and its expiry, into an
 * SnsToken and finishes with RESULT_OK. A request exception, a missing JSON field or an SDK
 * failure each go to onErr, which finishes the activity.
 */
package com.pelbevo.moshui.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renn.rennsdk.AccessToken;
import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.RennResponse;
import com.renn.rennsdk.exception.RennException;
import com.renn.rennsdk.param.GetUserParam;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.SnsToken;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the Renren login, then fetches the profile, and returns an SnsToken in the result intent
 * under the token class name.
 */
public class RenrenAuthActivity extends BaseActivity {

    public static final String TAG = LogUtils.makeLogTag(RenrenAuthActivity.class);

    private RennClient mRennClient;
    private AccessToken mAccessToken;
    /**
     * Stays 0 until login succeeds; getInfo asks for the profile of this id.
     */
    private long mUid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRennClient = RennClient.getInstance(this);
        // Only the success callback is implemented, and the profile fetch follows from it.
        mRennClient.login(this, new RennClient.LoginListener() {

            @Override
            public void onLoginSuccess() {
                mAccessToken = mRennClient.getAccessToken();
                mUid = mRennClient.getUid();
                LogUtils.LOGD(TAG, "uid = " + mUid);
                getInfo();
            }
        });
    }

    private void getInfo() {
        // The dialogue is closed in the callback's finally block once a successful reply arrives.
        showDialogue();
        GetUserParam param = new GetUserParam();
        param.setUserId(mUid);
        try {
            mRennClient.getRennService().sendAsynRequest(param, mProfileCallBack);
        } catch (RennException e) {
            onErr("request failed", R.string.error_sns_auth, e);
        }
    }

    private final RennExecutor.CallBack mProfileCallBack = new RennExecutor.CallBack() {

        @Override
        public void onSuccess(RennResponse response) {
            LogUtils.LOGD(TAG, "result = " + response);
            try {
                // getString throws JSONException when sex, avatar or name is missing, which ends
                // in onErr.
                JSONObject obj = response.getResponseObject();
                // Any value other than "MALE" or "FEMALE" keeps gender at 0.
                String sex = obj.getString("sex");
                // 0 = unknown, 1 = male, 2 = female
                int gender = 0;
                if (sex.equals("MALE")) {
                    gender = 1;
                } else if (sex.equals("FEMALE")) {
                    gender = 2;
                }

                SnsToken token = new SnsToken();
                // An empty avatar leaves the token's avatar at its default.
                if (!TextUtils.isEmpty(obj.getString("avatar"))) {
                    token.avatar = obj.getString("avatar");
                }
                token.gender = gender;
                token.oauth_uid = String.valueOf(mUid);
                // Platform code 3 marks a Renren token; Sina uses 1 and Tencent 2.
                token.oauth_platform = 3;
                // The home page address ends with the numeric user id.
                token.oauth_home_url = "http://www.renren.com/" + mUid;
                token.oauth_token = mAccessToken.accessToken;
                // Adding expiresIn to the current Unix time in seconds makes an absolute expiry:
                // 1000000000 now plus 2592000 gives 1002592000.
                token.oauth_expires_in = System.currentTimeMillis() / 1000
                        + mAccessToken.expiresIn;
                // Renren shows one name only, so it is both name and nickname.
                token.name = obj.getString("name");
                token.nickname = obj.getString("name");

                Intent data = self.getIntent();
                // The key is SnsToken's class name, which is the key LoginResetPasswdActivity
                // reads the token back with.
                data.putExtra(token.getClass().getName(), token);
                setResult(RESULT_OK, data);
                finish();
            } catch (JSONException e) {
                onErr("request failed", R.string.error_sns_auth, e);
            } finally {
                dismissDialogue();
            }
        }

        @Override
        public void onFailed(String errorCode, String message) {
            // The SDK's code and message are joined into the text handed to onErr along with
            // error_sns_auth.
            onErr(errorCode + " " + message, R.string.error_sns_auth);
        }
    };

    /**
     * Every error closes this activity, so the caller gets no RESULT_OK.
     */
    @Override
    public void onErr(String text, int errorId, Throwable throwable) {
        super.onErr(text, errorId, throwable);
        finish();
    }
}
