/*
 * Stand-in for the Crittercism crash-report library: it sends nothing anywhere, it only logs
 * breadcrumbs and handled exceptions at debug level under the tag "CrittercismStandIn".
 */
package com.crittercism.app;

import android.util.Log;

public class Crittercism {

    private static final String TAG = "CrittercismStandIn";

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.d(TAG, "breadcrumb: " + breadcrumb);
    }

    public static void logHandledException(Throwable exception) {
        Log.d(TAG, "handled exception", exception);
    }
}
