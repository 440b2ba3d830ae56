/*
 * Stand-in for the Renren SDK's parameters of a user's profile request.
 */
package com.renn.rennsdk.param;

public class GetUserParam {

    private long mUserId;

    public void setUserId(long userId) {
        mUserId = userId;
    }

    public long getUserId() {
        return mUserId;
    }
}
