/*
 * Volley's error callback extended with onErr overloads taking a log message, an error as resource
 * id or text, and a Throwable.
 */
package com.pelbevo.moshui.ui;

import android.app.Activity;

import com.android.volley.Response;

public interface ErrListener extends Response.ErrorListener {

    Activity getActivity();

    void onErr(String log, int strid, Throwable tr);

    void onErr(String log, String error, Throwable tr);

    void onErr(String log, int strid);

    void onErr(String log, Throwable tr);

    void onErr(Throwable tr);

    void onErr(String log);
}
