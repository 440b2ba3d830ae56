/*
 * Serializable record of one OAuth-linked account: its tokens, secret, refresh token, expiry and
 * uid, plus name, nickname, avatar and gender. oauth_platform tells the platforms apart.
 */
package com.pelbevo.moshui.model;

import java.io.Serializable;

public class SnsToken implements Serializable {

    private static final long serialVersionUID = 3173340012383769010L;
    public long oauth_expires_in;
    public String avatar = "";
    public int gender;
    public String nickname;

    public String oauth_home_url = "";
    public String oauth_refresh_token = "";
    public String oauth_token = "";

    public String oauth_token_secret = "";

    public String name;
    public String oauth_uid;
    public int oauth_platform;
}
