/*
 * Holds an error code and a message, both as plain fields.
 */
package com.pelbevo.moshui.model;

public class ErrorResponse {
    public int err_code;
    public String message;
}
