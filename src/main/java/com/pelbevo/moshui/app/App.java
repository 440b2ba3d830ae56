/*
 * Static fields set up in onCreate give every screen the same Volley queue and image loader, with
 * bitmaps limited to an eighth of the heap. The signed-in profile and token live in static fields
 * and move between three stores: setters, the PREF_ACCOUNT file through persist, restore and
 * clean, and an activity's saved Bundle through save and load. The restore step runs at startup.
 * Settings are loaded lazily from the shared preferences helper and written back by saveSetting,
 * while registerPushService stores a given service instance and startService and stopService drive
 * the service by intent.
 */
package com.pelbevo.moshui.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.pelbevo.moshui.model.Profile;
import com.pelbevo.moshui.service.PushService;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.SharedPreferencesUtils;

/**
 * The application: holds the one request queue, the image loader with its bitmap cache, the
 * signed-in user with the access token, the settings and the running push service.
 */
public class App extends Application {

    public static final String TAG = LogUtils.makeLogTag(App.class);

    /**
     * The user and token are kept in their own file: the default preferences are cleared when
     * another account logs in, after the new token is set.
     */
    private static final String PREF_ACCOUNT = "com.pelbevo.moshui.PREF_ACCOUNT";
    private static final String KEY_ME = "com.pelbevo.moshui.KEY_ME";
    private static final String KEY_TOKEN = "com.pelbevo.moshui.KEY_TOKEN";
    private static final String KEY_SETTING = "com.pelbevo.moshui.KEY_SETTING";

    /**
     * Set first in onCreate. Every static helper below that touches preferences or services
     * depends on it, so they work only after onCreate has run.
     */
    private static Context sContext;
    private static RequestQueue sRequestQueue;
    private static BitmapCache sCache;
    private static ImageLoader sImageLoader;
    private static Profile sMe;
    private static String sToken;
    private static Setting sSetting;
    private static PushService sPushService;

    /**
     * The user's settings, kept with the other preferences.
     */
    public static class Setting {
        public boolean autoShare;
    }

    /**
     * Bitmaps by the image loader's cache key, Utils.getCacheKey(url, 0, 0).
     */
    public static class BitmapCache extends LruCache<String, Bitmap> implements
            ImageLoader.ImageCache {

        public BitmapCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Counts a bitmap's pixel memory in bytes. For example, a 100 by 100 ARGB_8888 bitmap
            // has 400 row bytes times 100 rows, which is 40000.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        sRequestQueue = Volley.newRequestQueue(sContext);
        // Because sizeOf counts bytes, the limit is an eighth of the heap in bytes; a 128 MB
        // maximum gives 16 MB of bitmaps before the least recently used are evicted.
        sCache = new BitmapCache((int) (Runtime.getRuntime().maxMemory() / 8));
        sImageLoader = new ImageLoader(sRequestQueue, sCache);
        // Reset so that the first getSetting call reads the stored settings afresh. The push
        // service is unknown until one is registered.
        sSetting = null;
        sPushService = null;
        // A cold start asks for the saved user before any screen restores anything.
        restoreMeAndToken();
    }

    public static Context getContext() {
        return sContext;
    }

    public static RequestQueue getRequestQueue() {
        return sRequestQueue;
    }

    public static ImageLoader getImageLoader() {
        return sImageLoader;
    }

    public static BitmapCache getCache() {
        return sCache;
    }

    public static String getToken() {
        return sToken;
    }

    public static void setToken(String token) {
        sToken = token;
    }

    public static Profile getMe() {
        return sMe;
    }

    public static void setMe(Profile me) {
        sMe = me;
    }

    public static String getLoginName() {
        // Returns an empty string rather than null when no one is signed in, so callers can use
        // the name without a null check.
        return sMe == null ? "" : sMe.login_name;
    }

    public static String getScreenName() {
        return sMe == null ? "" : sMe.screen_name;
    }

    /**
     * Both parts are needed: a profile with a null or empty token counts as signed out.
     */
    public static boolean isMeAndTokenValid() {
        return sMe != null && !TextUtils.isEmpty(sToken);
    }

    private static SharedPreferences getAccountPreferences() {
        return sContext.getSharedPreferences(PREF_ACCOUNT, Context.MODE_PRIVATE);
    }

    /**
     * A null profile is stored as null rather than as JSON. commit writes synchronously, so the
     * values are on disk when this returns.
     */
    public static void persistMeAndToken() {
        getAccountPreferences().edit()
                .putString(KEY_ME, sMe == null ? null : new Gson().toJson(sMe))
                .putString(KEY_TOKEN, sToken).commit();
    }

    public static void restoreMeAndToken() {
        SharedPreferences sp = getAccountPreferences();
        String me = sp.getString(KEY_ME, null);
        // A missing key leaves the profile null. The token is read independently, so
        // isMeAndTokenValid decides whether the pair is usable.
        sMe = me == null ? null : new Gson().fromJson(me, Profile.class);
        sToken = sp.getString(KEY_TOKEN, null);
    }

    public static void cleanMeAndToken() {
        sMe = null;
        sToken = null;
        // Clears the whole account file, both the profile and the token.
        getAccountPreferences().edit().clear().commit();
    }

    public static void saveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_ME, sMe);
        outState.putString(KEY_TOKEN, sToken);
    }

    public static void loadInstanceState(Bundle savedInstanceState) {
        Profile me = (Profile) savedInstanceState.getSerializable(KEY_ME);
        // The token is taken only together with a saved profile, so a Bundle without one leaves
        // the current user and token untouched.
        if (me != null) {
            sMe = me;
            sToken = savedInstanceState.getString(KEY_TOKEN);
        }
    }

    public static Setting getSetting() {
        // Loaded once and then kept. Callers change the returned object in place and call
        // saveSetting to store it.
        if (sSetting == null) {
            sSetting = SharedPreferencesUtils.getOrNew(KEY_SETTING, Setting.class);
        }
        return sSetting;
    }

    public static void saveSetting() {
        SharedPreferencesUtils.put(KEY_SETTING, getSetting());
    }

    public static void registerPushService(PushService service) {
        sPushService = service;
    }

    public static PushService getPushService() {
        return sPushService;
    }

    public static void startService() {
        // Starts and stops the service by intent. The running instance is known here only through
        // registerPushService.
        sContext.startService(new Intent(sContext, PushService.class));
    }

    public static void stopService() {
        sContext.stopService(new Intent(sContext, PushService.class));
    }
}
