package com.pelbevo.moshui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelbevo.moshui.app.App;

public class SharedPreferencesUtils {

	private SharedPreferencesUtils() {
	}

	private static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(App.getContext());
	}

	public static boolean getBoolean(String key) {
		return getSharedPreferences().getBoolean(key, false);
	}

	public static boolean putBoolean(String key, boolean value) {
		return getSharedPreferences().edit().putBoolean(key, value).commit();
	}

	/**
	 * get the object stored as json under key, or null if it can't be parsed
	 * 
	 * @param key
	 */
	public static <T> T get(String key, Class<T> cls) {
		String jsonString = getSharedPreferences().getString(key, "");
		T t = null;
		try {
			t = new Gson().fromJson(jsonString, cls);
		} catch (JsonSyntaxException e) {
		}
		return t;
	}

	/**
	 * getOrNew
	 * 
	 * @param key
	 * @param cls
	 */
	public static <T> T getOrNew(String key, Class<T> cls) {
		T t = SharedPreferencesUtils.get(key, cls);

		if (t == null) {
			try {
				t = cls.newInstance();

			} catch (InstantiationException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		return t;
	}

	/**
	 * put some object into key pair
	 * 
	 * @param key
	 * @param obj
	 */
	public static <T> boolean put(String key, T obj) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(key, new Gson().toJson(obj));
		return editor.commit();
	}

	/**
	 * remove
	 * 
	 * @param key
	 */
	public static boolean remove(String key) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		return editor.remove(key).commit();
	}

	/**
	 * clear
	 */
	public static boolean clear() {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		return editor.clear().commit();
	}

	private static final String PREF_FIRST_RUN = "com.pelbevo.moshui.PREF_FIRST_RUN";
	private static final String KEY_FIRST_START = "com.pelbevo.moshui.KEY_FIRST_START";

	/**
	 * Indicates if it's the first run of the application or not.
	 * 
	 * @return true on the first call after a clean install; otherwise false.
	 */
	public static boolean isFirstRun() {
		Context context = App.getContext();
		SharedPreferences sp = context.getSharedPreferences(PREF_FIRST_RUN, Context.MODE_PRIVATE);
		boolean isFirstRun = sp.getBoolean(KEY_FIRST_START, true);

		if (isFirstRun) {
			// set flag
			sp.edit().putBoolean(KEY_FIRST_START, false).commit();
		}

		return isFirstRun;
	}
}
