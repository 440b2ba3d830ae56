/*
 * Stand-in for the Sina Weibo SDK's error of its sign-in page.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {

    private static final long serialVersionUID = 1L;

    public WeiboDialogError(String message) {
        super(message);
    }
}
