/*
 * User data extended with registration, location, school and count fields; the basic user fields
 * come from User. The User constructor copies only user_id, login_name and screen_name, and leaves
 * the rest at their defaults. EMPTY_PROFILE is a shared blank instance.
 */
package com.pelbevo.moshui.model;

import java.io.Serializable;

public class Profile extends User implements Serializable{
    private static final long serialVersionUID = 7389107836234474168L;

    public long reg_at;
    public long last_login_at;

    public String weibo_url = "";
    public int province_id;
    public int city_id;
    public String province = "";
    public String city = "";
    public String school = "";

    public String exam = "";
    public int notes_count;
    public int notes_publish_count;
    public int followers_count;
    public int following_count;
    public int posts_count;
    public int topics_count;

    public Profile() {}

    public Profile(User user) {
        super();
        this.user_id = user.user_id;
        this.login_name = user.login_name;
        this.screen_name = user.screen_name;
    }

    public static final Profile EMPTY_PROFILE = new Profile();
}
