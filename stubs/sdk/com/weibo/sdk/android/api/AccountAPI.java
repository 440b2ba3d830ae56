/*
 * Stand-in for the Sina Weibo SDK's account API: no network; getUid answers, on the main thread,
 * with the uid of the stand-in account the token was handed out to.
 */
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAPI {

    private final Oauth2AccessToken mAccessToken;

    public AccountAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public void getUid(final RequestListener listener) {
        final JSONObject account = Weibo.account(mAccessToken.getToken());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null || !mAccessToken.isSessionValid()) {
                    listener.onError(new WeiboException("invalid_access_token"));
                    return;
                }
                String response;
                try {
                    response = new JSONObject().put("uid", account.getLong("uid")).toString();
                } catch (JSONException e) {
                    listener.onError(new WeiboException(e.toString()));
                    return;
                }
                listener.onComplete(response);
            }
        });
    }
}
