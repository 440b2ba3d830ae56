/*
 * Stand-in for the Sina Weibo SDK's statuses API: no network; upload logs what it was given under
 * the tag "WeiboStandIn", reads nothing but the picture file's presence, and answers, on the main
 * thread, with a new status made from the text.
 */
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {

    private static final String TAG = "WeiboStandIn";
    private static final SecureRandom sRandom = new SecureRandom();

    private final Oauth2AccessToken mAccessToken;

    public StatusesAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public void upload(final String content, final String file, String lat, String lon,
            final RequestListener listener) {
        Log.i(TAG, "upload token=" + mAccessToken.getToken() + " text=" + content + " pic=" + file
                + " lat=" + lat + " long=" + lon);
        final long id = sRandom.nextLong() & Long.MAX_VALUE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!new File(file).isFile()) {
                    listener.onIOException(new FileNotFoundException(file));
                    return;
                }
                String response;
                try {
                    response = new JSONObject()
                            .put("id", id)
                            .put("idstr", String.valueOf(id))
                            .put("text", content)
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
