/*
 * One tag: its id, its text, and an is_top flag held as an int.
 */
package com.pelbevo.moshui.model;

public class Tag {
    public int tag_id;
    public String tag;
    public int is_top;
}
