/*
 * Version record with a numeric limit and name, link and description text.
 */
package com.pelbevo.moshui.model;

public class Version {
    public int version_limit;
    public String version_name = "";
    public String version_url = "";
    public String version_desc = "";
}
