/*
 * Content of a post. EMPTY_DATA is a shared default whose fields are all null.
 */
package com.pelbevo.moshui.model;

public class Data {
    public String text;
    public Photo photo;
    public Voice audio;
    public Note note;
    public ReplyTo reply_to;

    public static final Data EMPTY_DATA = new Data();
}
