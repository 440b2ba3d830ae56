/*
 * Stand-in for the Renren SDK's request runner: no network. A feed entry is logged under the tag
 * "RennStandIn" and answered with a new entry made from the values given; a profile request is
 * answered with this device's stand-in account (it has no picture and no gender: avatar and sex
 * are empty) when the client's token is the one its login handed out last. Answers come on the
 * main thread; a request without a token throws.
 */
package com.renn.rennsdk;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renn.rennsdk.exception.RennException;
import com.renn.rennsdk.param.GetUserParam;
import com.renn.rennsdk.param.PutFeedParam;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class RennExecutor {

    private static final String TAG = "RennStandIn";
    private static final SecureRandom sRandom = new SecureRandom();

    private final RennClient mClient;

    public interface CallBack {
        void onSuccess(RennResponse response);

        void onFailed(String errorCode, String message);
    }

    RennExecutor(RennClient client) {
        mClient = client;
    }

    public void sendAsynRequest(PutFeedParam param, final CallBack callBack) throws RennException {
        String token = token();
        Log.i(TAG, "putFeed token=" + token + " " + param.toMap());
        JSONObject feed = new JSONObject(param.toMap());
        try {
            feed.put("id", sRandom.nextLong() & Long.MAX_VALUE);
        } catch (JSONException e) {
            answerFailed(callBack, "json_error", e.toString());
            return;
        }
        answer(callBack, new RennResponse(feed));
    }

    public void sendAsynRequest(GetUserParam param, final CallBack callBack) throws RennException {
        String token = token();
        SharedPreferences sp = mClient.prefs();
        if (!token.equals(sp.getString("token", ""))) {
            answerFailed(callBack, "invalid_token", "invalid token");
            return;
        }
        long uid = sp.getLong("uid", 0);
        if (param.getUserId() != uid) {
            answerFailed(callBack, "user_not_found", "no user " + param.getUserId());
            return;
        }
        JSONObject user;
        try {
            user = new JSONObject()
                    .put("id", uid)
                    .put("name", sp.getString("name", ""))
                    .put("avatar", "")
                    .put("sex", "");
        } catch (JSONException e) {
            answerFailed(callBack, "json_error", e.toString());
            return;
        }
        answer(callBack, new RennResponse(user));
    }

    private String token() throws RennException {
        AccessToken accessToken = mClient.getAccessToken();
        if (accessToken == null || accessToken.accessToken == null
                || accessToken.accessToken.length() == 0) {
            throw new RennException("no access token");
        }
        return accessToken.accessToken;
    }

    private static void answer(final CallBack callBack, final RennResponse response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(response);
            }
        });
    }

    private static void answerFailed(final CallBack callBack, final String errorCode,
            final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailed(errorCode, message);
            }
        });
    }
}
