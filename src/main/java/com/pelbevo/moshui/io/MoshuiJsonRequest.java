package com.pelbevo.moshui.io;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

/**
 * Request that sends a PostBody form string as its body; subclasses parse the reply.
 */
public abstract class MoshuiJsonRequest<T> extends Request<T> {

    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * PostBody joins its fields as a form, so that is the body's type.
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            "application/x-www-form-urlencoded; charset=" + PROTOCOL_CHARSET;

    private final Response.Listener<T> mListener;
    private final String mRequestBody;

    /**
     * @param requestBody the form to post, or null to send no body
     */
    public MoshuiJsonRequest(int method, String url, String requestBody,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }
}
