/*
 * Calls chain through append, and each call adds one key-value pair to a single growing string
 * that toString returns as the request body. fromObject fills a body from the public fields of any
 * object by reflection.
 */
package com.pelbevo.moshui.io;

import android.text.TextUtils;

import com.pelbevo.moshui.app.App;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

/**
 * Builds a form-encoded body that always starts with the access token and source=2. Each value
 * is URL-encoded as UTF-8; keys are joined as given.
 */
public class PostBody {

    String mBody;

    public PostBody() {
        // The token goes in as it is, not URL-encoded like the values appended later.
        mBody = "access_token=" + App.getToken();
        append("source", 2);
    }

    public PostBody append(String key, Object value) {
        try {
            // For example, append("q", "a b") adds "&q=a+b" to the body.
            mBody += "&" + key + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return this;
    }

    public static PostBody fromObject(Object o) {
        if (o == null) {
            return null;
        }
        PostBody pb = new PostBody();
        // getFields returns public fields, inherited ones included, in an order the JDK does not
        // guarantee.
        Field[] fs = o.getClass().getFields();
        for (Field f : fs) {
            try {
                Object value = f.get(o);
                // Null values and values whose text is empty are skipped, but a field holding 0 is
                // still sent as "0".
                if (null != value && !TextUtils.isEmpty(value.toString())) {
                    pb.append(f.getName(), String.valueOf(value));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return pb;
    }

    @Override
    public String toString() {
        return mBody;
    }
}
