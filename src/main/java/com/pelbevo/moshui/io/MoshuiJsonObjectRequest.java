package com.pelbevo.moshui.io;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pelbevo.moshui.util.LogUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request whose response body is parsed into a JSONObject. An undecodable charset or
 * invalid JSON becomes a ParseError, not an exception.
 */
public class MoshuiJsonObjectRequest extends MoshuiJsonRequest<JSONObject> {


    public static final String TAG = LogUtils.makeLogTag(MoshuiJsonObjectRequest.class);

    /**
     * Creates a new request with the given method.
     *
     * @param method  the request {@link com.android.volley.Request.Method} to use
     * @param url     URL to fetch the JSON at
     * @param request A JSON string to post with the request. Null is allowed and indicates no parameters will
     *                be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public MoshuiJsonObjectRequest(int method, String url, String request, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, request, listener, errorListener);
        LogUtils.LOGD(TAG, url + "\n" + request);
    }


    /**
     * A null body means GET and any other body means POST, so an empty string is still sent as a
     * POST.
     */
    public MoshuiJsonObjectRequest(String url, String request, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(null == request ?  Method.GET : Method.POST, url, request, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and HttpHeaderParser falls back to
            // ISO-8859-1 when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            LogUtils.LOGV(TAG, jsonString);
            // Cache headers from the response are kept, so Volley may serve this result from its
            // cache.
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
