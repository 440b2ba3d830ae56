/*
 * Posts files and text fields to a URL as one multipart form body through Volley, and hands the
 * raw reply text to a listener. The constructor builds the whole entity once, in this order: the
 * access token, a fixed source field of 2, each string field, then each file. getBodyContentType
 * and getBody both read that same entity, so the boundary named in the content type matches the
 * body that is written. The reply is decoded with the charset given in its headers.
 */
package com.pelbevo.moshui.io;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MultipartRequest extends Request<String> {

    public static final String TAG = LogUtils.makeLogTag(MultipartRequest.class);

    private final Response.Listener<String> mListener;
    /**
     * Holds every part that the constructor added, and supplies both the content type and the
     * body.
     */
    private final MultipartEntity entity = new MultipartEntity();

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener
            , Map<String, File> files, Map<String, String> strings) {

        super(Method.POST, url, errorListener);

        this.mListener = listener;

        buildMultipartEntity(files, strings);
        LogUtils.LOGV(TAG, url);
    }

    private void buildMultipartEntity(Map<String, File> files, Map<String, String> strings) {
        try {
            // The token is read once, here, so this request does not see a token that changes
            // after it is built.
            entity.addPart("access_token", new StringBody(App.getToken()));
            entity.addPart("source", new StringBody("2"));
            if (null != strings) {
                for (String name : strings.keySet()) {
                    // String fields are sent as UTF-8 with a form-urlencoded content type.
                    entity.addPart(name,
                            new StringBody(strings.get(name),
                                    "application/x-www-form-urlencoded",
                                    Charset.forName("UTF-8")));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // A failure here skips any string parts not yet added, but the files loop below still
            // runs.
            VolleyLog.e("UnsupportedEncodingException");
        }

        // Unlike strings, files is read without a null check, so callers must pass a map, which
        // may be empty.
        for (String name : files.keySet()) {
            entity.addPart(name, new FileBody(files.get(name)));
        }
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Writes the whole entity into memory, file contents included.
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        LogUtils.LOGV(TAG, bos.toString());
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> result;
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Reuses the request's existing cache entry rather than parsing one from the reply
            // headers.
            result = Response.success(body, getCacheEntry());
        } catch (UnsupportedEncodingException e) {
            // If the header charset cannot decode the body, the request still succeeds, with the
            // fixed text "Uploaded".
            result = Response.success("Uploaded", getCacheEntry());
        }
        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

}
