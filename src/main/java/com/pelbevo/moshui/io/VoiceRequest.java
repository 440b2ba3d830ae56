/*
 * Fetches raw bytes with a GET at high priority and passes the reply body unchanged to the
 * listener. It uses a short timeout and two retries.
 */
package com.pelbevo.moshui.io;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class VoiceRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;
    /**
     * With DefaultRetryPolicy the timeout grows by timeout times the multiplier on each retry, so
     * it is 1000, then 3000, then 9000 ms.
     */
    private static final int VOICE_TIMEOUT_MS = 1000;
    private static final int VOICE_MAX_RETRIES = 2;
    private static final float VOICE_BACKOFF_MULT = 2f;

    public VoiceRequest(String url, Response.Listener<byte[]> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        setRetryPolicy(
                new DefaultRetryPolicy(VOICE_TIMEOUT_MS, VOICE_MAX_RETRIES, VOICE_BACKOFF_MULT));
        mListener = listener;
    }

    @Override
    public Priority getPriority() {
        // With HIGH, Volley's queue takes this request ahead of waiting NORMAL and LOW requests.
        return Priority.HIGH;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Cache headers are parsed from the reply, so the bytes can be cached as those headers
        // allow.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
