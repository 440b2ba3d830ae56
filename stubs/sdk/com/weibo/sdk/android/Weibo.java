/*
 * Stand-in for the Sina Weibo SDK's entry object: no network. It makes, once per app install, the
 * one Weibo account of this device (uid and screen name, kept in the stand-in's own
 * SharedPreferences file), hands out a fresh random token at each sign-in and remembers, for this
 * process, which account each handed-out token belongs to.
 */
package com.weibo.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {

    private static final String PREFS = "weibo_sdk_standin";
    /** Lifetime of a handed-out token, in seconds. */
    private static final long EXPIRES_IN = 30L * 24 * 3600;

    private static final SecureRandom sRandom = new SecureRandom();
    private static final Map<String, JSONObject> sAccounts = new HashMap<String, JSONObject>();
    private static Weibo sInstance;

    private Weibo() {
    }

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        return sInstance;
    }

    /**
     * Stand-in plumbing, used by its SsoHandler: signs this device's account in and returns the
     * values an authorize listener gets (uid, access_token, expires_in).
     */
    public Bundle signIn(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long uid = sp.getLong("uid", 0);
        if (uid == 0) {
            uid = 1000000000L + (long) (sRandom.nextDouble() * 8999999999L);
            sp.edit().putLong("uid", uid).putString("screen_name", "weibo_" + uid).commit();
        }
        byte[] bytes = new byte[16];
        sRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }

        JSONObject account = new JSONObject();
        try {
            account.put("uid", uid);
            account.put("screen_name", sp.getString("screen_name", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (sAccounts) {
            sAccounts.put(token.toString(), account);
        }

        Bundle values = new Bundle();
        values.putString("uid", String.valueOf(uid));
        values.putString("access_token", token.toString());
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        return values;
    }

    /**
     * Stand-in plumbing, used by its API classes: the account (uid, screen_name) that a token was
     * handed out to in this process, or null for a token the stand-in does not know.
     */
    public static JSONObject account(String accessToken) {
        synchronized (sAccounts) {
            return sAccounts.get(accessToken);
        }
    }
}
