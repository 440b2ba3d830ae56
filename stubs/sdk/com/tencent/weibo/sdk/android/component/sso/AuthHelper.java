/*
 * Stand-in for the Tencent Weibo SDK's single-sign-on helper: no Weibo client and no login page.
 * auth makes, once per app install, this device's account (openid, name, nick, kept with
 * Util.saveSharePersistent in the SDK's own SharedPreferences file), hands out a fresh random
 * token, which it keeps there too, and answers the registered listener's onAuthPassed on the main
 * thread, as a real answer arrives later.
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.weibo.sdk.android.api.util.Util;

import java.security.SecureRandom;

public class AuthHelper {

    /** Lifetime of a handed-out token, in seconds. */
    private static final long EXPIRES_IN = 7L * 24 * 3600;

    private static final SecureRandom sRandom = new SecureRandom();
    private static OnAuthListener sListener;

    public static void register(Context context, long appId, String appSecret,
            OnAuthListener listener) {
        sListener = listener;
    }

    public static void auth(Context context, String extra) {
        String openId = Util.getSharePersistent(context, "STANDIN_OPENID");
        if (TextUtils.isEmpty(openId)) {
            openId = randomHex();
            String name = "t" + openId.substring(0, 10);
            Util.saveSharePersistent(context, "STANDIN_OPENID", openId);
            Util.saveSharePersistent(context, "STANDIN_NAME", name);
            Util.saveSharePersistent(context, "STANDIN_NICK", "tencent_" + openId.substring(0, 6));
        }
        final String name = Util.getSharePersistent(context, "STANDIN_NAME");
        final WeiboToken token = new WeiboToken();
        token.accessToken = randomHex();
        token.expiresIn = EXPIRES_IN;
        token.openID = openId;
        Util.saveSharePersistent(context, "STANDIN_TOKEN", token.accessToken);

        final OnAuthListener listener = sListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthPassed(name, token);
            }
        });
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        sRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
