/*
 * Stand-in for the Renren SDK's client: no network and no login page. login makes, once per app
 * install, this device's Renren account (uid and name, kept in the stand-in's own
 * SharedPreferences file), hands out a fresh random token, which it keeps there too, and answers
 * the listener on the main thread, as a real answer arrives later.
 */
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class RennClient {

    static final String PREFS = "renn_sdk_standin";
    /** Lifetime of a handed-out token, in seconds. */
    private static final long EXPIRES_IN = 30L * 24 * 3600;

    private static final SecureRandom sRandom = new SecureRandom();
    private static RennClient sInstance;

    Context mContext;
    private AccessToken mAccessToken;
    private final RennExecutor mRennService = new RennExecutor(this);

    public interface LoginListener {
        void onLoginSuccess();
    }

    private RennClient() {
    }

    public static synchronized RennClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RennClient();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public void login(Activity activity, final LoginListener listener) {
        SharedPreferences sp = prefs();
        if (sp.getLong("uid", 0) == 0) {
            long uid = 200000000L + (long) (sRandom.nextDouble() * 700000000L);
            sp.edit().putLong("uid", uid).putString("name", "renren_" + uid).commit();
        }
        byte[] bytes = new byte[16];
        sRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        sp.edit().putString("token", token.toString()).commit();

        AccessToken accessToken = new AccessToken();
        accessToken.accessToken = token.toString();
        accessToken.expiresIn = EXPIRES_IN;
        mAccessToken = accessToken;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoginSuccess();
            }
        });
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    /** The uid of the account signed in on this device; 0 before the first login. */
    public long getUid() {
        return prefs().getLong("uid", 0);
    }

    public RennExecutor getRennService() {
        return mRennService;
    }

    SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
