/*
 * Stand-in for the Tencent Weibo SDK's API callback: it gets a ModelResult.
 */
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {

    void onResult(Object object);
}
