/*
 * Names a reply target by its id and screen name.
 */
package com.pelbevo.moshui.model;

public class ReplyTo {

    public int id;
    public String screen_name;
}
