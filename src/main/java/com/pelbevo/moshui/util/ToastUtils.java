package com.pelbevo.moshui.util;

import android.app.Activity;

import com.github.kevinsawicki.wishlist.Toaster;

public class ToastUtils {

	public static void show(Activity activity, String message) {
		Toaster.showLong(activity, message);
	}

	/**
	 * shows a long toast from a string resource; does nothing without an activity
	 * 
	 * @param activity
	 * @param text
	 */
	public static void show(Activity activity, int text) {
		if (activity != null)
			show(activity, activity.getString(text));
	}

	public static void showShort(Activity activity, String message) {
		Toaster.showShort(activity, message);
	}
	
	public static void showShort(Activity activity, int message) {
		Toaster.showShort(activity, activity.getString(message));
	}

	public static void unimplemented(Activity activity) {
		Toaster.showShort(activity, "not implemented yet...");
	}
}
