/*
 * Stand-in for the Tencent Weibo SDK's API result: success or not, the answer's JSON object and a
 * message.
 */
package com.tencent.weibo.sdk.android.model;

public class ModelResult {

    private final boolean mSuccess;
    private final Object mObj;
    private final String mMsg;

    public ModelResult(boolean success, Object obj, String msg) {
        mSuccess = success;
        mObj = obj;
        mMsg = msg;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public Object getObj() {
        return mObj;
    }

    @Override
    public String toString() {
        return "ModelResult[success=" + mSuccess + ", msg=" + mMsg + ", obj=" + mObj + "]";
    }
}
