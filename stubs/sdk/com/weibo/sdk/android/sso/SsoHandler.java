/*
 * Stand-in for the Sina Weibo SDK's single-sign-on handler: no Weibo client and no login page; it
 * signs this device's stand-in account in at once and answers on the main thread, as a real
 * answer arrives later.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {

    private final Activity mActivity;
    private final Weibo mWeibo;

    public SsoHandler(Activity activity, Weibo weibo) {
        mActivity = activity;
        mWeibo = weibo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = mWeibo.signIn(mActivity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** The stand-in starts no activity, so no result of one ever needs handling here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
