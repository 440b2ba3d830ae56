/*
 * Stand-in for the Renren SDK's parameters of a new feed entry.
 */
package com.renn.rennsdk.param;

import java.util.LinkedHashMap;
import java.util.Map;

public class PutFeedParam {

    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public void setMessage(String message) {
        mValues.put("message", message);
    }

    public void setImageUrl(String imageUrl) {
        mValues.put("imageUrl", imageUrl);
    }

    public void setDescription(String description) {
        mValues.put("description", description);
    }

    public void setTitle(String title) {
        mValues.put("title", title);
    }

    public void setTargetUrl(String targetUrl) {
        mValues.put("targetUrl", targetUrl);
    }

    /** The values set, by name. */
    public Map<String, String> toMap() {
        return new LinkedHashMap<String, String>(mValues);
    }
}
