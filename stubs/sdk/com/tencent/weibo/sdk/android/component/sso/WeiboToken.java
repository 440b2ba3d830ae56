/*
 * Stand-in for the Tencent Weibo SDK's sign-in token: the token, its lifetime in seconds and the
 * account's openid.
 */
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {

    public String accessToken;
    public long expiresIn;
    public String openID;
}
