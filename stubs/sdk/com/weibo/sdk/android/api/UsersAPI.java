/*
 * Stand-in for the Sina Weibo SDK's users API: no network; show answers, on the main thread, with
 * the profile of the stand-in account the token was handed out to (it has no picture and no
 * gender, so profile_image_url is empty and gender is "n").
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

public class UsersAPI {

    private final Oauth2AccessToken mAccessToken;

    public UsersAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public void show(final long uid, final RequestListener listener) {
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
                    if (account.getLong("uid") != uid) {
                        listener.onError(new WeiboException("user does not exist: " + uid));
                        return;
                    }
                    String screenName = account.getString("screen_name");
                    response = new JSONObject()
                            .put("id", uid)
                            .put("idstr", String.valueOf(uid))
                            .put("screen_name", screenName)
                            .put("name", screenName)
                            .put("gender", "n")
                            .put("profile_image_url", "")
                            .put("profile_url", "u/" + uid)
                            .toString();
                } catch (JSONException e) {
                    listener.onError(new WeiboException(e.toString()));
                    return;
                }
                listener.onComplete(response);
            }
        });
    }
}
