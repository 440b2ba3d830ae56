/*
 * Holds an autologin token, an access token and a user id.
 */
package com.pelbevo.moshui.model;

public class RegisterResponse {

    public String autologin_token;
    public String access_token;
    public long user_id;

}
