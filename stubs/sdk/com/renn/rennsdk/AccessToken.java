/*
 * Stand-in for the Renren SDK's access token: the token and its lifetime in seconds.
 */
package com.renn.rennsdk;

public class AccessToken {

    public String accessToken;
    public long expiresIn;
}
