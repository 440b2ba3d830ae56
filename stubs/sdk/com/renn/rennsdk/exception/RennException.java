/*
 * Stand-in for the Renren SDK's error of a request that cannot be sent.
 */
package com.renn.rennsdk.exception;

public class RennException extends Exception {

    private static final long serialVersionUID = 1L;

    public RennException(String message) {
        super(message);
    }
}
