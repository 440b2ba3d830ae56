/*
 * Extends GsonRequest to log each request URL and each parsed reply as JSON. A
 * NullPointerException thrown while a reply is delivered is turned into a Volley error for the
 * error listener. Two constructors log the URL through LogUtils.LOGD. The third writes the URL at
 * an Android log level that the caller picks, and only when that level is enabled for the tag.
 */
package com.pelbevo.moshui.io;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelbevo.moshui.util.LogUtils;

import java.util.Map;

public class SafeGsonRequest<T> extends GsonRequest<T> {

    public static String TAG = LogUtils.makeLogTag(SafeGsonRequest.class);
    /**
     * Make a GET request and return a parsed object from JSON.
     * * @param url URL of the request to make
     * @param clazz Relevant class object, for Gson's reflection
     * @param headers Map of request headers
     */
    public SafeGsonRequest(String url, Class<T> clazz,
                           Map<String, String> headers,
                       final com.android.volley.Response.Listener<T> listener,
            com.android.volley.Response.ErrorListener errorListener) {
        super(url, clazz, headers, listener, errorListener);
        LogUtils.LOGD(TAG, url);
    }

    public SafeGsonRequest(String url, Class<T> clazz,
                          final com.android.volley.Response.Listener<T> listener,
                          com.android.volley.Response.ErrorListener errorListener) {
        this(url, clazz, null, listener, errorListener);
    }

    public SafeGsonRequest(String url, Class<T> clazz,
                           final com.android.volley.Response.Listener<T> listener,
                           com.android.volley.Response.ErrorListener errorListener, int level) {
        super(url, clazz, null, listener, errorListener);
        // level is an android.util.Log priority such as Log.INFO; nothing is written when that
        // level is not loggable for TAG.
        if(Log.isLoggable(TAG, level)) {
            Log.println(level, TAG, url);
        }
    }
    @Override
    protected void deliverResponse (T response) {
        try {
            // The reply is logged before the listener runs, so it appears even when delivery
            // fails.
            LogUtils.LOGV(TAG, new Gson().toJson(response));
            super.deliverResponse(response);
        } catch (NullPointerException e) {
            LogUtils.LOGW(TAG, Log.getStackTraceString(e));
            // The failure goes to the error listener, so that callback fires in place of the
            // success callback.
            deliverError(new VolleyError("null pointer", e));
        }
    }
}
