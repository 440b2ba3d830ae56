/*
 * Stand-in for the Tencent Weibo SDK's utilities: the SDK's config (an app key, numeric, and its
 * secret, both the stand-in's own) and the SDK's own SharedPreferences file, where the app keeps
 * the token and the stand-in keeps this device's account.
 */
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

import java.util.Properties;

public class Util {

    private static final String PREFS = "tencent_weibo_sdk_standin";

    public static Properties getConfig() {
        Properties config = new Properties();
        config.setProperty("APP_KEY", "100000001");
        config.setProperty("APP_KEY_SEC", "standin-app-secret");
        return config;
    }

    public static void saveSharePersistent(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value)
                .commit();
    }

    /** An unset key reads as "". */
    public static String getSharePersistent(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }
}
