/*
 * Holds an access token and a success flag stored as an int.
 */
package com.pelbevo.moshui.model;

public class Resp {
    public String access_token;
    public int success;
}
