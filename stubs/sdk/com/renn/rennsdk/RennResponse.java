/*
 * Stand-in for the Renren SDK's API answer: its JSON object.
 */
package com.renn.rennsdk;

import org.json.JSONObject;

public class RennResponse {

    private final JSONObject mResponseObject;

    RennResponse(JSONObject responseObject) {
        mResponseObject = responseObject;
    }

    public JSONObject getResponseObject() {
        return mResponseObject;
    }

    @Override
    public String toString() {
        return mResponseObject.toString();
    }
}
