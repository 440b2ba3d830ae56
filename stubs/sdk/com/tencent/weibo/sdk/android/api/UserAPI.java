/*
 * Stand-in for the Tencent Weibo SDK's user API: no network; getUserInfo answers, on the main
 * thread, with the profile of this device's stand-in account when the token is the one AuthHelper
 * handed out last (the account has no picture and no gender: head is empty, sex is 0), and with a
 * failed result otherwise.
 */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAPI {

    private final AccountModel mAccount;

    public UserAPI(AccountModel account) {
        mAccount = account;
    }

    public void getUserInfo(Context context, String format, final HttpCallback callback,
            Class<?> cls, int resultType) {
        String issued = Util.getSharePersistent(context, "STANDIN_TOKEN");
        ModelResult result;
        try {
            if (TextUtils.isEmpty(issued) || !issued.equals(mAccount.getAccessToken())) {
                result = new ModelResult(false,
                        new JSONObject().put("ret", 3).put("msg", "invalid token"),
                        "invalid token");
            } else {
                String name = Util.getSharePersistent(context, "STANDIN_NAME");
                JSONObject data = new JSONObject()
                        .put("openid", Util.getSharePersistent(context, "STANDIN_OPENID"))
                        .put("name", name)
                        .put("nick", Util.getSharePersistent(context, "STANDIN_NICK"))
                        .put("head", "")
                        .put("sex", 0)
                        .put("homepage", "http://t.qq.com/" + name);
                result = new ModelResult(true,
                        new JSONObject().put("ret", 0).put("msg", "ok").put("data", data), "ok");
            }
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
