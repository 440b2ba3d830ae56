/*
 * Builds log tags and passes messages on to android.util.Log. Verbose and debug messages are
 * written only in debug builds; info, warning and error messages are written in every build.
 */
package com.pelbevo.moshui.util;

import android.util.Log;

import com.pelbevo.moshui.BuildConfig;

/**
 * Log helpers. A tag is the prefix plus the class's simple name, cut to the 23 characters that
 * Log.isLoggable accepts, so makeLogTag(X.class) equals makeLogTag(X.class.getSimpleName()).
 */
public class LogUtils {

    private static final String LOG_PREFIX = "moshui_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    /**
     * The prefix is added first and the result is cut to 23 characters. For example,
     * "ChapterActivity" gives "moshui_ChapterActivity" (22 characters, unchanged), while
     * "NotebookRelatedActivity" gives 30 characters, which are cut to "moshui_NotebookRelatedA".
     */
    public static String makeLogTag(String str) {
        String tag = LOG_PREFIX + str;
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static String makeLogTag(Class<?> cls) {
        return makeLogTag(cls.getSimpleName());
    }

    /**
     * LOGV and LOGD write nothing unless BuildConfig.DEBUG is set.
     */
    public static void LOGV(final String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, message);
        }
    }

    public static void LOGD(final String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
