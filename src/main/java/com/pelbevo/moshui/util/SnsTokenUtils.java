/*
 * Stores one OAuth token per platform as Gson JSON in the default shared preferences, keyed by the
 * platform number. Tokens are read back and removed by that same key.
 */
package com.pelbevo.moshui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.pelbevo.moshui.model.SnsToken;

public class SnsTokenUtils {

	public static final String TAG = LogUtils.makeLogTag(SnsTokenUtils.class);

	private static String prefName(int platform) {
		// The key is the simple class name, "#", then the platform; for example, platform 2 gives
		// "SnsTokenUtils#2".
		return new StringBuilder(SnsTokenUtils.class.getSimpleName()).append("#").append(platform).toString();
	}

	/**
	 * save token
	 * 
	 * @param context
	 * @param token
	 */
	public static void saveToken(Context context, SnsToken token) {
		LogUtils.LOGI(TAG, "save token " + token.oauth_platform);
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(prefName(token.oauth_platform), new Gson().toJson(token)).commit();
	}

	public static void clear(Context context, int platform) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().remove(prefName(platform)).commit();
	}

	public static SnsToken getToken(Context context, int platform) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing saved, the empty default string parses to null.
		return new Gson().fromJson(sp.getString(prefName(platform), ""), SnsToken.class);
	}

}
