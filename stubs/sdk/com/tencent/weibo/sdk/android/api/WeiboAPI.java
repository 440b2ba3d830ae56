/*
 * Stand-in for the Tencent Weibo SDK's post API: no network; addPicUrl logs what it was given under
 * the tag "TencentWeiboStandIn" and answers, on the main thread, with a new post made from the text
 * and picture URL.
 */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboAPI {

    private static final String TAG = "TencentWeiboStandIn";
    private static final SecureRandom sRandom = new SecureRandom();

    private final AccountModel mAccount;

    public WeiboAPI(AccountModel account) {
        mAccount = account;
    }

    public void addPicUrl(Context context, String content, String format, double longitude,
            double latitude, String picUrl, int syncflag, int compatibleflag,
            final HttpCallback callback, Class<?> cls, int resultType) {
        Log.i(TAG, "addPicUrl token=" + mAccount.getAccessToken() + " content=" + content
                + " pic_url=" + picUrl + " format=" + format + " lon=" + longitude + " lat="
                + latitude);
        ModelResult result;
        try {
            JSONObject data = new JSONObject()
                    .put("id", String.valueOf(sRandom.nextLong() & Long.MAX_VALUE))
                    .put("time", System.currentTimeMillis() / 1000)
                    .put("text", content)
                    .put("pic_url", picUrl);
            // Success comes back for any token, even one AuthHelper never handed out and unlike
            // UserAPI here, which refuses it; the real Tencent Weibo service refuses an invalid
            // access token.
            result = new ModelResult(true,
                    new JSONObject().put("ret", 0).put("msg", "ok").put("data", data), "ok");
        } catch (JSONException e) {
            result = new ModelResult(false, null, e.toString());
        }
        final ModelResult answer = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(answer);
            }
        });
    }
}
